/*
 * Shows the fleet as a list. The vehicle array comes from the given JSON object, which is also
 * kept in the arguments as text so a rebuilt fragment can parse it again. Each vehicle is bound to
 * a vehicle_list_item row. Photo cells are not filled by the adapter; a custom binder starts an
 * image load for each one.
 */
package com.evrevia.limodemand;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OurFleetFragment extends Fragment {

    JSONArray fleet_list;

    /**
     * Used by the system to rebuild the screen; onCreate then reads the list from the arguments.
     */
    public OurFleetFragment() {
    }

    public OurFleetFragment(JSONObject data) {
        setArguments(new Bundle());
        getArguments().putString("title", "Our Fleet");
        getArguments().putString("data", data.toString());

        fleet_list = data.optJSONArray("fleet_list");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is set only when the data constructor was used. A JSONException leaves it
        // null, and so does a missing or non-array "fleet_list" key, since optJSONArray returns
        // null then.
        if (fleet_list == null) {
            try {
                fleet_list = new JSONObject(getArguments().getString("data")).optJSONArray("fleet_list");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.our_fleet_fragment, container, false);

        FontHelper.setupFonts(getActivity(), v);

        ListView list = (ListView) v.findViewById(android.R.id.list);

        // bind data to view
        String[] from = { "title", "photo", "pax", "lugg" };
        // Keys in from and ids in the int array pair up by position, so "photo" goes to
        // R.id.photo. A new column needs an entry in both, at the same index.
        JSONArrayAdapter adapter = new JSONArrayAdapter (getActivity(),
                fleet_list,
                R.layout.vehicle_list_item,
                from,
                new int[] { R.id.title, R.id.photo , R.id.pax, R.id.lugg });
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                boolean handled = true;

                // Returning false for every other view leaves text cells to the adapter's default
                // binding. The photo value is cast to String for the image task, so it must hold a
                // string.
                if (view.getId() == R.id.photo) {
                    FontHelper.setupFonts(getActivity(), view);

                    view.setTag(data);
                    new LoadImageTask((ImageView) view).execute((String) data);
                } else {
                    handled = false;
                }

                return handled;
            }
        });
        list.setAdapter(adapter);

        return v;
    }
}
