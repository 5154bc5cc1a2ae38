/*
 * A dialog that lists the airlines from a data object's "airline_list". Tapping a row writes that
 * airline's "name" into the reservation object under "airline", dismisses the dialog and calls
 * refreshData on the form that opened it. That form is both the listener and the target fragment,
 * and the data also goes into the arguments as a JSON string. After recreation through the empty
 * constructor, onCreate restores the list, listener and reservation from these.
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

/**
 * Lets the user pick an airline and writes its name into the shared reservation as "airline".
 */
public class SelectAirlineFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	JSONArray airline_list;
	JSONObject reservation;
	IRefreshable listener;
	
	/**
	 * Used by the system to rebuild the dialog; onCreate then reads its data back.
	 */
	public SelectAirlineFragment() {
	}

	/**
	 * listener must also be a Fragment, since it is cast and set as the target fragment.
	 */
	public SelectAirlineFragment(JSONObject data, JSONObject reservation, IRefreshable listener){
	
		this.airline_list = data.optJSONArray("airline_list");
		this.reservation = reservation;
		this.listener = listener;
		setArguments(new Bundle());
		getArguments().putString("data", data.toString());
		setTargetFragment((Fragment) listener, 0);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.light_dlg);
		// listener is null only when the empty constructor built this dialog.
		if (listener == null) {
			// Rebuilt by the system: the list comes back from the arguments and the form that
			// opened this dialog is its target.
			listener = (IRefreshable) getTargetFragment();
			// This assumes the target is an EditReservationFragment. The reservation reference is
			// shared, not copied, so a pick changes the form's own data.
			reservation = ((EditReservationFragment) listener).reservation;
			try {
				airline_list = new JSONObject(getArguments().getString("data")).optJSONArray("airline_list");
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
		// Drops the dialog's own title bar, because the layout's header shows "Select Airline"
		// instead.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		ListView list = (ListView) v.findViewById(android.R.id.list);

		TextView headerTitle = (TextView) v.findViewById(R.id.headerTitle);
		headerTitle.setText("Select Airline");
		
		Button addButton = (Button) v.findViewById(R.id.addButton);
		// The saved-addresses layout's add button has no use in an airline picker.
		addButton.setVisibility(View.GONE);
		
		String[] from = new String[]{"name"};
        int[] to = new int[]{android.R.id.text1};
		// Uses one row per array element with only the name shown, so a list position maps
		// straight to an index in airline_list.
		JSONArrayAdapter adapter = new JSONArrayAdapter(getActivity(), airline_list, android.R.layout.simple_list_item_1, from, to);
				
		list.setAdapter(adapter);	
		list.setOnItemClickListener(this);			
		
		return v;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// Only the airline's name string is stored, not its whole object.
			reservation.put("airline", airline_list.optJSONObject(position).optString("name"));
		} catch (JSONException e) {			
			e.printStackTrace();
		}
		dismiss();
		if(listener!=null){
			// The refresh makes the opening form redisplay the changed reservation.
			listener.refreshData();
		}
	}
	
}
