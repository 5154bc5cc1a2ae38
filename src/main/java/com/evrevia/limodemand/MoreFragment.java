/*
 * Shows the More tab: a call button and a five-entry menu list, each entry pushing a detail screen
 * through MainActivity.navigateTo. Rows come from parallel label and icon arrays indexed by
 * position. The same position selects the screen in onListItemClick.
 */
package com.evrevia.limodemand;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class MoreFragment extends ListFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.more_fragment, container, false);
		
		FontHelper.setupFonts(getActivity(), v);
		final LayoutInflater theInflater = LayoutInflater.from(getActivity());
		Button callButton = (Button)v.findViewById(R.id.callButton);
		// Dials call_prefix followed by call_number from the shared app_data, the same number the
		// activity's call action uses.
		callButton.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   Intent callIntent = new Intent(Intent.ACTION_CALL);
			        callIntent.setData(Uri.parse("tel:"+MainActivity.app_data.optString("call_prefix")+MainActivity.app_data.optString("call_number")));
			        startActivity(callIntent);
			   }
			});
		final String[] items = new String[] {"ACCOUNT SETTINGS", "MY RESERVATIONS", "OUR COMPANY", "CONTACT", "ABOUT THIS APP" };
		// Must keep the same length and order as items, since getView indexes both arrays with the
		// row position.
		final int[] icons = new int[] {R.drawable.account_settings, R.drawable.my_reservations, R.drawable.our_company, R.drawable.contact, R.drawable.about};
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.text_icon_list_item, items){
			  @Override
        public View getView(int position, View convertView, ViewGroup parent) {
				// Each row gets a fresh inflation and font pass, and convertView is not reused.
				View view = theInflater.inflate(R.layout.text_icon_list_item, parent, false);
				FontHelper.setupFonts(getActivity(), view);
				((TextView)view.findViewById(android.R.id.text1)).setText(items[position]);
				((ImageView)view.findViewById(android.R.id.icon)).setImageResource(icons[position]);
        return view;
    }
		  };
		
		setListAdapter(adapter);
		
		return v;
	}
	
	/**
	 * Positions follow the order of items, e.g. tapping the third row (position 2) opens
	 * OurCompanyFragment. The cast requires the host activity to be MainActivity.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		switch(position) {
		case 0:
			((MainActivity)getActivity()).navigateTo(this, new AccountSettingsFragment());
			break;
		case 1:
			((MainActivity)getActivity()).navigateTo(this, new MyReservationsFragment());
			break;
		case 2:
			((MainActivity)getActivity()).navigateTo(this, new OurCompanyFragment());
			break;
		case 3:
			((MainActivity)getActivity()).navigateTo(this, new ContactFragment());
			break;
		case 4:
			((MainActivity)getActivity()).navigateTo(this, new AboutFragment());
			break;
		}
		super.onListItemClick(l, v, position, id);
	}

}
