/*
 * Shows the rates page as HTML taken from the app's shared data, in a WebView with JavaScript
 * turned on.
 */
package com.evrevia.limodemand;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class OurRatesFragment extends Fragment {
	public OurRatesFragment() {
		setArguments(new Bundle());
		getArguments().putString("title", "Our Rates");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.our_rates_fragment, container, false);

		FontHelper.setupFonts(getActivity(), v);

        WebView web_view = (WebView)v.findViewById(R.id.web_view);
        web_view.getSettings().setJavaScriptEnabled(true);
        // The base URL is what relative links and resources in the HTML resolve against. A missing
        // "rates_html" key gives an empty string, and so a blank page.
        web_view.loadDataWithBaseURL("http://www.app-host.example", MainActivity.app_data.optString("rates_html"), "text/html", "UTF-8", null);

		return v;
	}
}
