package com.evrevia.limodemand;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * A SimpleAdapter over the objects of a JSONArray; each row maps its views to the object's keys,
 * nested objects flattened as BindingHelper does (e.g. "address_city").
 */
public class JSONArrayAdapter extends SimpleAdapter {

	public JSONArrayAdapter(Context context, JSONArray items, int resource, String[] from, int[] to) {
		super(context, toList(items), resource, from, to);
	}

	private static List<Map<String, String>> toList(JSONArray items) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		BindingHelper helper = new BindingHelper();
		for (int i = 0; i < items.length(); i++) {
			result.add(helper.parseItem(items.optJSONObject(i)));
		}
		return result;
	}
}
