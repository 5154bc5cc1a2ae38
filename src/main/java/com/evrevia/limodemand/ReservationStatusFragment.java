/*
 * Shows a status card for the user's reservation dated today and lets the user report on it.
 * refreshData fetches "get-reservations" through DataLoaderTask and picks the entry whose date
 * falls on the current local day. It fills the three detail lines and the status line, and records
 * reservation_id and availableBookings for the click handler. The main button then either confirms
 * and sends the ready_pickup command, or opens SelectLateFragment with this fragment as its
 * target. The call button dials the number built from app_data.
 */
package com.evrevia.limodemand;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReservationStatusFragment extends Fragment implements
IRefreshable, View.OnClickListener {

	/**
	 * ready_button_text and headerTitleStr are read in onCreateView and command in onClick, so
	 * they must be set before the view is created and before the button is pressed. status_field
	 * names the response key whose text fills text_status.
	 */
	protected String status_field, command, reservation_id, ready_button_text, headerTitleStr;
	protected TextView text1, text2, text3, textViewNone, text_status;
	protected Button buttonReady;
	/**
	 * Set only when a reservations response arrives, so it stays false until the first one comes
	 * back and an early tap shows the no-reservations dialog.
	 */
	boolean availableBookings=false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ready_fragment, container, false);
		FontHelper.setupFonts(getActivity(), v);
		text1 = (TextView) v.findViewById(R.id.text1);
		text2 = (TextView) v.findViewById(R.id.text2);
		text3 = (TextView) v.findViewById(R.id.text3);
		textViewNone = (TextView) v.findViewById(R.id.textViewNone);
		buttonReady = (Button) v.findViewById(R.id.buttonReady);
		buttonReady.setOnClickListener(this);
		buttonReady.setText(ready_button_text);
		text_status = (TextView) v.findViewById(R.id.text_status);
		TextView headerTitle = (TextView) v.findViewById(R.id.headerTitle);
		headerTitle.setText(headerTitleStr);
		
		Button callButton=(Button)v.findViewById(R.id.callButton);
		callButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call at once, with no dialer screen, which on Android
				// needs the CALL_PHONE permission. optString yields an empty string for a missing
				// key, so an absent prefix simply drops out of the number.
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:"+MainActivity.app_data.optString("call_prefix")+MainActivity.app_data.optString("call_number")));				
				startActivity(callIntent);
			}
		});
		
		// The view fields are assigned above before the load starts, because the response callback
		// writes to them.
		refreshData();
		return v;
	}

	@Override
	public void refreshData() {
		DataLoaderTask loader = new DataLoaderTask(getActivity(),
				new IJSONReceiver() {

					@Override
					public void fetchedData(JSONObject data) {
						JSONArray reservations_list = data
								.optJSONArray("reservations_list");
						JSONObject item = null;
						// Cleared before the scan so that an id from an earlier response is not
						// kept when no entry matches today.
						reservation_id=null;
						Date reservationDate;
			            Calendar today = Calendar.getInstance();
			            Calendar c;
			            for (int i = 0; i<reservations_list.length(); i++)
			            {
			                try {
			                	// Parsed with a US locale so the AM/PM marker is read the same way
			                	// on any device. An entry whose text fails to parse is passed over
			                	// by the empty catch.
			                	reservationDate=new SimpleDateFormat("yyyy-MM-dd HH:mm aa", Locale.US).parse(reservations_list.optJSONObject(i).optString("datetime_format"));
			                	c = Calendar.getInstance();
								c.setTime(reservationDate);
			                	// Compares day, month and year in the device's time zone, so only
			                	// the calendar date counts: an entry at 11:55 PM today matches and
			                	// one at 12:05 AM tomorrow does not. When several entries match,
			                	// item is overwritten each time, so the last one in list order
			                	// wins.
			                	if(today.get(Calendar.DAY_OF_MONTH)==c.get(Calendar.DAY_OF_MONTH)&&today.get(Calendar.MONTH)==c.get(Calendar.MONTH)&&today.get(Calendar.YEAR)==c.get(Calendar.YEAR)){
			                		item = reservations_list.optJSONObject(i);
			                		reservation_id=item.optString("conf");
			                	}
							} catch (ParseException e) {
							}
			                
			            }
			            
						
						if (item != null) {
							availableBookings=true;
							textViewNone.setVisibility(View.GONE); 
							text1.setVisibility(View.VISIBLE); 
							text2.setVisibility(View.VISIBLE); 
							text3.setVisibility(View.VISIBLE); 
							buttonReady.setVisibility(View.VISIBLE);
							
							text1.setText("Passenger: "
									+ item.optString("passenger"));
							text2.setText("From: " + item.optString("from"));
							text3.setText("Date & Time: "
									+ item.optString("datetime"));

							text_status.setText(item.optString(status_field));
						} else {
							availableBookings=false;
							textViewNone.setVisibility(View.VISIBLE);
							text1.setVisibility(View.GONE); 
							text2.setVisibility(View.GONE); 
							text3.setVisibility(View.GONE); 
							// The button stays visible even with no booking. A tap then takes the
							// no-reservations dialog path, because availableBookings is false.
							buttonReady.setVisibility(View.VISIBLE);
							text_status.setText("");
						}

					}
				});

		loader.progressDialog = null;
		loader.execute("get-reservations");

	}

	@Override
	public void onClick(View view) {
		// With reservation_id "A1" and command "ready_pickup", the request becomes
		// "ready_pickup&reservation_id=A1".
		final String params = "&reservation_id=" + reservation_id;
		// The comparison ignores case; any other command goes to the lateness dialog branch.
		if (command.equalsIgnoreCase("ready_pickup")) {
			if (availableBookings) {
			new AlertDialog.Builder(getActivity())
					.setTitle("Are you ready for pickup?")
					.setPositiveButton("Confirm",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									DataLoaderTask loader = new DataLoaderTask(
											getActivity(),
											new IJSONReceiver() {

												@Override
												public void fetchedData(
														JSONObject obj) {
													String msg = obj
															.optString(status_field);
													// The reply's status_field text replaces the status
													// line directly; refreshData is not called again.
													text_status.setText(msg);
												}
											});
									loader.execute(command + params);
								}
							}).setNegativeButton("Cancel", null).show();
			}else {new AlertDialog.Builder(getActivity())
					.setTitle("You have no reservations.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			}
		} else {
			if (availableBookings) {			
			SelectLateFragment newFragment = new SelectLateFragment(reservation_id,text_status,command,status_field);
			// The target lets a SelectLateFragment that the system rebuilds find this fragment's
			// text_status again.
			newFragment.setTargetFragment(this, 0);
			newFragment.show(getFragmentManager(), "late");
			}else {new AlertDialog.Builder(getActivity())
					.setTitle("You have no reservations.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			}
		}
	}
}
