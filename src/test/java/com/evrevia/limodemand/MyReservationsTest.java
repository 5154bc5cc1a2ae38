/*
 * Books rides through the form, then opens More > My Reservations to check the list rows, one
 * ride's detail screen and cancelling. bookRide picks row 0 for vehicle and drop-off. For pickup
 * it picks either the first saved address or the first airport with a meet-and-greet sign.
 * openList polls until the adapter holds the expected number of rides. After cancelling, the test
 * waits for the row text to change, then checks the stored canceled flag and the row colour.
 */
package com.evrevia.limodemand;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * More > My Reservations: the list, one ride's details, and cancelling it.
 */
public class MyReservationsTest extends AppTestBase {

	private void bookRide(boolean fromAirportWithMeetAndGreet) throws Exception {
		// Form row 1 takes its pickup from the airport picker, and only that branch fills in meet
		// and greet.
		EditReservationFragment form = openForm(fromAirportWithMeetAndGreet ? 1 : 2);
		pickDateTime(form, inHours(26));
		click(form, R.id.vehicle);
		pick("vehicle", 0);
		click(form, R.id.to);
		pick("select_address", 0);
		click(form, R.id.from);
		if (fromAirportWithMeetAndGreet) {
			pick("select_airport", 0);
			// Clicking the label turns meet and greet on, so the details typed next are saved with
			// the ride and shown on the detail screen.
			click(form, R.id.meet_and_greet_label);
			form.meet_and_greet_details.setText("Sign: LEE");
		} else {
			pick("select_address", 0);
		}
		book(form);
	}

	private ListView openList(final int rows) throws Exception {
		showTab("more");
		tapRow(fragment("more"), android.R.id.list, 1);
		final ListView list = (ListView) fragment("MyReservationsFragment").getView().findViewById(android.R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is checked for null before counting, so polling can begin before the
				// list is filled.
				return list.getAdapter() != null && list.getAdapter().getCount() == rows;
			}
		});
		return list;
	}

	private String text1(ListView list, int row) {
		// Rows are Maps, and text1 holds the first line shown for a ride.
		return (String) ((Map<?, ?>) list.getAdapter().getItem(row)).get("text1");
	}

	@Test
	public void listShowsBothRidesAndDetailsShowOnlyChosenExtras() throws Exception {
		signUp();
		saveAddress("Home", "New+York");
		bookRide(false);
		bookRide(true);
		// The conf number is assigned when the ride is saved, so it is read back from the second
		// stored ride.
		String conf = reservations().getJSONObject(1).getString("conf");
		ListView list = openList(2);
		assertEquals("My Reservations", title());
		// Rows follow booking order, so row 1 is the airport ride.
		assertEquals("Conf# " + conf + " for Ann Lee +0", text1(list, 1));

		tapRow(fragment("MyReservationsFragment"), android.R.id.list, 1);
		Fragment details = fragment("ReservationFragment");
		assertEquals(conf, ((TextView) details.getView().findViewById(R.id.conf)).getText().toString());
		assertEquals("Meet & Greet: Sign: LEE", ((TextView) details.getView().findViewById(R.id.meet_and_greet_text)).getText().toString());
		// Only meet and greet was chosen, so its panel is visible while the baby seat and
		// additional request panels stay gone.
		assertEquals(View.VISIBLE, details.getView().findViewById(R.id.panel_meet_and_greet).getVisibility());
		assertEquals(View.GONE, details.getView().findViewById(R.id.panel_baby_seat).getVisibility());
		assertEquals(View.GONE, details.getView().findViewById(R.id.panel_additional_request).getVisibility());
	}

	@Test
	public void cancelledRideIsMarkedOnServerAndShownRed() throws Exception {
		signUp();
		saveAddress("Home", "New+York");
		bookRide(false);
		final ListView list = openList(1);
		tapRow(fragment("MyReservationsFragment"), android.R.id.list, 0);
		// Cancel first asks for confirmation, and only its positive button goes on with the
		// cancellation.
		click(fragment("ReservationFragment"), R.id.buttonCancel);
		assertEquals("Cancel reservation ?", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row changes some time after the reply, so the test polls until row 0 gains the
		// Cancelled prefix.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text1(list, 0).startsWith("Cancelled Conf# ");
			}
		});
		// The stored flag is the string 1, not a number.
		assertEquals("1", reservations().getJSONObject(0).getString("canceled"));
		TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
		assertEquals(activity.getResources().getColor(R.color.red), row.getCurrentTextColor());
	}
}
