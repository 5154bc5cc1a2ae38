/*
 * Shows a three-entry account menu as a list and opens the matching screen when an entry is
 * tapped. The constructor stores the screen title in the arguments bundle, and onCreateView reads
 * it back to set the activity title. The first entry fetches the user's data with DataLoaderTask
 * before it navigates, and passes the returned JSON to PersonalInformationFragment. The other two
 * entries navigate at once.
 */
package com.evrevia.limodemand;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

public class AccountSettingsFragment extends ListFragment {

	public AccountSettingsFragment() {
		super();

		// The title lives in the arguments bundle rather than a field, so onCreateView reads it
		// from there.
		setArguments(new Bundle());
		getArguments().putString("title", "Account Settings");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.account_settings_fragment, container, false);
		FontHelper.setupFonts(getActivity(), v);

		final LayoutInflater theInflater = LayoutInflater.from(getActivity());
		final String[] items = new String[] {"Personal Information", "Saved Addresses", "Saved Passengers"};
        // getView inflates a fresh row on every call and ignores convertView. It applies the app
        // fonts through FontHelper and takes the row text from items by position.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.text_icon_list_item, items) {
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		View view = theInflater.inflate(R.layout.text_icon_list_item, parent, false);
        		FontHelper.setupFonts(getActivity(), view);
        		TextView textView =  (TextView)view.findViewById(android.R.id.text1);
        		textView.setText(items[position]);
        		return view;
        	}
        };

		setListAdapter(arrayAdapter);
		getActivity().setTitle(getArguments().getString("title"));
	    setHasOptionsMenu(true);
		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
    {
    	// Positions follow the order of items: 0 is personal information, 1 is saved addresses and
    	// 2 is saved passengers. Any other position does nothing.
    	switch (position) {
			case 0: {
				// Navigation waits for the loader's callback, so the screen opens only after the
				// request ends. obj is null if the request or the JSON parse failed.
				IJSONReceiver receiver = new IJSONReceiver() {
					public void fetchedData(JSONObject obj) {
						((MainActivity)getActivity()).navigateTo(AccountSettingsFragment.this, new PersonalInformationFragment(obj));
					}
				};
				DataLoaderTask loader = new DataLoaderTask(getActivity(), receiver);
				loader.execute(new String[]{"get_user_data"});
				break;
			}
			case 1: {
				((MainActivity)getActivity()).navigateTo(AccountSettingsFragment.this, new SavedAddressesFragment());
				break;
			}
			case 2: {
				((MainActivity)getActivity()).navigateTo(AccountSettingsFragment.this, new SavedPassengersFragment());
				break;
			}
		}

        super.onListItemClick(l, v, position, id);
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing the menu removes items that other screens added, so this screen shows no option
		// items.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

}
