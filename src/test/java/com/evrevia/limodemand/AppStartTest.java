/*
 * Checks the first screen after launch: the action bar title is the company name from app data,
 * the reservation tab is current, and each tab sets its own title. It also checks that the Call
 * menu item and each tab's call button start a call to the company's number.
 */
package com.evrevia.limodemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/**
 * The start (README: the start command runs startShowsCompanyAndTabs and prints the first screen).
 */
public class AppStartTest extends AppTestBase {

	@Test
	public void startShowsCompanyAndTabs() throws Exception {
		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		System.out.println("Title: " + title());
		// The title comes from the "name" key of the loaded app data.
		assertEquals("Harbor City Chauffeurs", title());
		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals("reservation", tabs.getCurrentTabTag());

		String[] tags = {"ready", "late", "more", "reservation"};
		String[] titles = {"Ready For Pickup", "Late For Pickup", "More", "Harbor City Chauffeurs"};
		for (int i = 0; i < tags.length; i++) {
			showTab(tags[i]);
			System.out.println("Tab " + tabs.getCurrentTabTag() + ": " + title());
			assertEquals(titles[i], title());
		}
	}

	@Test
	public void callItemAndCallButtonsDialTheCompany() throws Exception {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.action_call));
		assertCall();
		// Each of the four tabs has its own call button, and every tap must start its own call
		// intent.
		for (String tag : new String[] {"reservation", "ready", "late", "more"}) {
			showTab(tag);
			fragment(tag).getView().findViewById(R.id.callButton).performClick();
			assertCall();
		}
	}

	private void assertCall() {
		// getNextStartedActivity consumes the intent it returns, so each check sees a new one.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		// The number is call_prefix followed by call_number, joined as in ContactFragment.
		assertEquals("tel:+12125550147", intent.getDataString());
	}
}
