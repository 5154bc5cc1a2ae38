/*
 * Builds the Contact screen from the shared app_data object. The header shows "name" and a text
 * line shows the dialling string, which is "call_prefix" followed by "call_number". The call
 * button starts a phone call to that same string.
 */
package com.evrevia.limodemand;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the company's name and phone number from app_data, with a button that calls it.
 */
public class ContactFragment extends Fragment {

	public ContactFragment() {
		setArguments(new Bundle());
		getArguments().putString("title", "Contact");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.contact_fragment, container, false);
		FontHelper.setupFonts(getActivity(), v);

		// optString returns an empty string for a missing key, so a missing prefix leaves just the
		// number. For example, prefix "+1" and number "555" give "+1555".
		final String number = MainActivity.app_data.optString("call_prefix") + MainActivity.app_data.optString("call_number");
		((TextView) v.findViewById(R.id.headerTitle)).setText(MainActivity.app_data.optString("name"));
		((TextView) v.findViewById(R.id.text1)).setText(number);

		Button callButton = (Button) v.findViewById(R.id.callButton);
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call directly instead of opening the dialler, which on
				// Android needs the CALL_PHONE permission.
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				// number is final so the click listener can capture it, and the "tel:" scheme
				// marks it as a phone number.
				callIntent.setData(Uri.parse("tel:" + number));
				startActivity(callIntent);
			}
		});
		return v;
	}
}
