/*
 * Sets the inherited status screen's button text, command, status field and title for ready
 * pickup.
 */
package com.evrevia.limodemand;

public class ReadyFragment extends ReservationStatusFragment {

	public ReadyFragment() {
		ready_button_text = "I'm ready for pickup";
		command = "ready_pickup";
		status_field = "last_ready_pickup";
        headerTitleStr = "Ready For Pickup";
	}
}
