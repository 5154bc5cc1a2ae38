package com.evrevia.limodemand;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

/**
 * To-airport and from-airport rides: the address first, then the nearest airports, an airline, a
 * departure time and a flight number.
 */
public class AirportRideTest extends AppTestBase {

	@Test
	public void toAirportRideIsSavedWithNearestAirportAirlineDepartureAndFlight() throws Exception {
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
		assertEquals("EWR", ((java.util.Map<?, ?>) airports.getAdapter().getItem(0)).get("name"));
		pick("select_airport", 0);
		click(form, R.id.airline_to);
		pick("select_airline", 1);
		click(form, R.id.airport_departure);
		pickTime(18, 45);
		form.flight.setText("B6 123");
		book(form);

		JSONObject ride = reservations().getJSONObject(0);
		assertEquals("EWR", ride.getString("to_airp"));
		assertEquals("EWR", ride.getString("to_airport_name"));
		assertEquals("JetBlue", ride.getString("airline"));
		assertEquals("06:45 PM", ride.getString("airport_departure"));
		assertEquals("B6 123", ride.getString("flight"));
	}

	@Test
	public void fromAirportShowsMeetAndGreetAndAsksForTheAddressFirst() throws Exception {
		signUp();
		EditReservationFragment form = openForm(1);
		assertEquals(View.VISIBLE, form.getView().findViewById(R.id.panel_meet_and_greet).getVisibility());
		click(form, R.id.from);
		assertEquals("Please select address first !", alertMessage());
	}
}
