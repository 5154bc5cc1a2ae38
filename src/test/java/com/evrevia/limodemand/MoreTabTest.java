/*
 * Walks the More tab under Robolectric. openMoreItem shows the tab, taps a row of its list and
 * returns the screen pushed under the given tag. Each test then checks titles, list contents and
 * what the screen does. The fleet photo loads in the background, so the test polls for it with
 * waitFor. The call button is checked through the intent the shadow activity records. The last
 * test first seeds a ride and a passenger through call(). It then shows that a rotation on any
 * screen reached from More ends with an empty back stack.
 */
package com.evrevia.limodemand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * More tab: Our Company (fleet, services, rates), Contact and About This App.
 */
public class MoreTabTest extends AppTestBase {

	private Fragment openMoreItem(int row, String screen) throws Exception {
		showTab("more");
		tapRow(fragment("more"), android.R.id.list, row);
		return fragment(screen);
	}

	private ListView list(Fragment f) {
		return (ListView) f.getView().findViewById(android.R.id.list);
	}

	@Test
	public void ourCompanyShowsFleetWithPhotosServicesAndRates() throws Exception {
		// More row 2 is Our Company, whose own list leads to fleet (row 0), services (row 1) and
		// rates (row 2).
		Fragment company = openMoreItem(2, "OurCompanyFragment");
		assertEquals("Our Company", title());

		tapRow(company, android.R.id.list, 0);
		ListView fleet = list(fragment("OurFleetFragment"));
		assertEquals("Our Fleet", title());
		assertEquals(3, fleet.getAdapter().getCount());
		// Each adapter item is a Map whose title key holds the name shown in the row.
		assertEquals("Sedan", ((Map<?, ?>) fleet.getAdapter().getItem(0)).get("title"));
		// The row view is built straight from the adapter. Its photo arrives later, so the test
		// polls until a drawable is set.
		final ImageView photo = (ImageView) fleet.getAdapter().getView(0, null, fleet).findViewById(R.id.photo);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return photo.getDrawable() != null;
			}
		});
		// Back returns to Our Company, so the same fragment can be tapped again.
		activity.onBackPressed();

		tapRow(company, android.R.id.list, 1);
		ListView services = list(fragment("OurServicesFragment"));
		assertEquals("Our Services", title());
		assertEquals(3, services.getAdapter().getCount());
		assertEquals("Weddings", ((Map<?, ?>) services.getAdapter().getItem(2)).get("title"));
		activity.onBackPressed();

		tapRow(company, android.R.id.list, 2);
		WebView web = (WebView) fragment("OurRatesFragment").getView().findViewById(R.id.web_view);
		assertEquals("Our Rates", title());
		// The rates page is loaded as an HTML string from app data, and the shadow records the
		// last data passed to loadDataWithBaseURL.
		assertEquals(MainActivity.app_data.getString("rates_html"), shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void contactCallsTheCompanyAndAboutShowsTheVersion() throws Exception {
		// More row 3 is Contact and row 4 is About.
		Fragment contact = openMoreItem(3, "ContactFragment");
		assertEquals("Contact", title());
		assertEquals("Harbor City Chauffeurs", ((TextView) contact.getView().findViewById(R.id.headerTitle)).getText().toString());
		assertEquals("+12125550147", ((TextView) contact.getView().findViewById(R.id.text1)).getText().toString());
		// The call button starts an ACTION_CALL intent with a tel: URI of the shown number, which
		// Robolectric records instead of dialling.
		click(contact, R.id.callButton);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+12125550147", call.getDataString());
		activity.onBackPressed();

		Fragment about = openMoreItem(4, "AboutFragment");
		assertEquals("About This App", title());
		assertEquals("Version 1.0", ((TextView) about.getView().findViewById(R.id.text1)).getText().toString());
	}

	/**
	 * Rotation on a More screen built from a reply (fleet, services, a reservation, a passenger):
	 * the system rebuilds it from its saved state, then restoring the More tab clears the pushed
	 * screens.
	 */
	@Test
	public void screensBuiltFromRepliesAreRebuiltAfterRecreation() throws Exception {
		// Seeds this device with a ride and a passenger so the reservation and passenger screens
		// have something to open.
		call("save_reservation&type=points&data=Dec+19,+2026&time=05:15+PM&vehicle_type=Sedan&passenger_name=Ann+Lee&paxno=1&from_address[name]=Home");
		call("save_passenger&passenger_id=&name=Bo+Kim");
		// lists[i][j] is the tag of the list tapped at step j and rows[i][j] the row tapped on it,
		// while screens[i] is where the path ends. For example, More row 0, then account settings
		// row 2, then saved passengers row 0 reaches a passenger.
		String[][] lists = {{"more", "OurCompanyFragment"}, {"more", "OurCompanyFragment"}, {"more", "MyReservationsFragment"}, {"more", "AccountSettingsFragment", "SavedPassengersFragment"}};
		int[][] rows = {{2, 0}, {2, 1}, {1, 0}, {0, 2, 0}};
		String[] screens = {"OurFleetFragment", "OurServicesFragment", "ReservationFragment", "PersonFragment"};
		for (int i = 0; i < screens.length; i++) {
			// Each path starts again from the More tab, since the previous recreate() left nothing
			// pushed.
			showTab("more");
			for (int j = 0; j < rows[i].length; j++) {
				tapRow(fragment(lists[i][j]), android.R.id.list, rows[i][j]);
			}
			fragment(screens[i]);
			recreate();
			assertEquals("More", title());
			// A back stack count of zero shows the rebuilt screen was cleared when the More tab
			// was restored.
			assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
		}
	}
}
