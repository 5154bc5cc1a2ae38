/*
 * Hosts the app's four bottom tabs and the stack of detail screens pushed over them. onCreate
 * needs the static app_data to be filled already, because it reads the company name from it, and
 * later the call settings. navigateTo adds each detail screen to the fragment back stack under its
 * class's simple name, and getCurrentFragment uses that name to find the top screen. Each
 * back-stack change retitles the bar, refreshes the top fragment if it is IRefreshable, and slides
 * the tab strip in or out. Switching tabs clears the whole stack.
 */
package com.evrevia.limodemand;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

	private FragmentTabHost mTabHost;
	public static String app_data_name;
	/**
	 * Static handle to the most recently created activity, assigned first thing in onCreate.
	 */
	public static MainActivity instance;
	public static JSONObject app_data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;
		 // Failures in the custom action bar setup are printed and swallowed, so onCreate goes on
		 // to build the tabs.
		 try {
		        super.onCreate(savedInstanceState);
		        setContentView(R.layout.activity_main);
		        
		        getSupportActionBar().setDisplayShowHomeEnabled(false);
		        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		        getSupportActionBar().setCustomView(R.layout.action_bar);

		        Typeface actionBarFont = Typeface.createFromAsset(
		            getAssets(), "Lato-Regular.ttf");
		        // Apply the custom font to the action bar.
		        TextView action_bar_title = ((TextView)
		            getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title));
		        action_bar_title.setTypeface(actionBarFont);
		    } catch (RuntimeException ex) {
		        System.err.println(ex.getMessage());
		        ex.printStackTrace();
		    }
		if (getActionBar() != null)
			getActionBar().hide();
		setCustomTitle(app_data.optString("name"));
		

		Log.e("app name","" + app_data.optString("name"));
		mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        mTabHost.addTab(mTabHost.newTabSpec("reservation").setIndicator(createTabIndicator("Reservation", getResources().getDrawable(R.drawable.tab_calendar))),
                NewReservationFragment.class, null);

        mTabHost.addTab(mTabHost.newTabSpec("ready").setIndicator(createTabIndicator("Ready", getResources().getDrawable(R.drawable.tab_ready))),
                ReadyFragment.class, null);

        mTabHost.addTab(mTabHost.newTabSpec("late").setIndicator(createTabIndicator("Late", getResources().getDrawable(R.drawable.tab_late))),
                LateFragment.class, null);

        mTabHost.addTab(mTabHost.newTabSpec("more").setIndicator(createTabIndicator("More", getResources().getDrawable(R.drawable.tab_more))),
                MoreFragment.class, null);
        
        
        // Popping every pushed screen first means a tab switch lands on the tab's root fragment,
        // and the title then follows the new tab.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				updateTabTitle(tabId);	
			}
		});
        
		// Runs after each push or pop, keeping the title, the data, the menu and the tab strip in
		// step with the top screen.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				supportInvalidateOptionsMenu();
				updateCurrentTitle();
				refreshData();
				showHideTabs();
			}
		});
	}
	
	protected void showHideTabs() {
		final View tabs = findViewById(android.R.id.tabs);
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Tabs show only on root screens; with any screen pushed they slide down and become GONE
		// once the animation ends, so they stay visible while it runs.
		if(fragmentManager.getBackStackEntryCount() == 0) {
			tabs.setVisibility(View.VISIBLE);
			Animation slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
			tabs.startAnimation(slide_up);
		} else {
			Animation slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
			slide_down.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					tabs.setVisibility(View.GONE);
				}
			});
			tabs.startAnimation(slide_down);
		}
	}

	private void setCustomTitle(String title) {
		TextView titleView = ((TextView)getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title));
		titleView.setText(title);
	}

	private View createTabIndicator(String string, Drawable icon) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null, false);
		FontHelper.setupFonts(this, view);
		((TextView)view.findViewById(R.id.title)).setText(string);
		((ImageView)view.findViewById(R.id.icon)).setImageDrawable(icon);
		return view;
	}

	/**
	 * Tab ids other than these four leave the title unchanged.
	 */
	private void updateTabTitle(String tabId) {
		if(tabId.equals("reservation"))
			setCustomTitle(app_data.optString("name"));
		else if(tabId.equals("ready"))
			setCustomTitle("Ready For Pickup");
		else if(tabId.equals("late"))
			setCustomTitle("Late For Pickup");
		else if(tabId.equals("more"))
			setCustomTitle("More");	}

	/**
	 * The simple class name serves as both the back-stack entry name and the fragment tag, and
	 * getCurrentFragment depends on the two matching.
	 */
	public void navigateTo(Fragment current, Fragment target) {
		
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.addToBackStack(target.getClass().getSimpleName());
		trans.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
		trans.hide(current);
		trans.add(android.R.id.tabcontent, target, target.getClass().getSimpleName());
		trans.commit();
		// Runs the transaction at once, so the new fragment is already added when this method
		// returns.
		getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Returns the fragment of the newest back-stack entry, or null while a tab's root screen is
	 * showing.
	 */
	private Fragment getCurrentFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = null;
		
		if(fragmentManager.getBackStackEntryCount() != 0) {
			String fragmentTag = fragmentManager
					.getBackStackEntryAt(
							fragmentManager.getBackStackEntryCount() - 1)
					.getName();

			fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
		}
		return fragment;

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/**
	 * Pushed fragments must carry a "title" argument, as MyReservationsFragment and
	 * OurCompanyFragment set in their constructors; with nothing pushed, the current tab's title
	 * is used.
	 */
	public void updateCurrentTitle() {
		Fragment cf = getCurrentFragment();
		if(cf != null)
			setCustomTitle(cf.getArguments().getString("title"));
		else 
			updateTabTitle(mTabHost.getCurrentTabTag());
		
	}
	
	public void refreshData() {
		Fragment cf = getCurrentFragment();
		if(cf != null && cf instanceof IRefreshable)
			((IRefreshable)cf).refreshData();
	}

	/**
	 * Inflates the call menu only when app_data's "call" value is exactly "1" and no screen is
	 * pushed; any other value, or a missing key, yields the no-call menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Fragment cf = getCurrentFragment();
		
		MenuInflater inflater = getMenuInflater();
		if("1".equals(MainActivity.app_data.optString("call")) && cf == null)
			inflater.inflate(R.menu.call, menu);
		else
			inflater.inflate(R.menu.no_call, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == R.id.action_call) {
	    	// ACTION_CALL places the call without a dialer step and needs the CALL_PHONE
	    	// permission; the number is call_prefix followed by call_number, e.g. "+1" and
	    	// "5551234" give tel:+15551234.
	    	Intent callIntent = new Intent(Intent.ACTION_CALL);
	        callIntent.setData(Uri.parse("tel:"+MainActivity.app_data.optString("call_prefix")+MainActivity.app_data.optString("call_number")));
	        startActivity(callIntent);
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	
}
