/*
 * Edits the user's profile and card details. The "user_data" object is bound into the form and
 * copied into the arguments as text for a rebuild. It is sent as a "save_settings" POST from the
 * save button or the save menu item, after identical required-field checks. Two TextWatchers
 * reformat the card number into four-digit blocks and the expiry into "MM / YY" as the user types.
 * Each watcher shares state with its key listener: the last accepted text and a delete flag. A
 * reply carrying "user_data" stores its id in the "Default" preferences and closes the screen.
 */
package com.evrevia.limodemand;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInformationFragment extends Fragment implements IJSONReceiver {

	/**
	 * Lets the anonymous save-button listener pass the fragment to DataLoaderTask as the receiver.
	 */
	PersonalInformationFragment instance = this;
	JSONObject user_data;
	View rootView;
	/**
	 * The last text each watcher accepted. It is restored when an edit produces an over-long
	 * block.
	 */
	String previousCcNumber, previousCcExp;
	Context context;
	/**
	 * Set to 1 by the key listeners when a delete key is seen, and reset to 0 once a text change
	 * has handled it. A value of 0 means the change is treated as typing.
	 */
	int keyDelNumber, keyDelExp;

	/**
	 * Used by the system to rebuild the screen; onCreate then reads the user data from the
	 * arguments.
	 */
	public PersonalInformationFragment() {
	}

	public PersonalInformationFragment(JSONObject obj) {
		setArguments(new Bundle());
		getArguments().putString("title", "Personal Information");

		try {
			// getJSONObject throws when the key is missing or not an object, so the catch is what
			// supplies the empty form.
			user_data = obj.getJSONObject("user_data");
		} catch (JSONException e) {
			e.printStackTrace();
			// Without "user_data" the form starts empty.
			user_data = new JSONObject();
		}
		getArguments().putString("user_data", user_data.toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (user_data == null) {
			try {
				user_data = new JSONObject(getArguments().getString("user_data"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.personal_information_fragment, container, false);

		FontHelper.setupFonts(getActivity(), v);
		
		rootView = v;

		new BindingHelper().bind(user_data, v);

		//Header
		RelativeLayout relLayHeader = (RelativeLayout) v.findViewById(R.id.relLayHeader);
		relLayHeader.setVisibility(View.VISIBLE);

		//Header Title
		TextView headerTitle = (TextView) v.findViewById(R.id.headerTitle);
		headerTitle.setText("Personal Information");

		Button saveButton = (Button) v.findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject data = new BindingHelper().getJSON(rootView);

				String err = null;
				// The else-if chain reports only the first missing field, in form order. The
				// confirmation email must also match the email exactly.
				if(data.optString("first_name").equals("")) {
					err = "first name";
				}
				else if(data.optString("last_name").equals("")) {
					err = "last name";
				}
				else if(data.optString("country").equals("")) {
					err = "country";
				}
				else if(data.optString("phone").equals("")) {
					err = "cell phone number";
				}
				else if(data.optString("email").equals("")) {
					err = "email address";
				}
				else if(data.optString("confirm_email").equals("") || !data.optString("confirm_email").equals(data.optString("email"))) {
					err = "confirm email address";
				}

				if (err != null) {
					new AlertDialog.Builder(getActivity())
							.setTitle("Account Settings")
							.setMessage("Please enter " + err + (" !"))
							.setPositiveButton("OK", null)
							.show();
				} else {
					// send user data
					String params = BindingHelper.buildParams(data);

					DataLoaderTask loader = new DataLoaderTask(getActivity(), instance);
					loader.setPost();
					loader.execute("save_settings" + params);
				}

			}
		});

		// Set countries to country spinner
		Spinner country_spinner = (Spinner) v.findViewById(R.id.country);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.countries));
		country_spinner.setAdapter(adapter);

		// Set selected country to country spinner
		String selected = user_data.optString("country");
		// An empty value, or the literal text "null", counts as unset and falls back to "United
		// States".
		if (selected == null || selected.length() == 0 || selected.equals("null")) selected = "United States";
		country_spinner.setSelection(adapter.getPosition(selected));

		context = getActivity();

		// Card number is shown in blocks of four digits separated by spaces
		final EditText ccNumber = (EditText) v.findViewById(R.id.cc_number);
		ccNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				boolean flag = true;
				// Any block longer than four characters, such as "12345" from a paste, rejects the
				// edit and restores previousCcNumber.
				String eachBlock[] = ccNumber.getText().toString().split(" ");
				for (int i = 0; i < eachBlock.length; i++) {
					if (eachBlock[i].length() > 4) {
						flag = false;
					}
				}
				if (flag) {

					// The key listener is replaced on every accepted change. It only records a
					// delete key and returns false, so the EditText still handles the key itself.
					ccNumber.setOnKeyListener(new View.OnKeyListener() {

						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {

							if (keyCode == KeyEvent.KEYCODE_DEL)
								keyDelNumber = 1;

							return false;
						}
					});
					// Typing branch: at length 4, 9 or 14, (length + 1) % 5 is zero, so "1234"
					// becomes "1234 ". The limit of three blocks stops a space after the fourth
					// block, as at length 19.
					if (keyDelNumber == 0) {

						if (((ccNumber.getText().length() + 1) % 5) == 0) {

							if (ccNumber.getText().toString().split(" ").length <= 3) {
								// setText runs this watcher again on the new text. That nested
								// pass sees length 5, matches no rule, and records the spaced text
								// as previous.
								ccNumber.setText(ccNumber.getText() + " ");
								ccNumber.setSelection(ccNumber.getText().length());
							}
						}
						previousCcNumber = ccNumber.getText().toString();
					} else {

						// Delete branch: reaching length 4, 9 or 14 trims one more character. So
						// deleting the space in "1234 " gives "1234", and then "123".
						if (((ccNumber.getText().length() + 1) % 5) == 0) {
							if (ccNumber.getText().toString().split(" ").length <= 3) {
								ccNumber.setText(ccNumber.getText().subSequence(0, ccNumber.getText().toString().length() - 1));
								ccNumber.setSelection(ccNumber.getText().length());
							}
						}
						previousCcNumber = ccNumber.getText().toString();
						keyDelNumber = 0;
					}
				} else {
					// A rejected edit reverts to the last accepted text with the cursor at the
					// end, and any pending delete flag is dropped.
					ccNumber.setText(previousCcNumber);
					ccNumber.setSelection(ccNumber.getText().toString().length());
					if (keyDelNumber == 1) {
						keyDelNumber = 0;
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Expiry date is shown as "MM / YY"
		final EditText ccExp = (EditText) v.findViewById(R.id.cc_exp);
		ccExp.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				boolean flag = true;
				// Parts are split on " / ". Any part longer than two characters, such as "123",
				// rejects the edit.
				String eachBlock[] = ccExp.getText().toString().split(" / ");
				for (int i = 0; i < eachBlock.length; i++) {
					if (eachBlock[i].length() > 2) {
						flag = false;
					}
				}
				// Deleting the trailing space of "12 / " leaves "12 /". That text has no " / "
				// separator, so it reads as one four-character part. This exception lets a delete
				// at length 4 reach the trimming rule below.
				if (ccExp.getText().toString().length() == 4 && keyDelExp == 1)
					flag = true;

				if (flag) {

					ccExp.setOnKeyListener(new View.OnKeyListener() {

						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {

							if (keyCode == KeyEvent.KEYCODE_DEL)
								keyDelExp = 1;

							return false;
						}
					});
					if (keyDelExp == 0) {

						// Typing the second month digit (length 2) appends the separator, so "12"
						// becomes "12 / ". The part count check skips text that already has one.
						if (((ccExp.getText().length() + 1) == 3)) {

							if (ccExp.getText().toString().split(" / ").length <= 1) {

								ccExp.setText(ccExp.getText() + " / ");
								ccExp.setSelection(ccExp.getText().length());
							}
						}
						previousCcExp = ccExp.getText().toString();
					} else {

						if (((ccExp.getText().length() + 1) == 3)) {
							if (ccExp.getText().toString().split(" / ").length <= 1) {
								ccExp.setText(ccExp.getText() + " / ");
								ccExp.setSelection(ccExp.getText().length());
							}
						} else if (((ccExp.getText().length() + 1) == 5)) {
							if (ccExp.getText().toString().split(" / ").length <= 1) {
								keyDelExp = 0;
								ccExp.setText(ccExp.getText().subSequence(0, ccExp.getText().toString().length() - 3));
								ccExp.setSelection(ccExp.getText().length());
							}
						}
						previousCcExp = ccExp.getText().toString();
						keyDelExp = 0;
					}
				} else {
					// Same revert as the card number field: previous text, cursor at end, delete
					// flag cleared.
					ccExp.setText(previousCcExp);
					ccExp.setSelection(ccExp.getText().toString().length());
					if (keyDelExp == 1) {
						keyDelExp = 0;
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    menu.clear();

	    inflater.inflate(R.menu.save, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {

			JSONObject data = new BindingHelper().getJSON(rootView);

			String err = null;
			if(data.optString("first_name").equals("")) {
				err = "first name";
			}
			else if(data.optString("last_name").equals("")) {
				err = "last name";
			}
			else if(data.optString("country").equals("")) {
				err = "country";
			}
			else if(data.optString("phone").equals("")) {
				err = "cell phone number";
			}
			else if(data.optString("email").equals("")) {
				err = "email address";
			}
			else if(data.optString("confirm_email").equals("") || !data.optString("confirm_email").equals(data.optString("email"))) {
				err = "confirm email address";
			}

			if (err != null) {
				new AlertDialog.Builder(getActivity())
						.setTitle("Account Settings")
						.setMessage("Please enter " + err + (" !"))
						.setPositiveButton("OK", null)
						.show();

				return true;
			}

			// send user data
			String params = BindingHelper.buildParams(data);

			DataLoaderTask loader = new DataLoaderTask(getActivity(), this);
			loader.setPost();
			loader.execute("save_settings" + params);
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void fetchedData(JSONObject obj) {

		// Only a reply holding a "user_data" object counts as saved. Any other reply is printed to
		// standard error and the screen stays open.
		if(obj.optJSONObject("user_data") != null) {

			// Uses the Context saved in onCreateView, since the fragment may be detached when the
			// reply arrives; a detached fragment has no screen left to pop.
			SharedPreferences settings = context.getSharedPreferences("Default", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The id comes from the reply's user_data and replaces any value stored under "id".
			// commit writes it before the back stack is popped.
			editor.putString("id", obj.optJSONObject("user_data").optString("id"));
			editor.commit();
			if (getFragmentManager() != null)
				getFragmentManager().popBackStack();

		} else {
			System.err.println("Error saving data " + obj);
		}
	}
}
