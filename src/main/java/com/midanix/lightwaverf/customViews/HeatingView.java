/*
 * A control panel for one heating zone that shows target and current temperature as text, with the
 * current value also shown on a seek bar. The boost and standby buttons send UDP command strings
 * built from the zone id. The temperature and program buttons defer to the parent callback.
 * showEditable swaps the normal controls for a delete button, which removes the zone's heating
 * from Home and hides the panel. setZoneId should run before any button is pressed, because zoneId
 * otherwise stays 0.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.DeviceInterface;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.udp.UdpSend;

public class HeatingView extends RelativeLayout {
    
	/**
	 * May be null, in which case the temperature and program buttons do nothing.
	 */
	private HeatingViewInterface parent;
	/**
	 * Used as-is in command strings but reduced by one for Home.removeHeatingForZone. For zone 3,
	 * commands start "R3" and index 2 is removed.
	 */
	private int zoneId;
	private final String TAG="HeatingView";
	private TextView target_txt,current_txt;
	private int currentTemp,targetTemp; //targetTemp available for parent to start target setter
	private SeekBar current_skb;
	private View myLayout;


    public HeatingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context);
    }

    public HeatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public HeatingView(Context context) {
        super(context);
        inflate(context);
    }

	private void inflate(Context context) {
		View.inflate(context, R.layout.heating_view, this);
		ImageButton boost_btn=(ImageButton) findViewById(R.id.boost_btn);
		boost_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Boost pressed");
				// For zone 2 this builds "R2DhF*tPB,01:00|Boost for 1 hour", which is sent as-is.
				String cmd="R"+zoneId+"DhF*tPB,01:00|Boost for 1 hour";
				UdpSend.send(cmd);
			}
		});
		ImageButton standby_btn=(ImageButton) findViewById(R.id.off_btn);
		standby_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Standby pressed");
				// The same as the boost command except for the letter after "tP" and the trailing
				// text.
				String cmd="R"+zoneId+"DhF*tPS,01:00|Standby for 1 hour";
				UdpSend.send(cmd);
			}
		});
		ImageButton temp_btn=(ImageButton) findViewById(R.id.temp_btn);
		temp_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Temp pressed");
				if(parent!=null)parent.setTempPressed();
			}
		});
		ImageButton prog_btn=(ImageButton) findViewById(R.id.prog_btn);
		prog_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Program pressed");
				if(parent!=null)parent.startHeatingProfilesActivity(zoneId);
			}
		});
		target_txt=(TextView) findViewById(R.id.target_txt);
		current_txt=(TextView) findViewById(R.id.current_txt);
		current_skb=(SeekBar) this.findViewById(R.id.current_sld);
		ImageButton delete_btn=(ImageButton) findViewById(R.id.delete_btn);
		delete_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Home.removeHeatingForZone(zoneId-1);
				// GONE frees the panel's space in its parent layout.
				HeatingView.this.setVisibility(View.GONE);
			}
		});
		
		// Placeholder values shown until real ones arrive. These calls must follow the text and
		// seek bar lookups above.
		setTargetTemp(22);
		setCurrentTemp(16);
	}

	public void setParent(HeatingViewInterface _parent){
		parent=_parent;
	}
	
	public void setTargetTemp(int temp){
		targetTemp=temp;
		target_txt.setText(temp+"ºC");
	}
	
	public int getTargetTemp(){
		return targetTemp;
	}
	
	public void setCurrentTemp(int temp){
		currentTemp=temp;
		current_txt.setText(temp+"ºC");
		// The bar is offset by HEATING_MIN, so a temperature equal to it gives progress 0. SeekBar
		// clamps values outside its range.
		current_skb.setProgress(temp-DeviceInterface.HEATING_MIN);
	}
	
	public void setZoneId(int id){
		zoneId=id;
	}
	
	/**
	 * Display the "Edit" state of the object, if true hide standard views and show 
	 * hidden edit buttons to change/delete heating in the zone
	 * @param edit
	 */
	public void showEditable(boolean edit){
		// Edit mode labels the panel "Heating" and uses GONE so hidden controls collapse. The
		// delete button is always in the opposite state to the rest.
		TextView txt = (TextView) findViewById(R.id.editText1);
		if(edit){
			txt.setText("Heating");
			findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);

			findViewById(R.id.heating_flame).setVisibility(View.GONE);
			findViewById(R.id.current_lbl).setVisibility(View.GONE);
			findViewById(R.id.off_btn).setVisibility(View.GONE);
			findViewById(R.id.boost_btn).setVisibility(View.GONE);
			findViewById(R.id.heating_thermometer).setVisibility(View.GONE);
			findViewById(R.id.target_lbl).setVisibility(View.GONE);
			findViewById(R.id.temp_btn).setVisibility(View.GONE);
			findViewById(R.id.prog_btn).setVisibility(View.GONE);

			current_skb.setVisibility(View.GONE);
			current_txt.setVisibility(View.GONE);
			target_txt.setVisibility(View.GONE);
		}
		else{
			txt.setText("");
			findViewById(R.id.delete_btn).setVisibility(View.GONE);

			findViewById(R.id.heating_flame).setVisibility(View.VISIBLE);
			findViewById(R.id.current_lbl).setVisibility(View.VISIBLE);
			findViewById(R.id.off_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.boost_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.heating_thermometer).setVisibility(View.VISIBLE);
			findViewById(R.id.target_lbl).setVisibility(View.VISIBLE);
			findViewById(R.id.temp_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.prog_btn).setVisibility(View.VISIBLE);

			current_skb.setVisibility(View.VISIBLE);
			current_txt.setVisibility(View.VISIBLE);
			target_txt.setVisibility(View.VISIBLE);
		}
	}

}
