/*
 * Lets the user pick the passenger for a reservation from pax_list, or add one by typing a name
 * and pressing Enter. A tap writes the passenger's name and id, plus a passenger_phone flag, into
 * the shared reservation JSON. It then dismisses the dialog and asks the listener to refresh. The
 * original response is kept in the arguments and the listener is set as target, so a rebuilt
 * instance restores the list and the form's reservation in onCreate.
 */
package com.evrevia.limodemand;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPassengerFragment extends DialogFragment implements AdapterView.OnItemClickListener {
	/**
	 * Kept for the cancel listener, where this would refer to the anonymous listener rather than
	 * the dialog.
	 */
	SelectPassengerFragment instance = this;
	JSONArray pax_list;
	JSONObject reservation;
	JSONArrayAdapter adapter;
	ListView list;
	AutoCompleteTextView autoCompView;
	IRefreshable listener;
	/**
	 * Used by the system to rebuild the dialog; onCreate then reads its data back.
	 */
	public SelectPassengerFragment() {
	}

	public SelectPassengerFragment(JSONObject data, JSONObject reservation, IRefreshable listener){
		this.pax_list = data.optJSONArray("pax_list");
		this.reservation = reservation;
		this.listener = listener;
		setArguments(new Bundle());
		// Only the data as first passed is stored. Names added with Enter live only in pax_list,
		// so a rebuilt instance does not have them.
		getArguments().putString("data", data.toString());
		setTargetFragment((Fragment) listener, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.light_dlg);
		if (listener == null) {
			// Rebuilt by the system: the list comes back from the arguments and the form that
			// opened this dialog is its target.
			listener = (IRefreshable) getTargetFragment();
			reservation = ((EditReservationFragment) listener).reservation;
			try {
				pax_list = new JSONObject(getArguments().getString("data")).optJSONArray("pax_list");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.saved_passengers_fragment, container, false);
		FontHelper.setupFonts(getActivity(), v);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		list = (ListView) v.findViewById(android.R.id.list);
		// The empty view shows in place of the list while pax_list has no entries.
		list.setEmptyView(v.findViewById(android.R.id.empty));


		String[] from = new String[]{"name"};
		int[] to = new int[]{android.R.id.text1};
		adapter = new JSONArrayAdapter(getActivity(), pax_list, android.R.layout.simple_list_item_1, from, to);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		RelativeLayout placesAutocompleteLayout =(RelativeLayout) v.findViewById(R.id.placesAutocompleteLayout);
		placesAutocompleteLayout.setVisibility(View.VISIBLE);
		autoCompView = (AutoCompleteTextView) v.findViewById(R.id.autocompleteTextView);
		autoCompView.setHint("Add passenger name");
		autoCompView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacts only to the key-down of Enter, so the matching key-up does not add the
				// name a second time.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)&& (keyCode == KeyEvent.KEYCODE_ENTER)){
					try {
						if(!autoCompView.getText().toString().equals("")){
							JSONObject newPassenger=new JSONObject();
							// In org.json, put with a null value removes the key, so the new entry
							// ends up with only me and name. A later tap on it reads an empty id
							// through optString.
							newPassenger.put("id", null);
							newPassenger.put("me", 0);
							newPassenger.put("phone", null);
							newPassenger.put("email", null);
							newPassenger.put("name", autoCompView.getText().toString());
							pax_list.put(newPassenger);
							Log.d("lista nume",pax_list.toString());
							String[] from = new String[]{"name"};
							int[] to = new int[]{android.R.id.text1};
							// A new adapter is built on the grown array, so the added name shows
							// at the end of the list.
							adapter = new JSONArrayAdapter(getActivity(), pax_list, android.R.layout.simple_list_item_1, from, to);
							list.setAdapter(adapter);

							// Returning true consumes Enter. The field keeps the typed text, and
							// the listener is not refreshed on this path.
							return true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Reached when the field is empty or a put fails. The form is refreshed, and
					// returning false lets the field handle Enter itself.
					if(listener!=null){
						listener.refreshData();
					}
				}
				return false;
			}
		});

		Button cancel = (Button) v.findViewById(R.id.cancel);
		cancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				instance.dismiss();
			}
		});

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		try {
			reservation.put("passenger_name", pax_list.optJSONObject(position).optString("name"));
			reservation.put("mainpax", pax_list.optJSONObject(position).optString("id"));
			// Row 0 stores "no" and every other row stores "yes": with two rows, tapping the
			// second stores passenger_phone "yes".
			if(position==0)
			{reservation.put("passenger_phone", "no");}
			else{
				reservation.put("passenger_phone", "yes");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dismiss();
		if(listener!=null){
			listener.refreshData();
		}

	}



}
