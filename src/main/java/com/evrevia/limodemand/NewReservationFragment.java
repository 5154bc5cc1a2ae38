/*
 * Shows the Reservation tab: the company name, a call button and the four reservation types. Each
 * row's icon is chosen from app_data according to its type. Tapping a row pushes an
 * EditReservationFragment for that type. If no profile id is saved yet, the user is first sent to
 * fill in personal information.
 */
package com.evrevia.limodemand;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class NewReservationFragment extends ListFragment {
	/**
	 * Runs parallel to reservation_type_titles: index i holds the type code passed to
	 * EditReservationFragment for the row at position i.
	 */
	static final String[] reservation_types = new String[] {"toairp", "fromairp", "points", "hourly"};
	static final String[] reservation_type_titles = new String[] {"TO AIRPORT", "FROM AIRPORT", "POINT TO POINT", "HOURLY" };
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.new_reservation_fragment, container, false);
		
		FontHelper.setupFonts(getActivity(), v);
		
		final LayoutInflater theInflater = LayoutInflater.from(getActivity());
		Button callButton = (Button)v.findViewById(R.id.callButton);
		callButton.setOnClickListener(new View.OnClickListener() {
			
			   public void onClick(View v) {
				   Intent callIntent = new Intent(Intent.ACTION_CALL);
			        callIntent.setData(Uri.parse("tel:"+MainActivity.app_data.optString("call_prefix")+MainActivity.app_data.optString("call_number")));
			        startActivity(callIntent);
			   }
			});
		TextView title = (TextView)v.findViewById(R.id.headerTitle);
		title.setText(MainActivity.app_data.optString("name"));
		// Both arrays follow the reservation_type_titles order; for each row they give the
		// app_data key that holds the icon suffix and the prefix of the drawable name.
		final String json_keys[] = new String[] {"icon_TA", "icon_FA", "icon_PTP", "icon_HRL"};
		final String icon_prefix[] = new String[] {"to_airport", "from_airport", "point_to_point", "hourly"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.text_icon_list_item, reservation_type_titles){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = theInflater.inflate(R.layout.text_icon_list_item, parent, false);
				FontHelper.setupFontsHelvetica(getContext(), view);
				((TextView)view.findViewById(android.R.id.text1)).setText(reservation_type_titles[position]);
				try {
					// The drawable name is the prefix, an underscore and the suffix, e.g. an
					// icon_FA value of "b" looks up drawable from_airport_b. getIdentifier returns
					// 0 when no such drawable exists. A missing key throws JSONException, which is
					// printed, and the layout's own icon stays in place.
					final String suffix = MainActivity.app_data.getString(json_keys[position]);
					String name = icon_prefix[position] + "_" + suffix;
					int resid = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
					((ImageView)view.findViewById(android.R.id.icon)).setImageResource(resid);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				
				return view;
			}
		};
		setListAdapter(adapter);

		return v;
	}
	
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A saved "id" in the "Default" preferences marks personal information as complete;
		// without it, a row tap never reaches the reservation screen.
		String profile_id = getActivity().getSharedPreferences("Default", MainActivity.MODE_PRIVATE).getString("id", null);
		if(profile_id == null)
		{
			new AlertDialog.Builder(getActivity())
		    .setTitle("Reservation")
		    .setMessage("Please complete your Personal Information!")
		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        	
		        	// On OK, fetches the user data and pushes PersonalInformationFragment with the
		        	// response once it arrives.
		        	new DataLoaderTask(getActivity(), new IJSONReceiver() {
		        		
	        			@Override
	        			public void fetchedData(JSONObject obj) {
		        			((MainActivity)getActivity()).navigateTo(NewReservationFragment.this, new PersonalInformationFragment(obj));
	        			}
	        		}).execute("get_user_data");
		        	
		        }
		     })
		    .show();
			
			
			
			return;
		}
	
		
		((MainActivity)getActivity()).navigateTo(this, new EditReservationFragment(reservation_types[position], reservation_type_titles[position]));
		super.onListItemClick(l, v, position, id);
	}


}
