/*
 * Drives the Account Settings screens under the More tab through the UI, then checks what the
 * server holds for this test's device. Each test reaches its screen through openAccountItem, edits
 * fields and taps buttons. Server replies arrive asynchronously, so the tests use waitFor on the
 * back stack, list contents or the stored id. The tests cover validation and card formatting, add,
 * edit and delete cycles for addresses and passengers, a reply without user_data, and recreation
 * during a save.
 */
package com.evrevia.limodemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * More > Account Settings: Personal Information, Saved Addresses and Saved Passengers.
 */
public class AccountSettingsTest extends AppTestBase {

	/**
	 * Taps More's first row to reach Account Settings, then the given row: 0 for personal
	 * information, 1 for saved addresses, 2 for saved passengers. It returns the fragment found
	 * under the screen's class name.
	 */
	private Fragment openAccountItem(int row, String screen) throws Exception {
		showTab("more");
		tapRow(fragment("more"), android.R.id.list, 0);
		assertEquals("Account Settings", title());
		tapRow(fragment("AccountSettingsFragment"), android.R.id.list, row);
		return fragment(screen);
	}

	/**
	 * Sets texts by position, so ids[i] gets values[i]; values needs at least as many entries as
	 * ids.
	 */
	private void fill(Fragment f, int[] ids, String... values) {
		for (int i = 0; i < ids.length; i++) {
			((EditText) f.getView().findViewById(ids[i])).setText(values[i]);
		}
	}

	/**
	 * Unlike fill, this appends one character at a time, so formatting applied on each change runs
	 * as it would during typing. The field is returned so its final text can be read.
	 */
	private EditText type(Fragment f, int id, String keys) {
		EditText text = (EditText) f.getView().findViewById(id);
		for (char key : keys.toCharArray()) {
			text.append(String.valueOf(key));
		}
		return text;
	}

	private static final int[] PROFILE = {R.id.first_name, R.id.last_name, R.id.phone, R.id.email, R.id.confirm_email};

	@Test
	public void personalInformationIsCheckedAndSaved() throws Exception {
		Fragment form = openAccountItem(0, "PersonalInformationFragment");
		fill(form, PROFILE, "Ann", "", "5550101", "ann@example.com", "ann@example.com");
		click(form, R.id.saveButton);
		// The empty last name is reported first. The next save fixes it but mismatches the
		// confirmation email.
		assertEquals("Please enter last name !", alertMessage());
		fill(form, PROFILE, "Ann", "Lee", "5550101", "ann@example.com", "ann@other.com");
		click(form, R.id.saveButton);
		assertEquals("Please enter confirm email address !", alertMessage());
		// Neither rejected save reached the server, so its first_name is still empty.
		assertEquals("", call("get_user_data").getJSONObject("user_data").getString("first_name"));

		fill(form, PROFILE, "Ann", "Lee", "5550101", "ann@example.com", "ann@example.com");
		// The card fields are typed rather than filled because they are reformatted as characters
		// arrive.
		type(form, R.id.cc_number, "4111111111111111");
		type(form, R.id.cc_exp, "1229");
		click(form, R.id.saveButton);
		// The id shows up in the "Default" preferences only after the save reply arrives, so the
		// test polls for it.
		String id = waitFor(new Callable<String>() {
			public String call() {
				return activity.getSharedPreferences("Default", 0).getString("id", null);
			}
		});
		JSONObject saved = call("get_user_data").getJSONObject("user_data");
		assertEquals(saved.getString("id"), id);
		assertEquals("4111 1111 1111 1111", saved.getString("cc_number"));
		assertEquals("12 / 29", saved.getString("cc_exp"));
		// Country was never entered, so this is the form's default value.
		assertEquals("United States", saved.getString("country"));
		// Saving the profile also created a passenger entry named from the first and last names.
		assertEquals("Ann Lee", call("get-pax-list").getJSONArray("pax_list").getJSONObject(0).getString("name"));
		// After signing up, the point-to-point booking form (Reservation row 2) opens.
		assertNotNull(openForm(2));
	}

	@Test
	public void cardNumberAndExpiryAreFormattedAsTyped() throws Exception {
		Fragment form = openAccountItem(0, "PersonalInformationFragment");
		// Seventeen digits are typed but only sixteen are kept, grouped by four. "12295" becomes
		// "12 / 29", and the fifth digit is dropped.
		assertEquals("1234 5678 9012 3456", type(form, R.id.cc_number, "12345678901234567").getText().toString());
		assertEquals("12 / 29", type(form, R.id.cc_exp, "12295").getText().toString());
	}

	private List<String> names(Fragment f) {
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		// JSONArrayAdapter rows are maps, so each row's "name" key is read. With no adapter set
		// yet, the list comes back empty.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("name"));
		}
		return names;
	}

	/**
	 * Saves the edit screen now on top, then waits for the list to show the given names.
	 */
	private void saveAndExpect(final Fragment list, int button, String... expected) throws Exception {
		final List<String> names = Arrays.asList(expected);
		// The edit screen is looked up by the class name that matches the list's type.
		Fragment edit = fragment(list instanceof SavedPassengersFragment ? "PersonFragment" : "AddressFragment");
		click(edit, button);
		if (button == R.id.button_delete) {
			// A delete asks for confirmation, and the positive button of the newest alert confirms
			// it.
			assertEquals(View.VISIBLE, edit.getView().findViewById(button).getVisibility());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A count of two means the edit screen was popped back to the list, with Account
				// Settings and the list still stacked. The names must match in order, which shows
				// the list reloaded after the change.
				return activity.getSupportFragmentManager().getBackStackEntryCount() == 2 && names.equals(names(list));
			}
		});
	}

	private static final int[] ADDRESS = {R.id.name, R.id.address, R.id.city, R.id.state, R.id.zip};

	@Test
	public void savedAddressesAreAddedEditedAndDeleted() throws Exception {
		Fragment list = openAccountItem(1, "SavedAddressesFragment");
		assertEquals("Saved Addresses", title());
		click(list, R.id.addButton);
		click(fragment("AddressFragment"), R.id.saveButton);
		// Saving an empty address form fails on the location name first.
		assertEquals("Please enter location name !", alertMessage());
		fill(fragment("AddressFragment"), ADDRESS, "Home", "1 Main St", "New York", "NY", "10001");
		saveAndExpect(list, R.id.saveButton, "Home");
		click(list, R.id.addButton);
		fill(fragment("AddressFragment"), ADDRESS, "Office", "9 Park Ave", "Boston", "MA", "02108");
		saveAndExpect(list, R.id.saveButton, "Home", "Office");
		tapRow(list, android.R.id.list, 0);
		fill(fragment("AddressFragment"), new int[] {R.id.name}, "Home 2");
		// Editing row 0 changes its name in place, so the order is kept.
		saveAndExpect(list, R.id.saveButton, "Home 2", "Office");
		tapRow(list, android.R.id.list, 1);
		// Deleting row 1 leaves only the edited entry.
		saveAndExpect(list, R.id.button_delete, "Home 2");

		JSONArray held = call("get-addresses").getJSONArray("address_list");
		assertEquals(1, held.length());
		assertEquals("Home 2", held.getJSONObject(0).getString("name"));
		// The held entry also carries a latitude, although no latitude field was filled in.
		assertEquals("40.7128", held.getJSONObject(0).getString("latitude"));
	}

	@Test
	public void savedPassengersAreAddedEditedAndDeleted() throws Exception {
		Fragment list = openAccountItem(2, "SavedPassengersFragment");
		assertEquals("Saved Passengers", title());
		int[] person = {R.id.name, R.id.phone, R.id.email};
		click(list, R.id.addButton);
		fill(fragment("PersonFragment"), person, "Bo Kim", "5550102", "bo@example.com");
		saveAndExpect(list, R.id.saveButton, "Bo Kim");
		click(list, R.id.addButton);
		fill(fragment("PersonFragment"), person, "Cy Diaz", "5550103", "cy@example.com");
		saveAndExpect(list, R.id.saveButton, "Bo Kim", "Cy Diaz");
		tapRow(list, android.R.id.list, 1);
		fill(fragment("PersonFragment"), new int[] {R.id.phone}, "5550199");
		// Changing only the phone number leaves both names and their order as they were.
		saveAndExpect(list, R.id.saveButton, "Bo Kim", "Cy Diaz");
		tapRow(list, android.R.id.list, 0);
		saveAndExpect(list, R.id.button_delete, "Cy Diaz");

		JSONArray held = call("get-pax-list").getJSONArray("pax_list");
		assertEquals(1, held.length());
		assertEquals("5550199", held.getJSONObject(0).getString("phone"));
		// The remaining passenger has a non-empty id assigned by the server.
		assertTrue(held.getJSONObject(0).getString("id").length() > 0);
	}

	/**
	 * A reply without user_data (as a server error gives) opens an empty form; after a rotation
	 * the screen is rebuilt, and a save whose reply comes after a rotation still keeps the id.
	 */
	@Test
	public void personalInformationCopesWithAReplyWithoutUserDataAndWithRotation() throws Exception {
		showTab("more");
		// Opens the form directly with a reply that holds only an error. The fields then show
		// empty text and the default country.
		activity.navigateTo(fragment("more"), new PersonalInformationFragment(new JSONObject("{\"error\": \"unknown device\"}")));
		Fragment form = fragment("PersonalInformationFragment");
		assertEquals("", ((EditText) form.getView().findViewById(R.id.first_name)).getText().toString());
		assertEquals("United States", ((Spinner) form.getView().findViewById(R.id.country)).getSelectedItem());
		recreate();
		// After recreation the pushed form is gone and More is on top.
		assertEquals("More", title());

		form = openAccountItem(0, "PersonalInformationFragment");
		fill(form, PROFILE, "Ann", "Lee", "5550101", "ann@example.com", "ann@example.com");
		click(form, R.id.saveButton);
		// Recreates while the save's reply is still pending. The id must still reach the
		// preferences and match the one the server holds.
		recreate();
		String id = waitFor(new Callable<String>() {
			public String call() {
				return activity.getSharedPreferences("Default", 0).getString("id", null);
			}
		});
		assertEquals(call("get_user_data").getJSONObject("user_data").getString("id"), id);
	}
}
