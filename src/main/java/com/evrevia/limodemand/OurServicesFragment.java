/*
 * Shows the "services_list" array of a data object as a two-line list, with title over
 * description. The data constructor keeps the array and also stores the whole object as a JSON
 * string in the arguments. When the system recreates the fragment through the empty constructor,
 * onCreate parses that string back. So onCreate must run before onCreateView hands services_list
 * to the adapter.
 */
package com.evrevia.limodemand;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the services from the "services_list" array as a list, one row per service with its title
 * and description.
 */
public class OurServicesFragment extends Fragment {

    JSONArray services_list;

    /**
     * Used by the system to rebuild the screen; onCreate then reads the list from the arguments.
     */
    public OurServicesFragment() {
    }

    public OurServicesFragment(JSONObject data) {
        setArguments(new Bundle());
        getArguments().putString("title", "Our Services");
        // This string copy is the only source onCreate has after recreation.
        getArguments().putString("data", data.toString());

        services_list = data.optJSONArray("services_list");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // services_list is null after recreation, or when the data had no such array; a failed
        // parse also leaves it null.
        if (services_list == null) {
            try {
                services_list = new JSONObject(getArguments().getString("data")).optJSONArray("services_list");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The our_fleet_fragment layout is reused here and must contain a ListView with the id
        // android.R.id.list.
        View v = inflater.inflate(R.layout.our_fleet_fragment, container, false);

        FontHelper.setupFonts(getActivity(), v);

        ListView list = (ListView) v.findViewById(android.R.id.list);
        list.setAdapter(new JSONArrayAdapter(getActivity(),
                services_list,
                R.layout.simple_list_item_2,
                new String[] { "title", "description" },
                new int[] { android.R.id.text1, android.R.id.text2 }));

        return v;
    }
}
