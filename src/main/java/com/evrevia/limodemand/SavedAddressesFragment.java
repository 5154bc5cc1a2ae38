package com.evrevia.limodemand;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the saved addresses; a row opens that address, the add button a new one. MainActivity
 * calls refreshData whenever this screen reaches the top, so the list reloads after each edit.
 * action, list_field and from must be set before the list loads.
 */
public class SavedAddressesFragment extends ListFragment implements IRefreshable {

	protected String action = "get-addresses", list_field = "address_list";
	protected String[] from = new String[]{"name", "address"};
	JSONArray items;

	public SavedAddressesFragment() {
		super();
		setArguments(new Bundle());
		getArguments().putString("title", "Saved Addresses");
	}

	/**
	 * The edit screen for one entry; an empty object makes a new one.
	 */
	protected Fragment createEditFragment(JSONObject item) {
		return new AddressFragment(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.saved_addresses_fragment2, container, false);
		FontHelper.setupFonts(getActivity(), v);

		((TextView) v.findViewById(R.id.headerTitle)).setText(getArguments().getString("title"));
		((Button) v.findViewById(R.id.addButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).navigateTo(SavedAddressesFragment.this, createEditFragment(new JSONObject()));
			}
		});
		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((MainActivity)getActivity()).navigateTo(this, createEditFragment(items.optJSONObject(position)));
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void refreshData() {
		new DataLoaderTask(getActivity(), new IJSONReceiver() {

			@Override
			public void fetchedData(JSONObject data) {
				items = data.optJSONArray(list_field);
				setListAdapter(new JSONArrayAdapter(getActivity(), items, R.layout.simple_list_item_2, from, new int[] {android.R.id.text1, android.R.id.text2}));
			}
		}).execute(action);
	}
}
