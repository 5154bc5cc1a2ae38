/*
 * Builds the About screen: the header shows the "name" value of the shared app_data object, and a
 * text line shows "Version " followed by the installed package's version name.
 */
package com.evrevia.limodemand;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the company's name and the app's version name.
 */
public class AboutFragment extends Fragment {

	public AboutFragment() {
		// The title is kept in the arguments bundle, which the FragmentManager saves and restores
		// along with the fragment when it rebuilds it.
		setArguments(new Bundle());
		getArguments().putString("title", "About This App");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.about_fragment, container, false);
		FontHelper.setupFonts(getActivity(), v);

		((TextView) v.findViewById(R.id.headerTitle)).setText(MainActivity.app_data.optString("name"));
		try {
			// Looks up this app's own package. If the lookup throws, the exception is only logged
			// and this code never sets the version line.
			String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			((TextView) v.findViewById(R.id.text1)).setText("Version " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return v;
	}
}
