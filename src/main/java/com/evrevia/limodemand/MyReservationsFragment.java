/*
 * Lists the user's reservations fetched with the "get-reservations" request. MainActivity calls
 * refreshData when this fragment reaches the top of the back stack. The loader's callback hands
 * the JSON to fillData, which adds display strings to each reservation and binds them to the list.
 * Tapping a row pushes a ReservationFragment for that row's reservation object.
 */
package com.evrevia.limodemand;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyReservationsFragment extends ListFragment implements IRefreshable {
		JSONArray reservations_list;
	
		/**
		 * MainActivity.updateCurrentTitle reads the "title" argument while this screen is on top.
		 */
		public MyReservationsFragment() {
			super();
			setArguments(new Bundle());
			getArguments().putString("title", "My Reservations");
		}
		
		/**
		 * paxno counts the whole party, so one is subtracted to show the extra passengers; e.g.
		 * conf "77", passenger "P", paxno "3" gives "Conf# 77 for P +2". A missing or non-numeric
		 * paxno makes parseInt throw NumberFormatException.
		 */
		public static String getText1(JSONObject item) {
			int pax_no = Integer.parseInt(item.optString("paxno"));
			pax_no--;
			return "1".equals(item.optString("canceled"))?
					"Cancelled Conf# "+item.optString("conf")+" for "+item.optString("passenger")+" +"+pax_no :
					"Conf# "+item.optString("conf")+" for "+item.optString("passenger")+" +"+pax_no;
		}
		
		public static String getText2(JSONObject item) {
			return item.optString("vehicle")+" on "+item.optString("datetime");
		}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.my_reservations_fragment, container, false);
		
		FontHelper.setupFonts(getActivity(), v);
		setHasOptionsMenu(true);
		return v;

	}
	
	private void fillData(JSONObject data) {
		// Writes text1 and text2 into each reservation object, so the adapter can map them by key
		// to the row's two text views.
		reservations_list = data.optJSONArray("reservations_list");
		for(int i = 0; i < reservations_list.length(); i++) {
			try {
				reservations_list.optJSONObject(i).accumulate("text1", getText1(reservations_list.optJSONObject(i)));
				reservations_list.optJSONObject(i).accumulate("text2", getText2(reservations_list.optJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		String[] from= new String[] {"text1", "text2"};
		JSONArrayAdapter adapter = new JSONArrayAdapter(getActivity(), reservations_list, android.R.layout.simple_list_item_2, from, new int[] {android.R.id.text1, android.R.id.text2} );
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {  
		    public boolean setViewValue(View view,  
		            Object data, String textRepresentation) {  
		        // Turns cancelled rows red, detecting them by getText1's "Cancelled" prefix;
		        // returning false leaves the text binding to the adapter, per the ViewBinder
		        // contract.
		        if(view.getId() == android.R.id.text1 && ((String)data).startsWith("Cancelled")) {
		        	((TextView)view).setTextColor(getResources().getColor(R.color.red));
		        	return false;
		        }
		        return false;  
		    }  
		});  
		setListAdapter(adapter);
	}
	
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		((MainActivity)getActivity()).navigateTo(this, new ReservationFragment(reservations_list.optJSONObject(position)));
	}

	@Override
	public void refreshData() {
		new DataLoaderTask(getActivity(), new IJSONReceiver() {
			
			@Override
			public void fetchedData(JSONObject obj) {
				fillData(obj);
				
			}
		}).execute("get-reservations");
		
	}

}
