/*
 * Shows the Our Company submenu with fleet, services and rates entries. Fleet and services first
 * fetch their data through DataLoaderTask and push their screen from the callback with the
 * response. Rates is pushed at once.
 */
package com.evrevia.limodemand;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

public class OurCompanyFragment extends ListFragment {
	
	/**
	 * The "title" argument is shown in the action bar while this screen is on top of the back
	 * stack.
	 */
	public OurCompanyFragment() {
		super();
		setArguments(new Bundle());
		getArguments().putString("title", "Our Company");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.our_company_fragment, container, false);
		
		FontHelper.setupFonts(getActivity(), v);
		final LayoutInflater theInflater = LayoutInflater.from(getActivity());
		final String[] items = new String[] {"Our Fleet", "Our Services", "Our Rates" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.text_icon_list_item, items){
			@Override
			  public View getView(int position, View convertView, ViewGroup parent) {
					// These rows carry labels only, and no icon is set on them.
					View view = theInflater.inflate(R.layout.text_icon_list_item, parent, false);
					FontHelper.setupFonts(getActivity(), view);
					((TextView)view.findViewById(android.R.id.text1)).setText(items[position]);
	        return view;
	    }
		};
		setListAdapter(adapter);
		setHasOptionsMenu(true);
		return v;
	}
	
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions 0 to 2 follow the order of items. For fleet and services, nothing changes on
		// screen until the loader delivers its JSON.
		switch(position) {
		case 0:
			new DataLoaderTask(getActivity(), new IJSONReceiver() {
				@Override
				public void fetchedData(JSONObject data) {
					((MainActivity)getActivity()).navigateTo(OurCompanyFragment.this, new OurFleetFragment(data));
				}
			}).execute("get-fleet");
			break;
		case 1:
			new DataLoaderTask(getActivity(), new IJSONReceiver() {
				@Override
				public void fetchedData(JSONObject data) {
					((MainActivity)getActivity()).navigateTo(OurCompanyFragment.this, new OurServicesFragment(data));
				}
			}).execute("get-services");
			break;
		case 2:
			((MainActivity)getActivity()).navigateTo(this, new OurRatesFragment());
			break;
		}
		super.onListItemClick(l, v, position, id);
	}
	

}
