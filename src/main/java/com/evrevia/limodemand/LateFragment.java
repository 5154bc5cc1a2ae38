/*
 * Sets the inherited status screen's button text, command, status field and title for late
 * pickups.
 */
package com.evrevia.limodemand;

public class LateFragment extends ReservationStatusFragment {

	public LateFragment() {
		super();
		ready_button_text = "I'm late for pickup";
		command = "late_pickup";
		status_field = "last_late_pickup";
		headerTitleStr = "Late For Pickup";
	}
}
