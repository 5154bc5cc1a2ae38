/*
 * Drives the reservation form through the Android UI under Robolectric, then reads back
 * reservations() as JSON to see what reached the booking server. Most tests first call signUp()
 * and save the addresses they need. Each then opens the form at a ride-type row and clicks a
 * field. The picker that opens is found by its tag, and a row is picked in it. After book(), the
 * stored ride's fields are compared with what was picked. Other tests cover the refused cases, the
 * ride-type list, rebuilding open pickers after recreate(), and the prompt shown when no profile
 * exists.
 */
package com.evrevia.limodemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Booking a point-to-point or hourly ride from the Reservation tab, and the form's checks.
 */
public class BookingTest extends AppTestBase {

	@Test
	public void pointToPointRideIsSaved() throws Exception {
		signUp();
		saveAddress("Home", "New+York");
		saveAddress("Office", "Boston");
		// Row 2 opens the point-to-point form: the rotation test below finds its header reads
		// POINT TO POINT, and the saved type here is points.
		EditReservationFragment form = openForm(2);
		// 26 hours ahead clears the minimum lead time that the refusal test trips with a pickup
		// one hour ahead.
		pickDateTime(form, inHours(26));
		click(form, R.id.vehicle);
		// Vehicle row 1 is stored as SUV, as asserted below.
		pick("vehicle", 1);
		click(form, R.id.passenger);
		// Typing a name and pressing Enter puts it into the passenger picker, so that row 1 holds
		// it, as the saved passenger shows.
		AutoCompleteTextView name = (AutoCompleteTextView) fragment("passenger").getView().findViewById(R.id.autocompleteTextView);
		name.setText("Dee Park");
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		pick("passenger", 1);
		// Choosing that passenger shows the phone panel, and the number typed into it is saved as
		// passenger_phone.
		assertEquals(View.VISIBLE, form.panel_phone.getVisibility());
		form.passenger_phone.setText("5550111");
		click(form, R.id.from);
		// Address rows follow the order the addresses were saved in, so row 0 is Home for pickup
		// and row 1 is Office for drop-off.
		pick("select_address", 0);
		click(form, R.id.to);
		pick("select_address", 1);
		click(form, R.id.stops_count_edit);
		SelectStopsFragment stops = fragment("edit_stops");
		// The stops dialog lays out its address rows in this container; the rotation test counts
		// five. Only two are filled, and the form then reports 2 stops.
		ViewGroup rows = (ViewGroup) stops.getView().findViewById(R.id.container);
		((EditText) rows.getChildAt(0).findViewById(R.id.address)).setText("12 Pine St");
		((EditText) rows.getChildAt(1).findViewById(R.id.address)).setText("40 Elm St");
		click(stops, R.id.buttonOK);
		assertEquals("2 stops", form.stops_count.getText().toString());
		book(form);

		// Exactly one stored ride means the booking was sent once.
		assertEquals(1, reservations().length());
		JSONObject ride = reservations().getJSONObject(0);
		assertEquals("points", ride.getString("type"));
		assertEquals("SUV", ride.getString("vehicle"));
		assertEquals("Dee Park", ride.getString("passenger"));
		assertEquals("5550111", ride.getString("passenger_phone"));
		// Pickup comes back as a plain name under from, while the drop-off comes back as an object
		// under to_address.
		assertEquals("Home", ride.getString("from"));
		assertEquals("Office", ride.getJSONObject("to_address").getString("name"));
		// stops keeps entry order, so index 1 is the second row filled.
		assertEquals("40 Elm St", ride.getJSONArray("stops").getString(1));
		// The test never sets a passenger count, yet 1 is stored.
		assertEquals("1", ride.getString("paxno"));
	}

	@Test
	public void hourlyRideNeedsNoDropoff() throws Exception {
		signUp();
		saveAddress("Home", "New+York");
		EditReservationFragment form = openForm(3);
		// The hourly form hides the drop-off panel, so a vehicle and a pickup are enough to book.
		assertEquals(View.GONE, form.panel_to.getVisibility());
		pickDateTime(form, inHours(26));
		click(form, R.id.vehicle);
		pick("vehicle", 0);
		click(form, R.id.from);
		pick("select_address", 0);
		book(form);
		assertEquals("hourly", reservations().getJSONObject(0).getString("type"));
	}

	@Test
	public void addressCanBeAddedFromTheFormWhenNoneIsSaved() throws Exception {
		signUp();
		// No address is saved yet, so the picker's add button is the only way to get a pickup.
		EditReservationFragment form = openForm(2);
		click(form, R.id.from);
		click(fragment("select_address"), R.id.addButton);
		AddressFragment address = fragment("AddressFragment");
		// ids and values are paired by index.
		int[] ids = {R.id.name, R.id.address, R.id.city, R.id.state, R.id.zip};
		String[] values = {"Home", "1 Main St", "New York", "NY", "10001"};
		for (int i = 0; i < ids.length; i++) {
			((EditText) address.getView().findViewById(ids[i])).setText(values[i]);
		}
		click(address, R.id.saveButton);
		// Waits until the back stack is down to one entry, which happens once the address screen
		// has been popped after saving, before the picker is reopened.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getSupportFragmentManager().getBackStackEntryCount() == 1;
			}
		});
		click(form, R.id.from);
		// The new address is row 0 of the picker, and picking it fills the pickup field with its
		// name.
		pick("select_address", 0);
		assertEquals("Home", form.from.getText().toString());
	}

	/**
	 * Rotation while the form shows one of its pickers or the new address screen: the system
	 * rebuilds each from its saved state. (Robolectric's TabHost then reports the restored tab as
	 * a change, which clears the pushed screens.)
	 */
	@Test
	public void formPickersAndAddressScreenAreRebuiltAfterRecreation() throws Exception {
		signUp();
		saveAddress("Home", "New+York");
		// Parallel arrays: clicking fields[i] opens the picker tagged tags[i], which must list
		// rows[i] entries after being rebuilt, for example five stop rows for edit_stops.
		String[] tags = {"vehicle", "passenger", "select_address", "edit_stops"};
		int[] fields = {R.id.vehicle, R.id.passenger, R.id.from, R.id.stops_count_edit};
		int[] rows = {3, 1, 1, 5};
		for (int i = 0; i < tags.length; i++) {
			// A fresh form is opened in each round because recreate() leaves no pushed screen
			// behind.
			click(openForm(2), fields[i]);
			// Looking the picker up before recreate() confirms it is open before the rotation.
			fragment(tags[i]);
			recreate();
			DialogFragment picker = fragment(tags[i]);
			// The rebuilt picker keeps its target form, whose header still shows the
			// point-to-point title.
			assertEquals("POINT TO POINT", ((EditReservationFragment) picker.getTargetFragment()).headerTitle.getText().toString());
			// Only edit_stops, at index 3, puts its rows in a plain container, and its child count
			// is compared. The other pickers use a ListView, whose adapter count is compared
			// instead.
			View list = picker.getView().findViewById(i == 3 ? R.id.container : android.R.id.list);
			assertEquals(rows[i], list instanceof ListView ? ((ListView) list).getAdapter().getCount() : ((ViewGroup) list).getChildCount());
			// Dismissing the picker leaves none behind for the next round's lookup.
			picker.dismiss();
		}
		click(openForm(2), R.id.to);
		click(fragment("select_address"), R.id.addButton);
		fragment("AddressFragment");
		recreate();
		// After recreate() the address screen is gone along with the other pushed screens, and the
		// title check confirms it.
		assertEquals("Harbor City Chauffeurs", title());
	}

	@Test
	public void tooSoonOrMissingFieldIsRefusedAndNothingSent() throws Exception {
		signUp();
		EditReservationFragment form = openForm(2);
		pickDateTime(form, inHours(1));
		click(form, R.id.doneButton);
		assertEquals("Minimum booking time frame is 2 hours!", alertMessage());
		pickDateTime(form, inHours(26));
		click(form, R.id.doneButton);
		assertEquals("Please select vehicle.", alertMessage());
		click(form, R.id.vehicle);
		pick("vehicle", 0);
		click(form, R.id.doneButton);
		assertEquals("Please select pickup location.", alertMessage());
		assertEquals(0, reservations().length());
	}

	@Test
	public void reservationTabShowsFourRideTypesWithTheirIcons() throws Exception {
		showTab("reservation");
		ListView list = (ListView) fragment("reservation").getView().findViewById(android.R.id.list);
		// Expected drawables by row: to airport, from airport, point to point, hourly. The row
		// titles come from reservation_type_titles in the same order.
		String[] icons = {"to_airport_a", "from_airport_a", "point_to_point_a", "hourly_a"};
		assertEquals(4, list.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(NewReservationFragment.reservation_type_titles[i], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
			// The drawable's id is looked up by name and compared with the resource the
			// Robolectric shadow records the image was created from.
			int icon = activity.getResources().getIdentifier(icons[i], "drawable", activity.getPackageName());
			assertEquals(icon, shadowOf(((ImageView) row.findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void rowWithoutProfileAsksForPersonalInformation() throws Exception {
		// There is no signUp() here, so tapping a ride type stops at the prompt, and OK on it
		// opens the personal information screen.
		showTab("reservation");
		tapRow(fragment("reservation"), android.R.id.list, 2);
		assertEquals("Please complete your Personal Information!", alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(fragment("PersonalInformationFragment") instanceof PersonalInformationFragment);
	}
}
