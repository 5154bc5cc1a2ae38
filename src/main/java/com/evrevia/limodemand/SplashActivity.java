/*
 * The launcher: loads the company's app data, which MainActivity reads from its first line on,
 * and then opens MainActivity.
 */
package com.evrevia.limodemand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public class SplashActivity extends Activity implements IJSONReceiver {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new DataLoaderTask(this).execute("get_app_data");
	}

	@Override
	public void fetchedData(JSONObject obj) {
		MainActivity.app_data = obj;
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
