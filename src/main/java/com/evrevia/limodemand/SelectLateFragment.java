/*
 * Lets the user choose how late they will be for a reservation and sends the report.
 * buildLateTimes turns the checkedValues flags into five fixed rows in late_times. A tap keeps a
 * single flag set, rebuilds the rows and swaps in a new adapter so the check mark moves. Done
 * sends command with the reservation id through DataLoaderTask, writes the reply's status_field
 * text into the opener's status line, then dismisses. The request values are also kept in the
 * arguments, so a rebuilt instance reads them back in onCreateView.
 */
package com.evrevia.limodemand;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectLateFragment extends DialogFragment implements AdapterView.OnItemClickListener {
	ListView mList;
	JSONArray late_times;
	 /**
	  * textStatus belongs to the opening screen, not to this dialog's layout. It is set by the
	  * constructor or, after a rebuild, taken from the target.
	  */
	 TextView textStatus;
	 String command,statusField,reservationId;
	 /**
	  * One flag per row in buildLateTimes order: 15, 30, 45, 60 min and Standby.
	  */
	 boolean[] checkedValues=new boolean[5];
	/**
	 * Used by the system to rebuild the dialog; onCreateView then reads its data back.
	 */
	public SelectLateFragment() {
		// Rows are built at construction so that late_times exists before onCreateView binds it.
		// The flags array is already allocated here by its field initializer, so a rebuilt
		// instance starts with every flag false.
		buildLateTimes();
	}
	public SelectLateFragment(String reservation_id, TextView text_status,String command,String status_field) {
		reservationId=reservation_id;
		textStatus=text_status;
		this.command=command;
		statusField=status_field;
		// The arguments copy the three strings for a rebuilt instance. A TextView cannot be stored
		// there, so it is found again through the target.
		setArguments(new Bundle());
		getArguments().putString("reservation_id", reservation_id);
		getArguments().putString("command", command);
		getArguments().putString("status_field", status_field);
		buildLateTimes();
	}
	
	/**
	 * Rebuilds all five rows from checkedValues; "checked" is stored as the text "true" or "false"
	 * for the view binder.
	 */
	public void buildLateTimes(){
		try{
		// A fresh array is made on each call, so an adapter built on the old array keeps showing
		// the old rows until it is replaced.
		late_times=new JSONArray();
			JSONObject o1=new JSONObject();
			o1.put("late_time", "Wait for about 15 min");
			if(checkedValues[0]){
				o1.put("checked", "true");
			}else{o1.put("checked", "false");}
			late_times.put(o1);
			JSONObject 	o2=new JSONObject();
			o2.put("late_time", "Wait for about 30 min");
			if(checkedValues[1]){
				o2.put("checked", "true");
			}else{o2.put("checked", "false");}
			late_times.put(o2);
			JSONObject 	o3=new JSONObject();
			o3.put("late_time", "Wait for about 45 min");
			if(checkedValues[2]){
				o3.put("checked", "true");
			}else{o3.put("checked", "false");}
			late_times.put(o3);
			JSONObject 	o4=new JSONObject();
			o4.put("late_time", "Wait for about 60 min");
			if(checkedValues[3]){
				o4.put("checked", "true");
			}else{o4.put("checked", "false");}
			late_times.put(o4);
			JSONObject 	o5=new JSONObject();
			o5.put("late_time", "Standby");
			if(checkedValues[4]){
				o5.put("checked", "true");
			}else{o5.put("checked", "false");}
			late_times.put(o5);
		} catch ( Exception e) {
            e.printStackTrace();
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// textStatus is null only on the no-argument path, so a null here marks an instance the
		// system rebuilt.
		if (textStatus == null) {
			// Rebuilt by the system: the request comes back from the arguments, and the status
			// line is the one of the screen that opened this dialog, its target.
			reservationId = getArguments().getString("reservation_id");
			command = getArguments().getString("command");
			statusField = getArguments().getString("status_field");
			// This cast needs the opener to be a ReservationStatusFragment, which is the fragment
			// that set itself as target.
			textStatus = ((ReservationStatusFragment) getTargetFragment()).text_status;
		}
		View view = inflater.inflate(R.layout.late_confirm_fragment, container);
		FontHelper.setupFonts(getActivity(), view);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);		
		mList = (ListView)view.findViewById(android.R.id.list);
		Button doneButton = (Button) view.findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With command C and reservation id "A1", the request is "C&reservation_id=A1"; it
				// holds only these two values.
				final String params = "&reservation_id=" + reservationId;
				DataLoaderTask loader = new DataLoaderTask(getActivity(), new IJSONReceiver() {

					@Override
					public void fetchedData(JSONObject obj) {
						String msg = obj.optString(statusField);
						textStatus.setText(msg);
						// Dismisses only after the server answers, so the dialog stays open until
						// then, unless the dialog was rebuilt meanwhile.
						if (getFragmentManager() != null)
							dismiss();
					}
				});
				loader.execute(command + params);
			}
		});
        String[] from = new String[]{"late_time", "checked"};
        int[] to = new int[]{R.id.late_time, R.id.check};
        
		JSONArrayAdapter adapter  = new JSONArrayAdapter(getActivity(), late_times, R.layout.late_list_item, from, to);		
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() { 
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				// Handles only the check image: it is shown when the row's checked text is "true"
				// and hidden otherwise. Returning true skips SimpleAdapter's own binding for that
				// view, and returning false lets the late_time text bind normally.
				if(view.getId() == R.id.check) {
					if (textRepresentation.equalsIgnoreCase("true")) {
						view.setVisibility(View.VISIBLE);
					}
					else {
						view.setVisibility(View.GONE);
					}
					return true;
				}
				else {
					return false;
				}			
			}
		});
		mList.setAdapter(adapter);
		mList.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		checkedValues[0]=false;checkedValues[1]=false;checkedValues[2]=false;checkedValues[3]=false;checkedValues[4]=false;
		// position runs from 0 to 4 because the list has five rows. Clearing every flag first
		// keeps a single selection: tapping row 2 after row 0 leaves only checkedValues[2] true.
		checkedValues[position]=true;
		buildLateTimes();
		String[] from = new String[]{"late_time", "checked"};
        int[] to = new int[]{R.id.late_time, R.id.check};
        
		// A new adapter is set because buildLateTimes replaced late_times with a new array.
		JSONArrayAdapter adapter  = new JSONArrayAdapter(getActivity(), late_times, R.layout.late_list_item, from, to);		
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() { 
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if(view.getId() == R.id.check) {
					if (textRepresentation.equalsIgnoreCase("true")) {
						view.setVisibility(View.VISIBLE);
					}
					else {
						view.setVisibility(View.GONE);
					}
					return true;
				}
				else {
					return false;
				}			
			}
		});
		// The click listener set in onCreateView stays on the list, so only the adapter needs
		// replacing.
		mList.setAdapter(adapter);
	}
	
}
