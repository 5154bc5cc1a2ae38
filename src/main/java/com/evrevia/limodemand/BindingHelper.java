/*
 * Moves values between a JSON object and a form's view tree by matching JSON keys to view id
 * names. getBindFieldNames walks the tree to find the fields that take part. bind flattens the
 * JSON with parseItem and writes the values into matching text views. getJSON reads edit texts and
 * spinners back into a flat JSON object. buildParams turns such an object into a URL-encoded
 * "&key=value" string for the server.
 */
package com.evrevia.limodemand;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindingHelper {

	/**
	 * Nested objects are flattened by joining keys with "_", so {"car":{"make":"X"}} gives
	 * "car_make" → "X". Strings that contain "&#" are decoded as HTML entities. A JSONException
	 * stops the walk and returns what was gathered so far.
	 */
	protected Map<String,String> parseItem(JSONObject item) {
		HashMap<String,String> result = new HashMap<String,String>();
		try {
			Iterator<String> iter = item.keys();
			while(iter.hasNext()){
			    String key = iter.next();
			    if (item.optJSONObject(key) != null) {
			    	// Child object
			    	Map<String, String> children = parseItem(item.getJSONObject(key));
			    	for (Map.Entry<String, String> child : children.entrySet()) {
			    		result.put(key + "_" + child.getKey(), child.getValue());
			    	}
			    }
			    else {
			    	// getString turns a JSON null into text, so the isNull check that follows
			    	// stores an empty string instead.
			    	String value = item.getString(key);
			    	if(item.isNull(key)) {  
			            value = "";  
			        }
			    	if (value.indexOf("&#") >= 0) {
			    		value = Html.fromHtml(value).toString();
			    	}
			    	result.put(key, value);
			    }				    
			}
		}
		catch (JSONException ex) {
			ex.printStackTrace();
		}
		return result;		
	}
	
	/**
	 * Collects field names depth-first. A TextView whose text is a placeholder such as "{name}"
	 * adds "name", and every EditText and Spinner adds the resource entry name of its id.
	 */
	List<String> getBindFieldNames(View view) {
		List<String> result = new ArrayList<String>();
		if (view instanceof ViewGroup) {
			ViewGroup theViewGroup = (ViewGroup) view;
			 for (int i = 0; i < theViewGroup.getChildCount(); i++) {
				 result.addAll(getBindFieldNames(theViewGroup.getChildAt(i)));
			 }
		}	
		
		if (view instanceof TextView) {
			String text = ((TextView)view).getText().toString();
			if (text.startsWith("{") && text.endsWith("}")) {
				result.add(text.substring(1, text.length() - 1));	// Strip the braces
			}
		}
		
		if (view instanceof EditText) {
			result.add(view.getResources().getResourceEntryName(view.getId()));
		}
		
		if (view instanceof Spinner) {
			result.add(view.getResources().getResourceEntryName(view.getId()));
		}		
		return result;
	}

	public void bind(JSONObject obj, View view) {
		Map<String, String> data = parseItem(obj);

		List<String> fields = getBindFieldNames(view);
		for (String field: fields) {
			// Each name is turned back into an id in the app's package and looked up under view; a
			// name with no matching view throws.
			int id = view.getContext().getResources().getIdentifier(field, "id", view.getContext().getPackageName());			
			View control = view.findViewById(id);
			if (control == null) {
				throw new RuntimeException("Cannot find view !");
			}
			// Fields missing from data keep their current text, so a placeholder such as "{name}"
			// stays visible. Spinners are skipped here, and callers set the selection themselves.
			if (data.containsKey(field)) {
				if(control instanceof TextView){
					((TextView)control).setText(data.get(field));
				}
				else if(control instanceof Spinner){
				}
				else {
					throw new RuntimeException("Don't know how to bind view !");
				}
			}
		}
	}
	
	public JSONObject getJSON(View view) {
		JSONObject result = new JSONObject();

		List<String> fields = getBindFieldNames(view);
		for (String field: fields) {			
			// Only EditText and Spinner controls can be read back. Any other bound field, such as
			// a plain placeholder TextView, makes getJSON throw.
			int id = view.getContext().getResources().getIdentifier(field, "id", view.getContext().getPackageName());			
			View control = view.findViewById(id);
            String value;
			if(control instanceof EditText){
                value = ((EditText)control).getText().toString();
            }
            else if(control instanceof Spinner){
                // A spinner stores the text of its selected item, e.g. a country name.
                value = ((Spinner)control).getSelectedItem().toString();
            }
			else {
				throw new RuntimeException("Don't know how to bind view !");
			}
            try {
                result.put(field, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
		return result;		
	}	

    /**
     * Each top-level key adds "&key=value", a nested object adds "&key[sub]=value", and an array
     * adds "&key[]=item" for each element. Values are URL-encoded as UTF-8. For example, {"a":"x
     * y","b":[1,2]} gives "&a=x+y&b[]=1&b[]=2", in the order names() returns. An empty object
     * yields "" because names() is null and the failure is caught. On any error, the pairs built
     * so far are returned.
     */
    public static String buildParams(JSONObject obj) {
        String params = "";
        try {
            JSONArray names = obj.names();
            JSONArray values = obj.toJSONArray(names) ;
            for(int i=0;i<names.length();i++){
                Object value = values.get(i);
                if (value instanceof JSONObject) {
                    JSONObject child = (JSONObject)value;
                    JSONArray child_names = child.names();
                    JSONArray child_values = child.toJSONArray(child_names) ;
                    for(int j=0;j<child_names.length();j++){
                        Object child_value = child_values.get(j);
                        params += "&" + names.getString(i) + "[" + child_names.getString(j) + "]" + "=" + URLEncoder.encode(child_value.toString(),  "UTF-8");
                    }
                }
                else if (value instanceof JSONArray) {
                    JSONArray child = (JSONArray)value;
                    for(int j=0;j<child.length();j++){
                        params += "&" + names.getString(i) + "[]" + "=" + URLEncoder.encode(child.get(j).toString(),  "UTF-8");
                    }
                }
                else {
                    params += "&" + names.getString(i) + "=" + URLEncoder.encode(value.toString(),  "UTF-8");
                }
            }
            return params;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return params;
    }
	
}
