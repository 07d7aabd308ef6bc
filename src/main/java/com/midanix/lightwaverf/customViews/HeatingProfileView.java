/*
 * A single heating-profile row that shows a profile's start time, end time and temperature, and
 * switches between read-only text and edit buttons. The set buttons pass the profile and this view
 * to the parent callback. The parent then writes the chosen value back through setStartTime,
 * setEndTime or setTemp, and each of these updates the text and the profile and then calls
 * Home.save(). setProfile must run before those setters do anything, and setParent must run before
 * the set buttons do anything. The delete button removes the profile from Home and hides the row.
 */
package com.midanix.lightwaverf.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.Profile;

public class HeatingProfileView extends RelativeLayout {
	
	private HeatingProfileViewInterface parent;
	private Profile profile;
	private TextView start_txt,end_txt,temp_txt;
	private ImageButton delete_btn,setstart_btn,setend_btn,settemp_btn;
	/**
	 * Holds this view so the anonymous click listeners can hand it to the parent.
	 */
	private HeatingProfileView me;
	/**
	 * Only read and written inside setOverlap, where it picks the background.
	 */
	private boolean overlap=false;


	public HeatingProfileView(Context context) {
		super(context);
		inflate(context);
	}

	public HeatingProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context);
	}

	@SuppressLint("NewApi")
	public HeatingProfileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context);
	}
	
   /**
    * Set the overlap status; if this view is in an area of the screen where it
    * overlaps with another view, indicate the error visually
    * @param _overlap
    */
   public void setOverlap(boolean _overlap){
	  overlap=_overlap;
	  if(overlap)
	  {
		this.setBackgroundDrawable(getResources().getDrawable(R.drawable.error_bg));
	  }
	  else
	  {
		  this.setBackgroundColor(getResources().getColor(R.color.White));
	  }
		 
   }

	/**
	 * The profile must not be null because its getters are called at once. A temperature of 5
	 * displays as "05ºC" and 21 as "21ºC".
	 */
	public void setProfile(Profile _profile){
		profile=_profile;
		start_txt.setText(profile.getStart());
		end_txt.setText(profile.getEnd());
		temp_txt.setText(String.format("%02dºC",profile.getTemp()));
	}
	
	public void setParent(HeatingProfileViewInterface _parent){
		parent=_parent;
	}
	
	private void inflate(Context context) {
		// Children exist only after the layout is inflated into this view, so every findViewById
		// lookup must follow this line.
		View.inflate(context, R.layout.heating_profile_view, this);
		me=this;
		start_txt=(TextView) findViewById(R.id.start_txt);
		end_txt=(TextView) findViewById(R.id.end_txt);
		temp_txt=(TextView) findViewById(R.id.temp_txt);
		delete_btn=(ImageButton) findViewById(R.id.delete_btn);
		delete_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// With no profile set, the row is still hidden but nothing is removed from Home.
				if(profile!=null)Home.deleteProfile(profile);
				setVisibility(View.GONE);
			}
		});
		
		setstart_btn=(ImageButton) findViewById(R.id.setstart_btn);
		setstart_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Passing this view lets the parent call setStartTime on it once a time is chosen.
				if(parent!=null)parent.setStartPressed(profile,me);
			}
		});
		setend_btn=(ImageButton) findViewById(R.id.setend_btn);
		setend_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(parent!=null)parent.setEndPressed(profile,me);
			}
		});
		settemp_btn=(ImageButton) findViewById(R.id.settemp_btn);
		settemp_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(parent!=null)parent.setTempPressed(profile,me);
			}
		});
		// New rows start in display mode, with text shown and buttons hidden.
		setEditState(false);
	}

	/**
	 * Buttons and text labels are always in opposite states. INVISIBLE rather than GONE keeps
	 * their space, so the row does not resize when toggled.
	 */
	public void setEditState(boolean edit){
		if(edit){
			delete_btn.setVisibility(View.VISIBLE);
			setstart_btn.setVisibility(View.VISIBLE);
			setend_btn.setVisibility(View.VISIBLE);
			settemp_btn.setVisibility(View.VISIBLE);
			
			start_txt.setVisibility(View.INVISIBLE);
			end_txt.setVisibility(View.INVISIBLE);
			temp_txt.setVisibility(View.INVISIBLE);
		}
		else{
			delete_btn.setVisibility(View.INVISIBLE);
			setstart_btn.setVisibility(View.INVISIBLE);
			setend_btn.setVisibility(View.INVISIBLE);
			settemp_btn.setVisibility(View.INVISIBLE);
			
			start_txt.setVisibility(View.VISIBLE);
			end_txt.setVisibility(View.VISIBLE);
			temp_txt.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Does nothing until a profile is set. For 7 and 5 the text becomes "07:05". No range check is
	 * made, and the whole Home is saved on each change.
	 */
	public void setStartTime(int hours,int mins){
		if(profile!=null){
			String str=String.format("%02d:%02d",hours,mins);
			start_txt.setText(str);
			profile.setStart(str);
			Home.save();
		}
	}
	public void setEndTime(int hours,int mins){
		if(profile!=null){
			String str=String.format("%02d:%02d",hours,mins);
			end_txt.setText(str);
			profile.setEnd(str);
			Home.save();
		}
	}
	/**
	 * Writes the value to the text, the profile and storage in that order, and only when a profile
	 * is set.
	 */
	public void setTemp(int temp){
		if(profile!=null){
			temp_txt.setText(String.format("%02dºC",temp));
			profile.setTemp(temp);
			Home.save();
		}
	}
	
	public Profile getProfile(){
		return profile;
	}

}
