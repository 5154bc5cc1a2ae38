/*
 * Shows one reservation read-only. The constructor adds display strings to the passed object: the
 * passenger with an extra-passenger count, a stop count, and captioned option details. The view
 * hides each optional panel unless its flag is "1". A confirmed cancel posts "cancel_reservation"
 * and closes the screen when the reply arrives.
 */
package com.evrevia.limodemand;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationFragment extends Fragment {
	
	JSONObject reservation;

	/**
	 * Used by the system to rebuild the screen; onCreate then reads the reservation, with its
	 * display fields, from the arguments.
	 */
	public ReservationFragment() {
	}

	public ReservationFragment(JSONObject obj) {
		setArguments(new Bundle());
		getArguments().putString("title", "Reservation");
		
		// The caller's object itself gains the new keys, since the field refers to it. accumulate
		// on a key already present would turn that value into an array.
		reservation = obj;
		try {
			// paxno counts the named passenger too, so paxno "3" with passenger "A" gives "A +2".
			int pax_no = Integer.parseInt(reservation.optString("paxno")) - 1;
			reservation.accumulate("passenger_paxno", reservation.optString("passenger") + " +" + pax_no);
			
			String stops_count;
	
			// One stop reads "1 stop". Any other count, including 0, uses the plural, e.g. "3
			// stops".
			if(reservation.optJSONArray("stops").length() == 1) {
				stops_count = "1 stop" ;
			} else {
				stops_count =  reservation.optJSONArray("stops").length() + " stops" ;
			}
			
			reservation.accumulate("stops_count", stops_count);
			
			reservation.accumulate("meet_and_greet_text", "Meet & Greet: " + reservation.optString("meet_and_greet_details"));
			reservation.accumulate("baby_seat_text", "Baby Seat: " + reservation.optString("baby_seat_details"));
			reservation.accumulate("additional_request_text", "Special Requests: " + reservation.optString("additional_request_details"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getArguments().putString("reservation", reservation.toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (reservation == null) {
			try {
				reservation = new JSONObject(getArguments().getString("reservation"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.reservation_fragment, container, false);
		
		FontHelper.setupFonts(getActivity(), v);
		
		new BindingHelper().bind(reservation, v);
	
		// Flags are compared with the string "1"; any other value, or a missing key, hides the
		// panel.
		if(!reservation.optString("meet_and_greet").equals("1")) {
			v.findViewById(R.id.panel_meet_and_greet).setVisibility(View.GONE);
		}
		
		if(!reservation.optString("baby_seat").equals("1")) {
			v.findViewById(R.id.panel_baby_seat).setVisibility(View.GONE);
		}
		
		if(!reservation.optString("additional_request").equals("1")) {
			v.findViewById(R.id.panel_additional_request).setVisibility(View.GONE);
		}

		((Button)v.findViewById(R.id.buttonCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
				.setTitle("Cancel reservation ?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){
						// cancel reservation
						DataLoaderTask loader = new DataLoaderTask(getActivity(), new IJSONReceiver() {
							@Override
							public void fetchedData(JSONObject obj) {
								if (getFragmentManager() != null)
									getFragmentManager().popBackStack();
							}
						});
						loader.setPost();
						// The "conf" field is sent as reservation_id. The reply content is not
						// inspected before the back stack is popped.
						loader.execute("cancel_reservation&reservation_id=" + reservation.optString("conf"));
					}
				})
				.setNegativeButton("No", null)
				.show();
			} 
		});
		
		return v;
	}
}
