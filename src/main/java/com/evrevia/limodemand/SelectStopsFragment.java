/*
 * Edits up to five intermediate stops of a reservation in a dialog of fixed rows. onCreateView
 * inflates five rows of address and notes, filling each from the stops and stops_notes arrays at
 * the same index. OK collects the rows into new arrays, writes them into the shared reservation
 * JSON, dismisses the dialog and asks the listener to refresh. No arguments are saved; a rebuilt
 * instance gets both the listener and the reservation from its target form.
 */
package com.evrevia.limodemand;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectStopsFragment extends DialogFragment {
	List<ViewGroup> stop_items;
	JSONObject reservation;
	IRefreshable listener;
	
	/**
	 * Used by the system to rebuild the dialog; onCreate then takes the form from the target.
	 */
	public SelectStopsFragment() {
	}
	
	public SelectStopsFragment(JSONObject reservation, IRefreshable listener){
		
		this.reservation = reservation;
		this.listener = listener;
		setTargetFragment((Fragment) listener, 0);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.light_dlg);
		if (listener == null) {
			// Rebuilt by the system: the form that opened this dialog is its target.
			listener = (IRefreshable) getTargetFragment();
			reservation = ((EditReservationFragment) listener).reservation;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.edit_stops, container, false);
		FontHelper.setupFonts(getActivity(), v);
		
		final ViewGroup vg_container = (ViewGroup) v.findViewById(R.id.container);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Created anew with each view, so it holds only the rows of the current layout.
		stop_items = new ArrayList<ViewGroup>();
		
		ViewGroup item;
		for (int i = 1; i<=5; i++)
		{
			item = (ViewGroup) inflater.inflate(R.layout.edit_stop_item, null);
			FontHelper.setupFonts(getActivity(), item);
			((TextView)item.findViewById(R.id.stop_name)).setText("Stop " + i);
			// Rows past the end of stops stay empty. stops_notes is read at the same index, which
			// relies on the two arrays having equal length, as OK writes them.
			if (reservation.optJSONArray("stops")!=null && (i-1)<reservation.optJSONArray("stops").length()) {
				((EditText)item.findViewById(R.id.address)).setText(reservation.optJSONArray("stops").optString(i-1));
				((EditText)item.findViewById(R.id.notes)).setText(reservation.optJSONArray("stops_notes").optString(i-1));
			}
			
			
			vg_container.addView(item);
			stop_items.add(item);
		}
		
		Button buttonOK=(Button)v.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				JSONArray stops = new JSONArray();
				JSONArray stops_notes = new JSONArray();
				
				for (ViewGroup item : stop_items) {
					EditText address = (EditText) item.findViewById(R.id.address);
					EditText notes = (EditText) item.findViewById(R.id.notes);
					
					// Rows with an empty address are dropped together with their notes, so the
					// arrays close the gaps. With addresses only in rows 1 and 3, stops has two
					// entries, and row 3's address and notes both move to index 1.
					if (address.getText().toString().length()>0) {
						stops.put(address.getText().toString());
						stops_notes.put(notes.getText().toString());
					}
				}
				
				try {
					// Both keys are replaced as a whole, so clearing every address stores two
					// empty arrays.
					reservation.put("stops", stops);
					reservation.put("stops_notes", stops_notes);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				dismiss();
				if(listener!=null){
					listener.refreshData();
				}
			}
		});
		
		return v;
	}
	
	
}
