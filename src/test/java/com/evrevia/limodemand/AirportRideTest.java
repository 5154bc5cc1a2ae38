/*
 * Books to-airport and from-airport rides through the booking form, then checks the reservations
 * the server holds. Each booking test signs up, saves an address on the server, and picks date,
 * vehicle, address, airport and airline through dialogs found by tag. book then confirms and waits
 * for the form to leave the back stack. A third test checks that the airport and airline pickers
 * are rebuilt with their list and opening form after recreation.
 */
package com.evrevia.limodemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/**
 * To-airport and from-airport rides: the address first, then the nearest airports and an airline,
 * with a departure time to the airport and a flight number and meet & greet from it.
 */
public class AirportRideTest extends AppTestBase {

	@Test
	public void toAirportRideIsSavedWithNearestAirportAirlineAndDeparture() throws Exception {
		signUp();
		saveAddress("Home", "Newark");
		EditReservationFragment form = openForm(0);
		pickDateTime(form, inHours(26));
		click(form, R.id.vehicle);
		pick("vehicle", 0);
		click(form, R.id.from);
		pick("select_address", 0);
		click(form, R.id.to);
		ListView airports = (ListView) fragment("select_airport").getView().findViewById(android.R.id.list);
		// With the saved address in Newark, EWR is the first airport offered.
		assertEquals("EWR", ((java.util.Map<?, ?>) airports.getAdapter().getItem(0)).get("name"));
		pick("select_airport", 0);
		click(form, R.id.airline_to);
		// Row 1 of the airline list is the airline the assertions expect.
		pick("select_airline", 1);
		click(form, R.id.airport_departure);
		// 18:45 is stored in 12-hour form as "06:45 PM".
		pickTime(18, 45);
		// To-airport rides hide the flight field, so no flight is saved.
		assertFalse(form.flight.isShown());
		book(form);

		JSONObject ride = reservations().getJSONObject(0);
		assertEquals("EWR", ride.getString("to_airp"));
		assertEquals("EWR", ride.getString("to_airport_name"));
		assertEquals("JetBlue", ride.getString("airline"));
		assertEquals("06:45 PM", ride.getString("airport_departure"));
		assertFalse(ride.has("flight"));
	}

	@Test
	public void fromAirportRideAsksForTheAddressFirstAndIsSavedWithAirlineFlightAndMeetAndGreet() throws Exception {
		signUp();
		saveAddress("Office", "Boston");
		EditReservationFragment form = openForm(1);
		pickDateTime(form, inHours(26));
		click(form, R.id.vehicle);
		pick("vehicle", 0);
		click(form, R.id.from);
		// On a from-airport ride the airport field (from) refuses until the address (to) is
		// chosen.
		assertEquals("Please select address first !", alertMessage());
		click(form, R.id.to);
		pick("select_address", 0);
		click(form, R.id.from);
		pick("select_airport", 0);
		click(form, R.id.airline_from);
		pick("select_airline", 1);
		assertTrue(form.flight.isShown());
		form.flight.setText("B6 123");
		// Tapping the label turns meet & greet on, which is saved as "1".
		click(form, R.id.meet_and_greet_label);
		form.meet_and_greet_details.setText("Sign for Lee");
		book(form);

		JSONObject ride = reservations().getJSONObject(0);
		// With a Boston address, the nearest airport picked is BOS.
		assertEquals("BOS", ride.getString("from_airp"));
		assertEquals("JetBlue", ride.getString("airline"));
		assertEquals("B6 123", ride.getString("flight"));
		assertEquals("1", ride.getString("meet_and_greet"));
		assertEquals("Sign for Lee", ride.getString("meet_and_greet_details"));
	}

	/**
	 * Rotation while the airport or the airline picker shows: the system rebuilds it with its list
	 * and the form that opened it.
	 */
	@Test
	public void airportAndAirlinePickersAreRebuiltAfterRecreation() throws Exception {
		signUp();
		saveAddress("Home", "Newark");
		String[] tags = {"select_airport", "select_airline"};
		int[] fields = {R.id.to, R.id.airline_to};
		String[] first = {"EWR", "American Airlines"};
		for (int i = 0; i < tags.length; i++) {
			EditReservationFragment form = openForm(0);
			click(form, R.id.from);
			pick("select_address", 0);
			click(form, fields[i]);
			// Waits until the picker is resumed, so the recreation happens while it is showing.
			fragment(tags[i]);
			recreate();
			DialogFragment picker = fragment(tags[i]);
			// The rebuilt picker's target is the recreated form, and that form's header confirms
			// it is the to-airport form.
			assertEquals("TO AIRPORT", ((EditReservationFragment) picker.getTargetFragment()).headerTitle.getText().toString());
			ListView list = (ListView) picker.getView().findViewById(android.R.id.list);
			assertEquals(first[i], ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
			// The picker is dismissed so the next pass opens a fresh form.
			picker.dismiss();
		}
	}
}
