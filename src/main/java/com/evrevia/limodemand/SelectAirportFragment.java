/*
 * Lets the user pick an airport for one end of a reservation and writes the choice into the shared
 * reservation JSON. The list comes from data's airport_list, shown as name over longname. A tap
 * stores the airport id and name under keys prefixed by field, dismisses the dialog and asks the
 * listener to refresh. The data and field are also saved in the arguments, and the listener is set
 * as target, so a rebuilt instance can restore both in onCreate.
 */
package com.evrevia.limodemand;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAirportFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	JSONArray airport_list;
	JSONObject reservation;
	String field;
	IRefreshable listener;
	
	/**
	 * Used by the system to rebuild the dialog; onCreate then reads its data back.
	 */
	public SelectAirportFragment() {
	}

	/**
	 * listener must be a Fragment, because it is cast to one to become the target fragment.
	 */
	public SelectAirportFragment(JSONObject data, JSONObject reservation, IRefreshable listener, String field){
	
		this.airport_list = data.optJSONArray("airport_list");
		this.reservation = reservation;
		this.field = field;
		this.listener = listener;
		setArguments(new Bundle());
		// The whole response is stored as a string, since a Bundle cannot hold a JSONObject.
		// onCreate parses it back and takes airport_list again.
		getArguments().putString("data", data.toString());
		getArguments().putString("field", field);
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
			// The reservation comes from the target form, not the arguments, so the choice lands
			// in the object that form shows. This requires the target to be an
			// EditReservationFragment.
			reservation = ((EditReservationFragment) listener).reservation;
			field = getArguments().getString("field");
			try {
				airport_list = new JSONObject(getArguments().getString("data")).optJSONArray("airport_list");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View v = inflater.inflate(R.layout.saved_addresses_fragment2, container, false);
		FontHelper.setupFonts(getActivity(), v);
		// Removes the dialog title. This must run before the dialog's content is set, which
		// DialogFragment does after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		ListView list = (ListView) v.findViewById(android.R.id.list);

		TextView headerTitle = (TextView) v.findViewById(R.id.headerTitle);
		headerTitle.setText("Select Airport");
		
		Button addButton = (Button) v.findViewById(R.id.addButton);
		addButton.setVisibility(View.GONE);
		
		String[] from = new String[]{"name", "longname"};
        int[] to = new int[]{android.R.id.text1, android.R.id.text2};
		JSONArrayAdapter adapter = new JSONArrayAdapter(getActivity(), airport_list, R.layout.simple_list_item_2, from, to);
				
		list.setAdapter(adapter);	
		list.setOnItemClickListener(this);			
		
		return v;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// position is used as an index into airport_list, the same array the adapter was built
			// on.
			JSONObject airport = airport_list.optJSONObject(position);
			// With field "from", this writes "from_airp" and "from_airport_name".
			reservation.put(this.field + "_airp", airport.optString("id"));
			reservation.put(this.field + "_airport_name", airport.optString("name"));
		} catch (JSONException e) {			
			e.printStackTrace();
		}
		// The listener is told only after the reservation has been updated, so its refresh sees
		// the new keys.
		dismiss();
		if(listener!=null){
			listener.refreshData();
		}
	}
	
}
