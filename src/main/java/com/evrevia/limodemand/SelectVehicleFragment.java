/*
 * Shows the fleet as a list of vehicles with title, photo, and passenger and luggage counts, and
 * writes the chosen title into the shared reservation JSON as vehicle_type. A view binder loads
 * each row's photo with LoadImageTask. After a choice, the dialog dismisses and the listener
 * refreshes. The response kept in the arguments and the listener set as target let a rebuilt
 * instance restore fleet_list and the reservation in onCreate.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectVehicleFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	JSONArray fleet_list;
	JSONObject reservation;
	IRefreshable listener;
	
	/**
	 * Used by the system to rebuild the dialog; onCreate then reads its data back.
	 */
	public SelectVehicleFragment() {
	}

	public SelectVehicleFragment(JSONObject data, JSONObject reservation, IRefreshable listener){
	
		this.fleet_list = data.optJSONArray("fleet_list");
		this.reservation = reservation;
		this.listener = listener;
		setArguments(new Bundle());
		getArguments().putString("data", data.toString());
		setTargetFragment((Fragment) listener, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (listener == null) {
			// Rebuilt by the system: the list comes back from the arguments and the form that
			// opened this dialog is its target.
			listener = (IRefreshable) getTargetFragment();
			// This requires the target to be an EditReservationFragment, whose reservation object
			// receives the choice.
			reservation = ((EditReservationFragment) listener).reservation;
			try {
				fleet_list = new JSONObject(getArguments().getString("data")).optJSONArray("fleet_list");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.vehicle_fragment, container);
		FontHelper.setupFonts(getActivity(), view);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
					
		ListView list = (ListView)view.findViewById(android.R.id.list);
        String[] from = new String[]{"title", "photo", "pax", "lugg"};
        int[] to = new int[]{R.id.title, R.id.photo, R.id.pax, R.id.lugg};
		JSONArrayAdapter adapter  = new JSONArrayAdapter(getActivity(), fleet_list, R.layout.vehicle_list_item, from, to);		
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() { 
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				// Only the photo view is bound here. Its tag gets the row's photo value, and a
				// LoadImageTask starts with that value as a string. One task starts per bind, so a
				// row shown again loads its photo again. Returning false for other views leaves
				// title, pax and lugg to the adapter's default text binding.
				if(view.getId() == R.id.photo) {
					view.setTag(data);
					LoadImageTask task = new LoadImageTask((ImageView) view);
					task.execute((String) data);
					return true;
				}
				else {
					return false;
				}			
			}
		});
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// Only the title is stored; the chosen vehicle's other fields are not copied into the
			// reservation.
			reservation.put("vehicle_type", fleet_list.optJSONObject(position).optString("title"));
		} catch (JSONException e) {			
			e.printStackTrace();
		}
		dismiss();
		if(listener!=null){
			listener.refreshData();
		}
	}
	
}
