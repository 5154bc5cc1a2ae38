/*
 * Covers the Ready and Late tabs. saveRideForToday stores a ride dated and timed now. statusTab
 * shows a tab and waits until its fragment either has bookings or shows its none text.
 * waitForStatus polls until the status text is not empty. The tests press the tab's button,
 * confirm or pick a wait time, and compare the status shown with last_ready_pickup or
 * last_late_pickup stored for the ride. A rotation test checks that the rebuilt wait-time picker
 * still reports to the Late screen.
 */
package com.evrevia.limodemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Ready and Late tabs with today's ride, and without one.
 */
public class PickupStatusTest extends AppTestBase {

	private void saveRideForToday() throws Exception {
		Date now = new Date();
		// Date and time are formatted like the app's query values, with + for spaces, so the
		// stored ride falls on today.
		call("save_reservation&type=points&data=" + new SimpleDateFormat("MMM+dd,+yyyy", Locale.US).format(now)
				+ "&time=" + new SimpleDateFormat("hh:mm+aa", Locale.US).format(now)
				+ "&vehicle_type=Sedan&passenger_name=Ann+Lee&paxno=1&from_address[name]=Home");
	}

	private TextView text(Fragment f, int id) {
		return (TextView) f.getView().findViewById(id);
	}

	private String waitForStatus(final Fragment f) throws Exception {
		return waitFor(new Callable<String>() {
			public String call() {
				String status = text(f, R.id.text_status).getText().toString();
				// An empty status becomes null so that waitFor keeps polling, and the first
				// non-empty text is returned.
				return status.isEmpty() ? null : status;
			}
		});
	}

	private Fragment statusTab(String tag) throws Exception {
		showTab(tag);
		final Fragment f = fragment(tag);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Either outcome ends the wait: availableBookings is set, or the none text is
				// visible.
				return ((ReservationStatusFragment) f).availableBookings || text(f, R.id.textViewNone).getVisibility() == View.VISIBLE;
			}
		});
		return f;
	}

	@Test
	public void readyForPickupIsSentAndShown() throws Exception {
		saveRideForToday();
		Fragment ready = statusTab("ready");
		assertEquals("Passenger: Ann Lee", text(ready, R.id.text1).getText().toString());
		assertEquals("From: Home", text(ready, R.id.text2).getText().toString());
		assertTrue(text(ready, R.id.text3).getText().toString().startsWith("Date & Time: "));
		click(ready, R.id.buttonReady);
		// Ready asks for confirmation, and the positive button sends it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String status = waitForStatus(ready);
		assertEquals(reservations().getJSONObject(0).getString("last_ready_pickup"), status);
	}

	@Test
	public void lateForPickupIsSentAndShown() throws Exception {
		saveRideForToday();
		Fragment late = statusTab("late");
		click(late, R.id.buttonReady);
		// The Late button opens the wait-time picker, which is also tagged late, like the tab.
		SelectLateFragment picker = fragment("late");
		pick("late", 1);
		// pick() checks row 1, and checkedValues shows it before Done sends the report.
		assertTrue(picker.checkedValues[1]);
		click(picker, R.id.doneButton);
		String status = waitForStatus(late);
		assertEquals(reservations().getJSONObject(0).getString("last_late_pickup"), status);
	}

	@Test
	public void withoutARideTodayBothButtonsSayNoReservations() throws Exception {
		// With no ride saved, both tabs show the none text and the button only raises an alert.
		for (String tag : new String[] {"ready", "late"}) {
			Fragment f = statusTab(tag);
			assertEquals(View.VISIBLE, text(f, R.id.textViewNone).getVisibility());
			click(f, R.id.buttonReady);
			assertEquals("You have no reservations.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		}
	}

	/**
	 * Rotation while the wait-time picker shows: the system rebuilds it, and Done still reports
	 * on the rebuilt Late screen.
	 */
	@Test
	public void latePickerIsRebuiltAfterRecreation() throws Exception {
		saveRideForToday();
		click(statusTab("late"), R.id.buttonReady);
		fragment("late");
		recreate();
		SelectLateFragment picker = fragment("late");
		pick("late", 2);
		click(picker, R.id.doneButton);
		// The rebuilt picker's target is the rebuilt Late screen, so the status is read there and
		// not from the screen opened before recreate().
		String status = waitForStatus(picker.getTargetFragment());
		assertEquals(reservations().getJSONObject(0).getString("last_late_pickup"), status);
	}
}
