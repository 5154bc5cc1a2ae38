package com.evrevia.limodemand;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import bookingserver.BookingServer;

/**
 * Starts the stand-in server once, then for each test a new device (its own ANDROID_ID, so its own
 * state on the server) and the app from its launcher, as far as MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static BookingServer server;
	protected String uuid;
	protected MainActivity activity;
	protected ActivityController<MainActivity> main;

	@Before
	public void startApp() throws Exception {
		if (server == null) {
			server = new BookingServer(0, new File("stubs"));
			System.setProperty("booking.api", server.apiUrl());
		}
		uuid = UUID.randomUUID().toString();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, uuid);
		final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		Intent intent = waitFor(new Callable<Intent>() {
			public Intent call() {
				return shadowOf(splash.get()).getNextStartedActivity();
			}
		});
		main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = main.get();
	}

	/**
	 * Destroys and rebuilds MainActivity with its saved state, as the system does on rotation.
	 */
	protected void recreate() {
		main.recreate();
		activity = main.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until probe gives something other than null or false (a loader's reply
	 * arrives on a real thread), for at most ten seconds.
	 */
	protected <T> T waitFor(Callable<T> probe) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = probe.call();
			if (value != null && !Boolean.FALSE.equals(value)) return value;
			if (System.currentTimeMillis() > end) fail("timed out waiting");
			Thread.sleep(20);
		}
	}

	/**
	 * Calls the stand-in server as this device, e.g. to set up data or to see what it holds.
	 */
	protected JSONObject call(String action) throws Exception {
		URL url = new URL(server.apiUrl() + "?UUID=" + uuid + "&APPID=1&action=" + action);
		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
		try {
			return new JSONObject(in.readLine());
		} finally {
			in.close();
		}
	}

	protected String title() {
		return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title)).getText().toString();
	}

	protected void showTab(String tag) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The fragment shown under the given tag: a tab's tag, a pushed screen's class name or a
	 * dialog's tag, once it is there.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T fragment(final String tag) throws Exception {
		return (T) waitFor(new Callable<Fragment>() {
			public Fragment call() {
				Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
				return f != null && f.isResumed() ? f : null;
			}
		});
	}

	/**
	 * Taps a row of the list with the given id in the fragment's view, once the list has it.
	 */
	protected void tapRow(Fragment f, int listId, final int position) throws Exception {
		final ListView list = (ListView) f.getView().findViewById(listId);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > position;
			}
		});
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void click(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Saves a profile on the server and its id in the app, as Personal Information does.
	 */
	protected void signUp() throws Exception {
		String id = call("save_settings&first_name=Ann&last_name=Lee&country=United+States&phone=5550101&email=ann%40example.com&confirm_email=ann%40example.com")
				.getJSONObject("user_data").getString("id");
		activity.getSharedPreferences("Default", 0).edit().putString("id", id).commit();
	}

	protected void saveAddress(String name, String city) throws Exception {
		call("save_address&address_id=&name=" + name + "&address=1+Main+St&city=" + city + "&state=NY&zip=10001&country=United+States");
	}

	/**
	 * Opens the booking form of the Reservation tab's row (0 to airport, 1 from airport, 2 point to
	 * point, 3 hourly).
	 */
	protected EditReservationFragment openForm(int row) throws Exception {
		showTab("reservation");
		tapRow(fragment("reservation"), android.R.id.list, row);
		return fragment("EditReservationFragment");
	}

	protected void pickDateTime(EditReservationFragment form, Calendar when) throws Exception {
		click(form, R.id.datetime);
		DatePickerDialog date = (DatePickerDialog) ((DialogFragment) fragment("datePicker")).getDialog();
		date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pickTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
	}

	protected void pickTime(int hour, int minute) throws Exception {
		TimePickerDialog time = (TimePickerDialog) ((DialogFragment) fragment("timePicker")).getDialog();
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Calendar inHours(int hours) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, hours);
		return c;
	}

	/**
	 * Taps the row of the list in the dialog shown under the tag.
	 */
	protected void pick(String tag, int row) throws Exception {
		tapRow(fragment(tag), android.R.id.list, row);
	}

	/**
	 * Done, then Confirm; waits until the saved form has left the screen.
	 */
	protected void book(EditReservationFragment form) throws Exception {
		click(form, R.id.doneButton);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getSupportFragmentManager().getBackStackEntryCount() == 0;
			}
		});
	}

	protected JSONArray reservations() throws Exception {
		return call("get-reservations").getJSONArray("reservations_list");
	}
}
