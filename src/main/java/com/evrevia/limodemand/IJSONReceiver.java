/*
 * Callback through which a loader task hands back a fetched JSON object.
 */
package com.evrevia.limodemand;

import org.json.JSONObject;

public interface IJSONReceiver {
	public void fetchedData(JSONObject obj);
}
