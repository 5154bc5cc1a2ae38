/*
 * Sets the inherited saved-list screen's request, list key, row keys, title and edit screen for
 * the saved passengers.
 */
package com.evrevia.limodemand;

import android.support.v4.app.Fragment;

import org.json.JSONObject;

public class SavedPassengersFragment extends SavedAddressesFragment {

	public SavedPassengersFragment() {
		super();
		action = "get-pax-list";
		list_field = "pax_list";
		from = new String[]{"name", "phone"};
		getArguments().putString("title", "Saved Passengers");
	}

	@Override
	protected Fragment createEditFragment(JSONObject item) {
		return new PersonFragment(item);
	}
}
