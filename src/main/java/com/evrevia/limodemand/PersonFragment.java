/*
 * Edits one passenger. The JSON record is bound into the form and kept in the arguments as text
 * for a rebuild. It is sent back as a "save_passenger" POST from either the save button or the
 * save menu item, and both paths run the same check that a name is present. A delete button, shown
 * only for a passenger that already has an id, asks for confirmation and posts "delete_passenger".
 * Whichever request completes, its reply closes the screen by popping the back stack.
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
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonFragment extends Fragment implements IJSONReceiver {
	
	/**
	 * Lets the anonymous click listener hand the fragment itself to DataLoaderTask as the
	 * receiver, because inside the listener this refers to the listener.
	 */
	PersonFragment instance = this;
	JSONObject person;
	View rootView;

	/**
	 * Used by the system to rebuild the screen; onCreate then reads the passenger from the
	 * arguments.
	 */
	public PersonFragment() {
	}

	public PersonFragment(JSONObject obj) {
		setArguments(new Bundle());
		getArguments().putString("title", "Passenger");
		getArguments().putString("person", obj.toString());
		
		person = obj;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (person == null) {
			try {
				person = new JSONObject(getArguments().getString("person"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.person_fragment, container, false);
		
		FontHelper.setupFonts(getActivity(), v);
		
		rootView = v;
		
		new BindingHelper().bind(person, v);

        // Only a passenger whose "id" is non-empty gets the delete button made visible here.
        if(!person.optString("id").equals("")) {
            ((Button)v.findViewById(R.id.button_delete)).setVisibility(View.VISIBLE);
        }

        ((Button)v.findViewById(R.id.button_delete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Passenger")
                        .setMessage("Delete ?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                deletePerson();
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
				JSONObject data = new BindingHelper().getJSON(rootView);
				
				String err = null;
				// Only the name is required; every other field the form holds is sent as it is.
				if(data.optString("name").equals("")) {
					err = "passenger name";
				}

				if (err != null) {
					new AlertDialog.Builder(getActivity())
					        .setTitle("Passenger")
					        .setMessage("Please enter " + err + (" !"))
					        .setPositiveButton("OK", null)
					        .show();
				} else {
					// send user data
					String params = BindingHelper.buildParams(data);
                    
                    // For a passenger with no id the request ends in "&passenger_id=" with an
                    // empty value.
                    params += "&passenger_id=" + person.optString("id");

					DataLoaderTask loader = new DataLoaderTask(getActivity(), instance);
					loader.setPost();
					loader.execute("save_passenger" + params);
				}
				
			}
		});

		setHasOptionsMenu( true );
		
		return v;
	}
	
	/**
	 * Clearing first drops items other screens added, leaving only the save action from
	 * R.menu.save.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    menu.clear();

	    inflater.inflate(R.menu.save, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			JSONObject data = new BindingHelper().getJSON(rootView);

			String err = null;
			if(data.optString("name").equals("")) {
				err = "passenger name";
			}

			if (err != null) {
				new AlertDialog.Builder(getActivity())
						.setTitle("Passenger")
						.setMessage("Please enter " + err + (" !"))
						.setPositiveButton("OK", null)
						.show();

				// A failed check consumes the click. After a send, the method still falls through
				// to the superclass result.
				return true;
			}
			
			// send user data
			String params = BindingHelper.buildParams(data);
            
            params += "&passenger_id=" + person.optString("id");

			DataLoaderTask loader = new DataLoaderTask(getActivity(), this);
			loader.setPost();
			loader.execute("save_passenger" + params);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void fetchedData(JSONObject obj) {

        // return back, unless the fragment was detached meanwhile
        if (getFragmentManager() != null)
            getFragmentManager().popBackStack();

	}

    /**
     * Called only from the confirmed delete dialog. It uses its own receiver rather than
     * fetchedData, and that receiver pops the back stack whatever the reply holds.
     */
    public void deletePerson() {
        String params = "&passenger_id=" + person.optString("id");

        DataLoaderTask loader = new DataLoaderTask(getActivity(), new IJSONReceiver() {
            @Override
            public void fetchedData(JSONObject obj) {
                // return back
                if (getFragmentManager() != null)
                    getFragmentManager().popBackStack();
            }
        });
        loader.setPost();
        loader.execute("delete_passenger" + params);
    }
}
