/*
 * Edits one saved address, held as a JSON object, and sends it to the server to save or delete it.
 * The object comes from the constructor or, when the system recreates the fragment, is parsed in
 * onCreate from the string copy kept in the arguments. onCreateView fills the form through
 * BindingHelper.bind, sets up the country spinner and wires the delete and save buttons. The save
 * button and the Save menu item both read the form back with BindingHelper.getJSON, check the
 * required fields and post "save_address". When the server answers, the receiver pops the back
 * stack to return to the previous screen.
 */
package com.evrevia.limodemand;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressFragment extends Fragment implements IJSONReceiver {

	/**
	 * The address being edited. Its "id" is empty for a new address, and that value decides
	 * whether Delete is shown and is sent as address_id.
	 */
	JSONObject address;
	View rootView;
	/**
	 * Lets the click listener inside onCreateView pass this fragment as the loader's receiver,
	 * because inside the listener `this` means the listener.
	 */
	AddressFragment instance = this;

	/**
	 * Used by the system to rebuild the screen; onCreate then reads the address from the arguments.
	 */
	public AddressFragment() {
	}

	public AddressFragment(JSONObject obj) {
		super();

		setArguments(new Bundle());
		getArguments().putString("title", "Address");
		// The address is kept as a JSON string so that onCreate can rebuild it after the fragment
		// is recreated through the no-argument constructor.
		getArguments().putString("address", obj.toString());

		address = obj;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The address is null only after the empty constructor. If the stored string fails to
		// parse, the stack trace is printed and address stays null.
		if (address == null) {
			try {
				address = new JSONObject(getArguments().getString("address"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.address_fragment, container, false);
		FontHelper.setupFonts(getActivity(), v);
		rootView = v;

		// Binding leaves spinners untouched, so the country selection is set separately below.
		new BindingHelper().bind(address, v);

		final Spinner country = (Spinner) v.findViewById(R.id.country);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.countries));
		country.setAdapter(adapter);

		// An address with no country defaults the spinner to "United States".
		String selected = address.optString("country");
		if (selected == null || selected.length() == 0) {
			selected = "United States";
		}
		country.setSelection(adapter.getPosition(selected));

		// The Delete button becomes visible only when the address has a non-empty id.
		if (!address.optString("id").equals("")) {
			((Button) v.findViewById(R.id.button_delete)).setVisibility(View.VISIBLE);
		}

		((Button) v.findViewById(R.id.button_delete)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Delete asks for confirmation first; only OK calls deleteAddress.
				new AlertDialog.Builder(getActivity())
				.setTitle("Address")
				.setMessage("Delete ?")
				.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						deleteAddress();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
			}
		});

		Button saveButton = (Button) v.findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each bound field is read back under its view name, e.g. "name", "city" or "zip".
				JSONObject data = new BindingHelper().getJSON(rootView);

				// Validate
                String err = null;
                // The checks run in this order and stop at the first empty field. If both city and
                // zip are empty, the message is "Please enter city !".
                if (data.optString("name").equals("")) {
                    err = "location name";
                }
                else if (data.optString("state").equals("")) {
                    err = "state/province";
                }
                else if (data.optString("city").equals("")) {
                    err = "city";
                }
                else if (data.optString("address").equals("")) {
                    err = "address";
                }
                else if (data.optString("zip").equals("")) {
                    err = "zip/postal code";
                }

                if (err != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Address")
                            .setMessage("Please enter " + err + " !")
                            .setPositiveButton("OK", null)
                            .show();
                }
                else {
                    // The result looks like "save_address&name=Home&...&address_id=12". The loader
                    // puts it after "action=", so each pair becomes its own query parameter; for a
                    // new address, address_id is empty.
                    String params = BindingHelper.buildParams(data);
                    params += "&address_id=" + address.optString("id");
                    DataLoaderTask loader = new DataLoaderTask(getActivity(), instance);
                    // setPost switches the loader to its overlay dialog, and the receiver runs
                    // when that overlay is dismissed.
                    loader.setPost();
                    loader.execute(new String[] {"save_address" + params});
                }
			}
		});

		setHasOptionsMenu(true);
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Any earlier items are dropped, leaving only the save menu.
		menu.clear();
        inflater.inflate(R.menu.save, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
            JSONObject data = new BindingHelper().getJSON(rootView);

			// Validate
            String err = null;
            if (data.optString("name").equals("")) {
                err = "location name";
            }
            else if (data.optString("state").equals("")) {
                err = "state/province";
            }
            else if (data.optString("city").equals("")) {
                err = "city";
            }
            else if (data.optString("address").equals("")) {
                err = "address";
            }
            else if (data.optString("zip").equals("")) {
                err = "zip/postal code";
            }

            if (err != null) {
            	new AlertDialog.Builder(getActivity())
				.setTitle("Address")
				.setMessage("Please enter " + err + " !")
				.setPositiveButton("OK", null)
				.show();
            	// Returning true consumes the click without sending a request.
            	return true;
            }

			String params = BindingHelper.buildParams(data);
			params += "&address_id=" + address.optString("id");
			DataLoaderTask loader = new DataLoaderTask(getActivity(), this);
			loader.setPost();
			loader.execute(new String[] {"save_address" + params});
		}

		// After posting a save, the click still passes through to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void fetchedData(JSONObject obj) {
		// Called after a successful save, or with null on failure; either way the screen is
		// popped, unless the fragment was detached meanwhile.
		if (getFragmentManager() != null)
			getFragmentManager().popBackStack();
	}

	public void deleteAddress() {
		// Only the id is sent. The leading "&" makes the request "delete_address&address_id=12",
		// so the id arrives as its own parameter.
		String params = "&address_id=" + address.optString("id");
		DataLoaderTask loader = new DataLoaderTask(getActivity(), new IJSONReceiver() {

			@Override
			public void fetchedData(JSONObject obj) {
				// The back stack is popped only if the fragment is still attached, the same check
				// fetchedData makes.
				if (getFragmentManager() != null)
					getFragmentManager().popBackStack();
			}
		});
		loader.setPost();
		loader.execute(new String[] {"delete_address" + params});
	}

}
