/*
 * Builds a limousine booking form that fills one JSON reservation object from the user's picks and
 * then posts it as a save request. Each picker button first loads its list through a
 * DataLoaderTask, then opens a dialog fragment that is handed the same reservation object and this
 * fragment. refreshData redraws the form from that object. The reservation type changes the
 * header, the hints, which rows show and the order of the pickup and dropoff rows. Done checks the
 * booking lead time and the required keys, asks for confirmation, then createReservation adds the
 * checkbox and text values and sends the request; the reply pops this screen off the back stack.
 */
package com.evrevia.limodemand;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single listener for its own clicks, checkbox changes, touches, the date and time
 * pickers, the reply to the save request, and the refresh calls that come through IRefreshable.
 */
public class EditReservationFragment extends Fragment 
  implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, IRefreshable, 
  View.OnTouchListener, IJSONReceiver   {
  /**
   * View references are filled in onCreateView; none of the handlers below can run before that.
   */
  EditText datetime;
  Button doneButton;
  TextView headerTitle;
  EditText vehicle;
  EditText passenger;
  TextView paxno;
  View panel_paxno;
  View panel_phone;
  View panel_email;
  TextView passenger_phone;
  TextView passenger_email;
  TextView from;
  View panel_from_airport;
  EditText airline_from;
  EditText flight;
  TextView to;
  View panel_to_airport;
  EditText airline_to;
  EditText airport_departure;
  EditText stops_count_edit;
  TextView stops_count_label;
  TextView stops_count;
  CheckBox meet_and_greet;
  TextView meet_and_greet_label;
  EditText meet_and_greet_details;
  View panel_meet_and_greet_details;
  CheckBox baby_seat;
  TextView baby_seat_label;
  EditText baby_seat_details;
  View panel_baby_seat_details;
  CheckBox additional_request;
  TextView additional_request_label;
  EditText additional_request_details;
  View panel_additional_request_details;
  /**
   * Gray placeholder texts that refreshData puts back when the reservation has no location for
   * that side; onCreateView changes the airport side to an airport prompt.
   */
  String toHint = "Select address";
  String fromHint = "Select address";
  /**
   * Set only by refreshData from the passenger_phone flag; when false, createReservation copies
   * the typed phone and email into the reservation.
   */
  boolean isMainPax = true;
  /**
   * Containers whose label and value children are swapped between each other for the from-airport
   * type.
   */
  ViewGroup panel_from;
  ViewGroup panel_to;
  TextView label_from;
  TextView label_to;
  
  /**
   * The one shared booking record; picker dialogs receive this same reference, and refreshData
   * reads the form state only from it.
   */
  JSONObject reservation;
  /**
   * One of the type strings tested in onCreateView; it must be non-null before onCreateView runs,
   * because that method calls equals on it.
   */
  String type;
  
  /**
   * Used by the system to rebuild the screen; onCreate then seeds a new reservation with the type
   * from the arguments.
   */
  public EditReservationFragment()
  {
  }
  
  /**
   * The title and the type go into the arguments bundle; the seeded reservation lives only in
   * its field.
   */
  public EditReservationFragment(String type, String title)
  {
    // Keeps the type in the arguments so a system-recreated instance, built with the empty
    // constructor, can read it back in onCreate.
    setArguments(new Bundle());
    getArguments().putString("title", title);
    getArguments().putString("type", type);
    try {
      reservation = new JSONObject();
      // If put fails here, type stays null and onCreate takes it from the arguments.
      reservation.put("type", type);
      
      this.type = type;
    } catch (JSONException e) {
      e.printStackTrace();
    } 
  }
  
  /**
   * type is null only when the no-argument constructor was used; the reservation is then rebuilt
   * holding just the type, so picks made before recreation are not restored.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (type == null)
    {
      try {
        type = getArguments().getString("type");
        reservation = new JSONObject();
        reservation.put("type", type);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Inflates the form, wires every interactive view to this fragment, grays the hints, adapts the
   * layout to the type and finally starts loading the default passenger.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.edit_reservation_fragment, container, false);
    FontHelper.setupFonts(getActivity(), v);
    
    datetime = ((EditText)v.findViewById(R.id.datetime));
    datetime.setOnClickListener(this);
    datetime.setHintTextColor(getResources().getColor(R.color.gray));
    // The chosen moment starts as the current time on every view build; until a date and time are
    // picked, Done sees a difference of about zero hours.
    selected_datetime = Calendar.getInstance();
    
    doneButton = ((Button)v.findViewById(R.id.doneButton));
    doneButton.setOnClickListener(this);
    
    headerTitle = ((TextView)v.findViewById(R.id.headerTitle));
    
    vehicle = (EditText)v.findViewById(R.id.vehicle);
    vehicle.setOnClickListener(this);
    vehicle.setHintTextColor(getResources().getColor(R.color.gray));
    
    passenger = (EditText)v.findViewById(R.id.passenger);
    passenger.setOnClickListener(this);
    passenger.setHintTextColor(getResources().getColor(R.color.gray));
    
    paxno = ((TextView)v.findViewById(R.id.paxno));
    // Uses a touch listener rather than a click listener so that onTouch can tell which end of the
    // counter was pressed.
    paxno.setOnTouchListener(this);
    
    panel_paxno = v.findViewById(R.id.panel_paxno);
    
    panel_phone = v.findViewById(R.id.panel_phone);
    panel_email = v.findViewById(R.id.panel_email);
    passenger_phone = (TextView)v.findViewById(R.id.phone);
    passenger_email = (TextView)v.findViewById(R.id.email);
    
    from = (TextView)v.findViewById(R.id.from);
    from.setOnClickListener(this);
    from.setHintTextColor(getResources().getColor(R.color.gray));
    panel_from_airport = v.findViewById(R.id.panel_from_airport);
    airline_from = (EditText)v.findViewById(R.id.airline_from);
    airline_from.setHintTextColor(getResources().getColor(R.color.gray));
    airline_from.setOnClickListener(this);
    
    flight = (EditText)v.findViewById(R.id.flight);
    flight.setHintTextColor(getResources().getColor(R.color.gray));
    
    to = (TextView)v.findViewById(R.id.to);
    to.setOnClickListener(this);
    to.setHintTextColor(getResources().getColor(R.color.gray));
    panel_to_airport = v.findViewById(R.id.panel_to_airport);
    airline_to = (EditText)v.findViewById(R.id.airline_to);
    airline_to.setHintTextColor(getResources().getColor(R.color.gray));
    airline_to.setOnClickListener(this);
    airport_departure = (EditText)v.findViewById(R.id.airport_departure);
    airport_departure.setHintTextColor(getResources().getColor(R.color.gray));
    airport_departure.setOnClickListener(this);
    
    stops_count_edit = (EditText)v.findViewById(R.id.stops_count_edit);
    stops_count_edit.setHintTextColor(getResources().getColor(R.color.gray));
    stops_count_edit.setOnClickListener(this);
    stops_count_label = ((TextView)v.findViewById(R.id.stops_count_label));
    stops_count = (TextView)v.findViewById(R.id.stops_count);
    stops_count_label.setOnClickListener(this);
    
    meet_and_greet_label = (TextView)v.findViewById(R.id.meet_and_greet_label);
    meet_and_greet_label.setOnClickListener(this);
    meet_and_greet = (CheckBox)v.findViewById(R.id.meet_and_greet);
    meet_and_greet.setOnCheckedChangeListener(this);
    panel_meet_and_greet_details = v.findViewById(R.id.panel_meet_and_greet_details);
    meet_and_greet_details = (EditText)v.findViewById(R.id.meet_and_greet_details);
    meet_and_greet_details.setHintTextColor(getResources().getColor(R.color.gray));
    
    baby_seat_label = (TextView)v.findViewById(R.id.baby_seat_label);
    baby_seat_label.setOnClickListener(this);
    baby_seat = (CheckBox)v.findViewById(R.id.baby_seat);
    baby_seat.setOnCheckedChangeListener(this);
    panel_baby_seat_details = v.findViewById(R.id.panel_baby_seat_details);
    baby_seat_details = (EditText)v.findViewById(R.id.baby_seat_details);
    baby_seat_details.setHintTextColor(getResources().getColor(R.color.gray));
    
    additional_request_label = (TextView)v.findViewById(R.id.additional_request_label);
    additional_request_label.setOnClickListener(this);
    additional_request = (CheckBox)v.findViewById(R.id.additional_request);
    additional_request.setOnCheckedChangeListener(this);
    panel_additional_request_details = v.findViewById(R.id.panel_additional_request_details);
    additional_request_details = (EditText)v.findViewById(R.id.additional_request_details);
    additional_request_details.setHintTextColor(getResources().getColor(R.color.gray));
    
    panel_from = (ViewGroup)v.findViewById(R.id.panel_from);
    panel_to = (ViewGroup)v.findViewById(R.id.panel_to);
    label_from = (TextView)v.findViewById(R.id.label_from);
    label_to = (TextView)v.findViewById(R.id.label_to);
    
    // The type strings are distinct, so at most one of these branches applies; an unknown type
    // keeps the address hints and the layout's own header.
    if (type.equals("toairp"))
    {
      toHint = "Select airport";
      to.setText(toHint);
      
      headerTitle.setText("TO AIRPORT");
    }
    else
      if (type.equals("fromairp"))
      {
        fromHint = "Select airport";
        from.setText(fromHint);
      
        headerTitle.setText("FROM AIRPORT");
        
        // The meet-and-greet option is made visible only for the from-airport type.
        v.findViewById(R.id.panel_meet_and_greet).setVisibility(View.VISIBLE);
        
        // swap the pickup and dropoff rows so the airport is shown first
        panel_to.removeView(label_to);
        panel_to.removeView(to);
        panel_from.removeView(label_from);
        panel_from.removeView(from);
        
        // After the removals, the dropoff label and value go into the first container and the
        // pickup ones into the second; the views keep their ids, so onClick still treats R.id.from
        // as the pickup side.
        panel_from.addView(label_to);
        panel_from.addView(to);
        panel_to.addView(label_from);
        panel_to.addView(from);
      }
      else
        if (type.equals("points"))
        {
          headerTitle.setText("POINT TO POINT");
        }
        
    if (type.equals("hourly"))
    {
      headerTitle.setText("HOURLY");
      // Hourly bookings hide the dropoff row; the Done check also skips the dropoff requirement
      // for this type.
      v.findViewById(R.id.panel_to).setVisibility(View.GONE);
    }
    
    // Runs on every view creation, so a passenger picked earlier is replaced by the first entry of
    // the fetched list.
    selectFirstPassenger();
    
    return v;
  }

  /**
   * Fetches the passenger list and, when it has entries, stores entry 0's name as passenger_name
   * and its id as mainpax, then redraws. An empty list leaves the reservation as it is.
   */
  private void selectFirstPassenger() {
    DataLoaderTask loader = new DataLoaderTask(getActivity(), new IJSONReceiver()
    {

      @Override
      public void fetchedData(JSONObject data)
      {
        JSONArray pax_list = data.optJSONArray("pax_list");
        if (pax_list.length()>0)
        {
          try
          {
            reservation.put("passenger_name", pax_list.optJSONObject(0).optString("name"));
            reservation.put("mainpax", pax_list.optJSONObject(0).optString("id"));
            // The form may have been rebuilt while this reply was on its way.
            if (isAdded())
              refreshData();
          }
          catch (JSONException e)
          {
            e.printStackTrace();
          }
        }
      }
      
    });
    loader.execute("get-pax-list");
  }

  /**
   * Each of the three checkboxes shows or hides its own details panel; on opening, focus moves to
   * the details field so the user can type at once.
   */
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    if (buttonView.getId() == R.id.meet_and_greet)
    {
      panel_meet_and_greet_details.setVisibility(isChecked ? View.VISIBLE : View.GONE);
      // The visibility was just set from isChecked, so this test is true exactly when the box was
      // checked.
      if (panel_meet_and_greet_details.getVisibility() == View.VISIBLE)
        meet_and_greet_details.requestFocus();
    }
    
    if (buttonView.getId() == R.id.baby_seat)
    {
      panel_baby_seat_details.setVisibility(isChecked ? View.VISIBLE : View.GONE);
      if (panel_baby_seat_details.getVisibility() == View.VISIBLE)
        baby_seat_details.requestFocus();
    }
    
    if (buttonView.getId() == R.id.additional_request)
    {
      panel_additional_request_details.setVisibility(isChecked ? View.VISIBLE : View.GONE);
      if (panel_additional_request_details.getVisibility() == View.VISIBLE)
        additional_request_details.requestFocus();
    }
  }
  
  
  /**
   * Dispatches on the clicked view's id through independent if blocks; a given id matches at most
   * one of them.
   */
  public void onClick(View v)
  {
    if (v.getId() == R.id.datetime)
    {
      // The flag is consumed by onDateSet, which then chains to the time picker.
      select_date = true;
      DatePickerFragment newFragment = new DatePickerFragment();
      newFragment.listener = this;
      newFragment.show(getFragmentManager(), "datePicker");
    }
    
    if (v.getId() == R.id.doneButton)
    {
      String err = null;
      
      try
      {
        // The lead time comes from the app data as a string; if it fails to parse, or anything
        // else throws, the catch below lets the field checks proceed without a lead-time check.
        int booking_time_frame = Integer.parseInt(MainActivity.app_data.optString("booking_time_frame"));
        long diff = selected_datetime.getTimeInMillis() - System.currentTimeMillis();
        // toHours truncates: with a frame of 24, a pick 23 hours 59 minutes ahead gives 23 and is
        // refused.
        long diffInHours = TimeUnit.MILLISECONDS.toHours(diff);
        
        if (diffInHours < booking_time_frame)
        {
          new AlertDialog.Builder(getActivity()).setTitle("Reservation")
          .setMessage("Minimum booking time frame is " + booking_time_frame + " hour" + (booking_time_frame == 1 ? "" : "s") + "!")
          .setPositiveButton("OK",  null).show();
          return;
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      
      // Checks run in a fixed order and only the first missing item is reported. data is the date
      // key set in onTimeSet. An address is a JSON object, and optString returns its text form, so
      // a present address counts as filled. Either an address or an airport name satisfies pickup
      // or dropoff.
      if (reservation.optString("data").equals(""))
        err = "date & time";
      else if (reservation.optString("vehicle_type").equals(""))
        err = "vehicle";
      else if (reservation.optString("passenger_name").equals(""))
          err = "passenger";
      else if (reservation.optString("from_address").equals("") && reservation.optString("from_airport_name").equals(""))
        err = "pickup location";
      else if (reservation.optString("to_address").equals("") && reservation.optString("to_airport_name").equals("") && !type.equals("hourly"))
        err = "dropoff location";
      
      if (err != null)
      {
        new AlertDialog.Builder(getActivity()).setTitle("Reservation").setMessage("Please select " + err + ".").setPositiveButton("OK", null).show();
      }
      else
      {
        // The reservation is sent only from the confirm button; cancel just closes the dialog.
        final Dialog confirmDlg = new Dialog(getActivity(), R.style.TransparentProgressDialog);
        confirmDlg.setContentView(R.layout.confirm_dlg);
        confirmDlg.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener()
        {
          
          @Override
          public void onClick(View v)
          {
            confirmDlg.dismiss();
          }
        });
        confirmDlg.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener()
        {
          
          @Override
          public void onClick(View v)
          {
            confirmDlg.dismiss();
            
            createReservation();
          }
        });
        confirmDlg.show();
      }
    }
    
    // Each picker follows the same pattern of load first, then show. The fragment manager check
    // skips the dialog when the reply arrives after this fragment has been detached.
    if (v.getId() == R.id.vehicle)
    {
      DataLoaderTask loader = new DataLoaderTask(getActivity(), new IJSONReceiver()
        {

          @Override
          public void fetchedData(JSONObject data)
          {
            SelectVehicleFragment newFragment = new SelectVehicleFragment(data, reservation, EditReservationFragment.this);
            if (getFragmentManager() != null)
              newFragment.show(getFragmentManager(), "vehicle");
          }
          
        });
      loader.execute("get-fleet");
    }
    
    if (v.getId() == R.id.passenger)
    {
      DataLoaderTask loader = new DataLoaderTask(getActivity(), new IJSONReceiver()
        {

          @Override
          public void fetchedData(JSONObject data)
          {
            SelectPassengerFragment newFragment = new SelectPassengerFragment(data, reservation, EditReservationFragment.this);
            if (getFragmentManager() != null)
              newFragment.show(getFragmentManager(), "passenger");
          }
          
        });
      loader.execute("get-pax-list");
    }
    
    if (v.getId() == R.id.from || v.getId() == R.id.to)
    {
      // Tells the picker which side of the trip the choice belongs to.
      final String s = v.getId() == R.id.from ? "from" : "to";
            // Airport choices are looked up near the opposite side's address: a to-airport booking
            // uses the pickup address's latitude and longitude, and a from-airport booking uses
            // the dropoff's. That address must be picked first.
            if (type.equals("toairp") && s.equals("to"))
            {
              if (reservation.optJSONObject("from_address") != null && !reservation.optJSONObject("from_address").optString("latitude").equals(""))
              {
                String latitude = reservation.optJSONObject("from_address").optString("latitude");
                String longitude = reservation.optJSONObject("from_address").optString("longitude");
                DataLoaderTask loader = new DataLoaderTask(getActivity(), new IJSONReceiver()
                {
        
                  @Override
                  public void fetchedData(JSONObject data)
                  {
                    SelectAirportFragment newFragment = new SelectAirportFragment(data, reservation, EditReservationFragment.this, s);
                    if (getFragmentManager() != null)
                      newFragment.show(getFragmentManager(), "select_airport");
                  }
                  
                });
                // The coordinate strings are appended as they are, so latitude 12.5 and longitude
                // 3.25 give get_airports&latitude=12.5&longitude=3.25.
                loader.execute("get_airports" + "&latitude=" + latitude + "&longitude=" + longitude);
              }
              else
              {
                new AlertDialog.Builder(getActivity()).setTitle("To Airport").setMessage("Please select address first !").setPositiveButton("OK", null).show();
              }
            }
            else
            if (type.equals("fromairp") && s.equals("from"))
            {
              if (reservation.optJSONObject("to_address") != null && !reservation.optJSONObject("to_address").optString("latitude").equals(""))
              {
                String latitude = reservation.optJSONObject("to_address").optString("latitude");
                String longitude = reservation.optJSONObject("to_address").optString("longitude");
                DataLoaderTask loader = new DataLoaderTask(getActivity(), new IJSONReceiver()
                {
        
                  @Override
                  public void fetchedData(JSONObject data)
                  {
                    SelectAirportFragment newFragment = new SelectAirportFragment(data, reservation, EditReservationFragment.this, s);
                    if (getFragmentManager() != null)
                      newFragment.show(getFragmentManager(), "select_airport");
                  }
                  
                });
                loader.execute("get_airports" + "&latitude=" + latitude + "&longitude=" + longitude);
              }
              else
              {
                new AlertDialog.Builder(getActivity()).setTitle("From Airport").setMessage("Please select address first !").setPositiveButton("OK", null).show();
              }
            }
            else
            {
              // Covers every other case: point-to-point, hourly, and the address side of the two
              // airport types.
              DataLoaderTask loader = new DataLoaderTask(getActivity(), new IJSONReceiver()
              {
      
                @Override
                public void fetchedData(JSONObject data)
                {
                  SelectAddressFragment newFragment = new SelectAddressFragment(data, reservation, EditReservationFragment.this, s);
                  if (getFragmentManager() != null)
                    newFragment.show(getFragmentManager(), "select_address");
                }
                
              });
              loader.execute("get-addresses");
            }
    }
    
    // Both airline fields open the same picker; refreshData shows the single airline key in
    // whichever airport panel is visible.
    if (v.getId() == R.id.airline_from || v.getId() == R.id.airline_to)
    {
      DataLoaderTask loader = new DataLoaderTask(getActivity(), new IJSONReceiver()
        {

          @Override
          public void fetchedData(JSONObject data)
          {
            SelectAirlineFragment newFragment = new SelectAirlineFragment(data, reservation, EditReservationFragment.this);
            if (getFragmentManager() != null)
              newFragment.show(getFragmentManager(), "select_airline");
          }
          
        });
      loader.execute("get_airlines");
    }
    
    // Uses its own listener, so the select_time flag and onTimeSet are not involved. Only the
    // clock time is kept, formatted hh:mm aa in US English.
    if (v.getId() == R.id.airport_departure)
    {
      TimePickerFragment newFragment = new TimePickerFragment();
      newFragment.listener = new TimePickerDialog.OnTimeSetListener()
      {
        
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
          Calendar c = Calendar.getInstance();
          c.set(Calendar.HOUR_OF_DAY, hourOfDay);
          c.set(Calendar.MINUTE, minute);
          String formatted_time = new SimpleDateFormat("hh:mm aa", Locale.US).format(c.getTime());
          
          try
          {
            reservation.put("airport_departure", formatted_time);
          }
          catch (JSONException e)
          {
            e.printStackTrace();
          }
          refreshData();
        }
      };
      newFragment.show(getFragmentManager(), "timePicker");
    }
    
    // Waits for the address list to load, but the stops dialog is built only from the reservation
    // and this fragment.
    if (v.getId() == R.id.stops_count_edit || v.getId() == R.id.stops_count_label)
    {
      DataLoaderTask loader = new DataLoaderTask(getActivity(), new IJSONReceiver()
      {

        @Override
        public void fetchedData(JSONObject data)
        {
          SelectStopsFragment newFragment = new SelectStopsFragment(reservation, EditReservationFragment.this);
          if (getFragmentManager() != null)
            newFragment.show(getFragmentManager(), "edit_stops");
        }
        
      });
      loader.execute("get-addresses");
    }
    
    // Tapping a label flips its checkbox, which in turn fires onCheckedChanged to show or hide the
    // details panel.
    if (v.getId() == R.id.meet_and_greet_label)
    {
      meet_and_greet.setChecked(!meet_and_greet.isChecked());
    }
    
    if (v.getId() == R.id.additional_request_label)
    {
      additional_request.setChecked(!additional_request.isChecked());
    }
    
    if (v.getId() == R.id.baby_seat_label)
    {
      baby_seat.setChecked(!baby_seat.isChecked());
    }
  }

  /**
   * Redraws the form purely from the reservation. It is called after the default passenger loads
   * and after a departure time is set, and it is reachable through IRefreshable by the pickers
   * that receive this fragment.
   */
  public void refreshData()
  {
    vehicle.setText(reservation.optString("vehicle_type"));
    
    passenger.setText(reservation.optString("passenger_name"));
    // optString returns an empty string rather than null for a missing key, so the length test
    // alone decides whether the counter shows.
    if (reservation.optString("passenger_name")!=null && (reservation.optString("passenger_name").length()>0))
      panel_paxno.setVisibility(View.VISIBLE);
    else
      panel_paxno.setVisibility(View.GONE);
    
    // Only yes or no change the contact panels and isMainPax; any other value leaves them as they
    // were. After createReservation stores a phone number under this key, neither branch matches.
    if (reservation.optString("passenger_phone").equalsIgnoreCase("yes"))
    {
      panel_phone.setVisibility(View.VISIBLE);
      panel_email.setVisibility(View.VISIBLE);
      isMainPax = false;
    }
    else if (reservation.optString("passenger_phone").equalsIgnoreCase("no"))
    {
      panel_phone.setVisibility(View.GONE);
      panel_email.setVisibility(View.GONE);
      isMainPax = true;
    }
    
    // An address object takes precedence over an airport name. The airport panel is shown in the
    // airport branch and is not hidden again here.
    if (reservation.optJSONObject("from_address") != null)
    {
      from.setTextColor(Color.BLACK);
      from.setText(reservation.optJSONObject("from_address").optString("name"));
    }
    else if (reservation.optString("from_airport_name").length() > 0)
    {
      from.setTextColor(Color.BLACK);
      from.setText(reservation.optString("from_airport_name"));
      panel_from_airport.setVisibility(View.VISIBLE);
      airline_from.setText(reservation.optString("airline"));
    }
    else
    {
      from.setTextColor(getResources().getColor(R.color.gray));
      from.setText(fromHint);
    }
    
    if (reservation.optJSONObject("to_address") != null)
    {
      to.setTextColor(Color.BLACK);
      to.setText(reservation.optJSONObject("to_address").optString("name"));
    }
    else if (reservation.optString("to_airport_name").length() > 0)
    {
      to.setTextColor(Color.BLACK);
      to.setText(reservation.optString("to_airport_name"));
      panel_to_airport.setVisibility(View.VISIBLE);
      airline_to.setText(reservation.optString("airline"));
      airport_departure.setText(reservation.optString("airport_departure"));
    }
    else
    {
      to.setTextColor(getResources().getColor(R.color.gray));
      to.setText(toHint);
    }
    
    // With no stops, the empty entry field shows; otherwise a count replaces it, with the singular
    // for one stop (3 stops shows "3 stops").
    JSONArray stops = reservation.optJSONArray("stops");
    if (stops == null || stops.length() == 0)
    {
      stops_count_edit.setVisibility(View.VISIBLE);
      stops_count.setVisibility(View.GONE);
      stops_count_label.setVisibility(View.GONE);
    }
    else
    {
      stops_count_edit.setVisibility(View.GONE);
      stops_count.setVisibility(View.VISIBLE);
      stops_count_label.setVisibility(View.VISIBLE);
      if (stops.length() == 1)
        stops_count.setText("1 stop");
      else
        stops_count.setText(stops.length() + " stops");
    }
  }


  /**
   * These flags chain the shared picker callbacks into date first, then time; a callback that
   * arrives without its flag set is ignored.
   */
  boolean select_date;
  boolean select_time;
  Calendar selected_datetime;
  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
  {
    if (select_date)
    {
      select_date = false;
      // Calendar months are zero-based, as the picker reports them; hour and minute keep their
      // earlier values until onTimeSet.
      selected_datetime.set(year, monthOfYear, dayOfMonth);
      
      // after the date, ask for the time
      select_time = true;
      TimePickerFragment newFragment = new TimePickerFragment();
      newFragment.listener = this;
      newFragment.show(getFragmentManager(), "timePicker");
    }
  }


  public void onTimeSet(TimePicker view, int hourOfDay, int minute)
  {
    if (select_time)
    {
      select_time = false;

      selected_datetime.set(Calendar.HOUR_OF_DAY, hourOfDay);
      selected_datetime.set(Calendar.MINUTE, minute);
      
      Date date = selected_datetime.getTime();
      // The on-screen text uses the device locale, while the stored data and time keys use US
      // English formats, so the request always carries English month abbreviations.
      datetime.setText(new SimpleDateFormat("MMM dd, yyyy").format(date) + " at " + new SimpleDateFormat("hh:mm aa").format(date));
      
      try
      {
        reservation.put("data", new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(date));
        reservation.put("time", new SimpleDateFormat("hh:mm aa", Locale.US).format(date));
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Starts the parameter string with fixed mid and version entries, then folds the widget values
   * into the reservation, lets BindingHelper turn it into parameters, and posts save_reservation.
   * The reply goes to fetchedData.
   */
  private void createReservation()
  {
    String params = new String();
    params += "&mid=mid";
    params += "&version=v1.0";
    
    try
    {
      // The stored count is the displayed number plus one; for example, a counter showing 2 sends
      // paxno 3.
      int pax_no = Integer.parseInt(paxno.getText().toString());
      pax_no++;
      
      reservation.put("paxno", ""+pax_no);
      
      // Each option flag is stored as 1 or 0; the details text is added only when the box is
      // checked.
      if (meet_and_greet.isChecked())
      {
        reservation.put("meet_and_greet", 1);
        reservation.put("meet_and_greet_details", meet_and_greet_details.getText().toString());
      }
      else
        reservation.put("meet_and_greet", 0);
      
      // Replaces the yes or no flag under passenger_phone with the typed number.
      if (!isMainPax)
      {
        reservation.put("passenger_phone", passenger_phone.getText().toString());
        reservation.put("passenger_email", passenger_email.getText().toString());
      }
      
      if (baby_seat.isChecked())
      {
        reservation.put("baby_seat", 1);
        reservation.put("baby_seat_details", baby_seat_details.getText().toString());
      }
      else
        reservation.put("baby_seat", 0);
      
      if (additional_request.isChecked())
      {
        reservation.put("additional_request", 1);
        reservation.put("additional_request_details", additional_request_details.getText().toString());
      }
      else
        reservation.put("additional_request", 0);
      // The flight number is sent only when something was typed.
      if (flight.getText().length()>0)
        reservation.put("flight", flight.getText().toString());
    
      params += BindingHelper.buildParams(reservation);
      System.out.println(params);
      
      DataLoaderTask loader = new DataLoaderTask(getActivity(), this);
      loader.setPost();
      loader.execute("save_reservation" + params);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Receives the save reply and leaves the form whatever the reply holds; the null check avoids
   * popping after the fragment has been detached.
   */
  public void fetchedData(JSONObject obj)
  {
    if (getFragmentManager() != null)
      getFragmentManager().popBackStack();
  }


  /**
   * Reads the touch point as a fraction of the view's width. The left quarter decrements and the
   * right quarter increments, within 0 to 30, and the middle does nothing. With a width of 400, x
   * = 50 gives 0.125, which decrements.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    if (v.getId() == R.id.paxno)
    {
      int n = Integer.parseInt(paxno.getText().toString());
      
      float delta = event.getX() / v.getWidth();
      
      if (delta < 0.25) // minus
      {
        if (n > 0)
          paxno.setText(""+(n-1));
      }
      else
      if (delta > 0.75)
      {
        if (n < 30)
          paxno.setText(""+(n+1));
      }
    }
    // Returning false does not consume the event, so the view's other handling still runs.
    return false;
  }
  
  
}
