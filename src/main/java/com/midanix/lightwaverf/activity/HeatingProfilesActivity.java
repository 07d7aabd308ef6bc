/*
 * Lists a zone's heating profiles grouped as weekday, weekend and holiday, and lets the user add
 * profiles or edit their times, temperature and holiday end date. The list is rebuilt from Home on
 * every resume and after each addition, and profiles that overlap within a group are flagged.
 * Adding is a chain of slide-in panels: day type, then start time, end time and temperature, with
 * each panel calling back into this activity. The mode field decides how the shared time and
 * temperature callbacks are read, and the last row or heading that was tapped receives the edits.
 * Done stores the zone's profiles through Home before closing.
 */
package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.animation.SlideAnimation;
import com.midanix.lightwaverf.customViews.HeatingProfileHeadingView;
import com.midanix.lightwaverf.customViews.HeatingProfileHeadingViewInterface;
import com.midanix.lightwaverf.customViews.HeatingProfileView;
import com.midanix.lightwaverf.customViews.HeatingProfileViewInterface;
import com.midanix.lightwaverf.customViews.SetDateView;
import com.midanix.lightwaverf.customViews.SetDateViewInterface;
import com.midanix.lightwaverf.customViews.SetTempView;
import com.midanix.lightwaverf.customViews.SetTempViewInterface;
import com.midanix.lightwaverf.customViews.SetTimeView;
import com.midanix.lightwaverf.customViews.SetTimeViewInterface;
import com.midanix.lightwaverf.model.Event;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.Profile;

import java.util.ArrayList;
import java.util.Calendar;

public class HeatingProfilesActivity extends Activity implements SetTimeViewInterface, SetTempViewInterface,HeatingProfileViewInterface,HeatingProfileHeadingViewInterface,SetDateViewInterface {

	/**
	 * Values of mode. ADDING sends panel results into tmp_profile and EDITING sends them to the
	 * tapped row; in LISTING setTime has no effect and setTemp only hides its panel.
	 */
	public static final int ADDING = 1;
	public static final int EDITING = 2;
	public static final int LISTING = 3;
	
	private LinearLayout actions_lyt;
	private int mode;
	private SlideAnimation anim;
	/**
	 * This instance, so the anonymous listeners can finish the activity and pass it as the context
	 * for each animation.
	 */
	private HeatingProfilesActivity activity;
	private Event event;
	boolean editing;
	boolean editviews;
	/**
	 * Row views in the order createList added them; checkOverlaps relies on that order matching
	 * each type's profile list.
	 */
	private ArrayList<HeatingProfileView> heatingProfileViews;
	private final String TAG = "HeatingProfilesActivity";
	private View delay_view;
	private int zoneId;
	protected ViewGroup.LayoutParams layoutParams;
	
	// Buttons
	Button back_btn;
	Button done_btn;
	Button add_btn;
	Button edit_btn;
	
	View profile_day_view;
	Button weekday_btn;
	Button weekend_btn;
	Button holiday_btn;
	Button cancel_btn;
	Button left_btn;
	Button right_btn;
	
	// Views
	SetTimeView set_time_view;
	SetTempView set_temp_view;
	SetDateView set_date_view;
	
	LinearLayout profiles_lyt;
	Profile tmp_profile;
	HeatingProfileView heating_profile_view;
	HeatingProfileHeadingView heating_profile_heading_view;
	
	TextView heading_txt;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.heating_profiles_activity);
		
		Bundle extras = getIntent().getExtras();
		// Bundle.getInt returns 0 when "zoneId" is absent, and getExtras returns null when the
		// intent carries no extras, so the launching intent must supply the zone.
		zoneId = extras.getInt("zoneId");

		activity = this;

		back_btn = (Button) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Back pressed");
				activity.finish();
			}
		});

		done_btn = (Button) findViewById(R.id.done_btn);
		done_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Done pressed");
				// Saves the zone's profiles through Home before closing; Back closes without this
				// call.
				Home.storeHeatingProfiles(1, zoneId);
				activity.finish();
			}
		});

		edit_btn = (Button) findViewById(R.id.edit_btn);
		edit_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Edit pressed");
				
				// Toggles between EDITING and LISTING. When the mode is ADDING the default branch
				// also switches to EDITING, and the label shows what the next press will do.
				switch (mode) {
				
				case EDITING:
					edit_btn.setText(getResources().getString(R.string.edit));
					mode = LISTING;	
					break;
				
				default:
					edit_btn.setText(getResources().getString(R.string.done));
					mode = EDITING;
					break;
				
				}
				
				
				// All rows switch together; the list exists because createList already ran in
				// onResume.
				for (HeatingProfileView hpv : heatingProfileViews){
					hpv.setEditState(mode==EDITING);
				}
			}
		});

		add_btn = (Button) findViewById(R.id.add_btn);
		add_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Add pressed");
				
				// A fresh profile for this zone. The type, start, end and temperature steps fill
				// it in that order before setTemp hands it to Home.
				tmp_profile = new Profile(zoneId);
				
				profile_day_view.setVisibility(View.VISIBLE);
				
				anim = new SlideAnimation(profile_day_view,activity,1000);
				anim.start(SlideAnimation.IN_UP,false);
				
				// From here on, setTime and setTemp calls are read as steps in building the new
				// profile.
				mode = ADDING;
			}
		});
		
		profile_day_view = findViewById(R.id.profile_day_view);
		weekday_btn = (Button)findViewById(R.id.weekday_btn);
		weekday_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Weekday pressed");
				tmp_profile.setType(Profile.WEEKDAY);
				profile_day_view.setVisibility(View.GONE);
				// Each day-type button sets the type and hands over to the time panel, whose first
				// result setTime stores as the start.
				showTimeView("Start");
				
			}
		});
		weekend_btn = (Button)findViewById(R.id.weekend_btn);
		weekend_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Weekend pressed");
				tmp_profile.setType(Profile.WEEKEND);
				profile_day_view.setVisibility(View.GONE);
				showTimeView("Start");
				
			}
		});
		
		holiday_btn = (Button)findViewById(R.id.holiday_btn);
		holiday_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Holiday pressed");
				tmp_profile.setType(Profile.HOLIDAY);
				profile_day_view.setVisibility(View.GONE);
				showTimeView("Start");
				
			}

		});

		profiles_lyt = (LinearLayout)findViewById(R.id.profiles_lyt);
		
		set_time_view = (SetTimeView)findViewById(R.id.set_time_view); 
		set_temp_view = (SetTempView)findViewById(R.id.set_temp_view);
		set_date_view = (SetDateView)findViewById(R.id.set_date_view);
		set_date_view.setParent(this);
		
		
		set_time_view.setParent(this);
		set_temp_view.setParent(this);
		
		// All panels start hidden, and each one is made visible only when its step is reached.
		profile_day_view.setVisibility(View.GONE);
		set_time_view.setVisibility(View.GONE);
		set_temp_view.setVisibility(View.GONE);
		set_date_view.setVisibility(View.GONE);
	
		mode = LISTING;
		Home.showHelp(R.string.help7, this);
	}
	
	private void showTimeView(String lbl){
		set_time_view.setVisibility(View.VISIBLE);
		set_time_view.setButtonText(lbl);
		anim = new SlideAnimation(set_time_view,activity,1000);
		anim.start(SlideAnimation.IN_UP,false);
	}
	
	private void showDateView(String lbl){
		set_date_view.setVisibility(View.VISIBLE);
		set_date_view.setButtonText(lbl);
		anim = new SlideAnimation(set_date_view,activity,1000);
		anim.start(SlideAnimation.IN_UP,false);
		
	}
	
	private void showTempView(int temp){
		set_temp_view.setTemp(temp);
		set_temp_view.setVisibility(View.VISIBLE);
		anim = new SlideAnimation(set_temp_view,activity,1000);
		anim.start(SlideAnimation.IN_UP,false);
	}
	
	
	private void createList(){

		// The whole list is rebuilt each time, so rows never repeat across resumes or additions;
		// heatingProfileViews is replaced as well.
		profiles_lyt.removeAllViewsInLayout();
		
		ArrayList<Profile> list;
		HeatingProfileHeadingView hphv;
		
		ArrayList<Profile> profiles = Home.getProfileList();
		heatingProfileViews = new ArrayList<HeatingProfileView>();
		
		boolean overlap = false;
		
		// If Home has no profile list, the layout stays empty and heatingProfileViews stays empty.
		if (profiles!=null){
			
			// Groups are added in a fixed order (weekday, weekend, holiday), and each gets a
			// heading only when it has at least one profile.
			list = Home.getProfileListByType(Profile.WEEKDAY, zoneId);
			
			if ((list!=null) && (list.size()>0)){
				hphv = new HeatingProfileHeadingView(this);
				hphv.setType(getResources().getString(R.string.weekdays));
				profiles_lyt.addView(hphv);
				for (Profile profile : list){
					HeatingProfileView hpv = new HeatingProfileView (this);
					hpv.setProfile(profile);
					hpv.setParent(this);
					profiles_lyt.addView(hpv);
					heatingProfileViews.add(hpv);
				}
				// The check runs after this group's rows are in heatingProfileViews, because
				// checkOverlaps looks them up there.
				if (checkOverlaps(Profile.WEEKDAY)) overlap = true;
				
				
			}

			list = Home.getProfileListByType(Profile.WEEKEND, zoneId);
			
			if ((list!=null) && (list.size()>0)){
				hphv = new HeatingProfileHeadingView(this);
				hphv.setType(getResources().getString(R.string.weekends));
				profiles_lyt.addView(hphv);
				for (Profile profile : list){
					HeatingProfileView hpv = new HeatingProfileView (this);
					hpv.setProfile(profile);
					hpv.setParent(this);
					profiles_lyt.addView(hpv);
					heatingProfileViews.add(hpv);
				}
				if (checkOverlaps(Profile.WEEKEND)) overlap = true;
				
			}

			list = Home.getProfileListByType(Profile.HOLIDAY, zoneId);
			
			if ((list!=null) && (list.size()>0)){
				hphv = new HeatingProfileHeadingView(this);
				// Only the holiday heading gets this activity as its parent; showDateSelector
				// receives such a heading and setDate writes the end date back to it.
				hphv.setParent(this);
				hphv.setType(getResources().getString(R.string.holidays));
				profiles_lyt.addView(hphv);
				for (Profile profile : list){
					HeatingProfileView hpv = new HeatingProfileView (this);
					hpv.setProfile(profile);
					hpv.setParent(this);
					profiles_lyt.addView(hpv);
					heatingProfileViews.add(hpv);
				}
				if (checkOverlaps(Profile.HOLIDAY)) overlap = true;
				
			}
			// One message covers all groups and is shown once, even when several groups overlap.
			if (overlap){
				Home.userMessage(R.string.error_heating_profile);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The count is raised here and lowered in onPause, keyed by TAG; createList then follows,
		// so the list reflects Home every time the screen returns.
		Home.incActivityCount(TAG);
		createList();

	}

	@Override
	protected void onPause() {
		super.onPause();
		Home.decActivityCount(TAG);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	/**
	 * Marks each profile of a type whose start falls before the previous profile's end, and
	 * returns true if any does. It takes the type's list from Home and pairs it by position with
	 * the rows of that type, starting at the first such row, so those rows must be contiguous and
	 * in list order. Only neighbouring profiles are compared, and the first profile of a type is
	 * never passed to setOverlap.
	 */
	private boolean checkOverlaps(int type){
		
		ArrayList<Profile> list = Home.getProfileListByType(type, zoneId);	
		
		int id = 0;
		
		// -1 means no earlier profile of this type has been seen yet.
		double endTime = -1;
		double startTime;
		boolean overlap = false;
		
		// index of the first view showing a profile of this type
		for (HeatingProfileView hpv : heatingProfileViews){
			if (hpv.getProfile().getType()==type) break;
			id++;
		}
		
		for (Profile profile : list){
			HeatingProfileView hpv = heatingProfileViews.get(id++);
			
		
			if (endTime!=-1){
				startTime = profile.getStartTime();
				// times before 06:00 count as the following day
				if (startTime<6) startTime += 24;
				
				// Example: a previous end of 2 becomes 26 and a start of 1 becomes 25, so 25 < 26
				// counts as an overlap; an end of 23 followed by a start of 1.5 (shifted to 25.5)
				// does not.
				hpv.setOverlap(startTime<endTime);
				if (startTime<endTime) overlap = true;
			}
			// Each profile's end, shifted the same way, becomes the value the next profile is
			// compared against.
			endTime = profile.getEndTime();
			if (endTime<6) endTime+=24;
			
		}
		return overlap;
	}
	
	@Override
	public void hideTimeView() {
		set_time_view.setVisibility(View.GONE);
	}
	
	@Override
	public void setTime(int hours, int mins,boolean start) {
		switch (mode){
		case ADDING:
			if (start){
				// Stores zero-padded text, so 7 and 5 become "07:05", the form that
				// setStartPressed later splits on the colon.
				tmp_profile.setStart(String.format("%02d:%02d", hours,mins));
				// Reopens the same panel labelled End, so the next call arrives with start false.
				showTimeView("End");
			}
			else{
				tmp_profile.setEnd(String.format("%02d:%02d", hours,mins));
				set_time_view.setVisibility(View.GONE);
				// New profiles are offered 20 as the starting temperature.
				showTempView(20);
			}
			break;
		
		case EDITING:
			// With no tapped row stored, the panel simply closes.
			if (heating_profile_view!=null){
				if (start){
					heating_profile_view.setStartTime(hours, mins);
					// The return value is ignored; the call only refreshes the overlap flags of
					// the rows of that type.
					checkOverlaps(heating_profile_view.getProfile().getType());
				}
				else {
					heating_profile_view.setEndTime(hours, mins);
					checkOverlaps(heating_profile_view.getProfile().getType());

				}
			}
			
			
			set_time_view.setVisibility(View.GONE);
			break;
			
		}
	}
	
	
	@Override
	public void hideTempView() {
		set_temp_view.setVisibility(View.GONE);
	}
	
	@Override
	public void setTemp(int temp) {
		switch (mode){
		case ADDING:
			tmp_profile.setTemp(temp);
			// The profile goes to Home and the list is rebuilt so that the new row and any overlap
			// appear; mode is not changed here.
			Home.addProfile(tmp_profile);
			createList();
			break;
			
		case EDITING:
			if (heating_profile_view!=null){
				heating_profile_view.setTemp(temp);
			}
			break;
		}
		set_temp_view.setVisibility(View.GONE);
	}
	

	@Override
	public void setTempPressed(Profile profile, HeatingProfileView source) {
		// Remembered so that the EDITING branch of setTemp applies the chosen value to this row.
		heating_profile_view = source;
		showTempView(profile.getTemp());
		
	}

	@Override
	public void setStartPressed(Profile profile, HeatingProfileView source) {
		heating_profile_view = source;
		
		// Expects "HH:MM", so "07:30" gives 7 and 30. Text without a colon throws
		// ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
		String[] tokens = profile.getStart().split(":");
		int hours = Integer.parseInt(tokens[0]);
		int mins = Integer.parseInt(tokens[1]);
		
		set_time_view.setTime(hours, mins);
		showTimeView("Start");
	}

	@Override
	public void setEndPressed(Profile profile, HeatingProfileView source) {
		// Same parsing as for the start time; the panel is labelled End, so setTime receives start
		// as false.
		heating_profile_view = source;

		String[] tokens = profile.getEnd().split(":");
		int hours = Integer.parseInt(tokens[0]);
		int mins = Integer.parseInt(tokens[1]);
		
		set_time_view.setTime(hours, mins);
		showTimeView("End");
		
	}

	@Override
	public void hideDateView() {
		set_date_view.setVisibility(View.GONE);
	}

	@Override
	public void setDate(int date, int month, int year) {
		// Goes to the heading stored by the most recent showDateSelector call.
		heating_profile_heading_view.setEndDate(date,month,year);
		set_date_view.setVisibility(View.GONE);
	}

	@Override
	public void showDateSelector(HeatingProfileHeadingView source) {
		heating_profile_heading_view = source;
		Calendar today = Calendar.getInstance();
		
		// The day is passed zero-based, while Calendar.MONTH is already zero-based: on 15 March
		// this passes 14 and 2.
		set_date_view.init(today.get(Calendar.DAY_OF_MONTH)-1, today.get(Calendar.MONTH));
		
		showDateView("Holiday");
	}

	@Override
	public int getZoneId() {
		return zoneId;
	}

	
	
}
