/*
 * Shows one step of an event as a row: either a device action with name, details, zone and icon,
 * or a delay step. The hosting context must be an EventActionsActivity. The up, delete and
 * set-delay buttons hand this view back to it, and the activity does the reordering, removal and
 * delay editing. setMode and setFirst switch the controls between display and edit states. Delay
 * rows keep the raw delay string in delay. getDelayString and setDelay show it with the up-to
 * prefix, getDelayValues parses it, and addDelay sums a new value into it through Event.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.activity.EventActionsActivity;
import com.midanix.lightwaverf.model.Action;
import com.midanix.lightwaverf.model.Event;
import com.midanix.lightwaverf.model.Mood;

public class EventActionView extends RelativeLayout {

	private final String TAG = "EventActionView";
	boolean editing, isDelay;
	Action action;
	String delay;
	TextView details_txt, zone_txt;
	ImageButton  up_btn, delete_btn, setdelay_btn;
	EventActionsActivity parent;
	EventActionView actionView;
	
	public EventActionView(Context context, Action action, boolean isdelay, boolean editing) {
		
		super(context);
		
		// The cast throws unless the view is created with an EventActionsActivity as its context.
		parent = (EventActionsActivity) context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myLayout = inflater.inflate(R.layout.event_action_view, null);
        addView( myLayout);

        this.action = action;
        this.editing = editing;
        isDelay = isdelay;
        // Kept so the click listeners can pass this row to the activity.
        actionView = this;
        
        // A delay row may be created without an action; delay then stays null until setDelay is
        // called.
        if(action != null){
        	delay = action.getDelay();
        }
        
        TextView name_txt = (TextView) myLayout.findViewById(R.id.name_txt);
        details_txt = (TextView) myLayout.findViewById(R.id.details_txt);
        zone_txt = (TextView) myLayout.findViewById(R.id.zone_txt);
        setdelay_btn = (ImageButton) myLayout.findViewById(R.id.setdelay_btn);
        
        setdelay_btn.setVisibility(View.GONE);
        
        if(isDelay){
        	name_txt.setText(R.string.delay);
        	if(action != null){
        		// The same formatted text goes to both details and zone; setMode decides which one
        		// is visible.
        		String str = getDelayString();
        		details_txt.setText(str);
	        	zone_txt.setText(str);
        	}
        	zone_txt.setVisibility(View.GONE);
        }else{
        	if(action != null){
        		name_txt.setText(action.getName());
        		details_txt.setText(action.getShortString());
        		zone_txt.setText(action.getZoneName());
        	}
        }
        
        ImageView icon_img = (ImageView) findViewById(R.id.icon_img);
        if(isdelay){
        	icon_img.setImageResource(R.drawable.icon_delay);
        }else{
        	if(action.isMood()){
	        	try{
	        		Mood mood = action.getDevice().getMood();
	        		// Mood ids 0 to 3 map to the four numbered mood icons; any other id gets the
	        		// generic mood icon.
	        		switch(mood.getId()){
	                case 0: 
	                    icon_img.setImageResource(R.drawable.icon_mood1);
	                    break;
	                case 1: 
	                    icon_img.setImageResource(R.drawable.icon_mood2);
	                    break;
	                case 2: 
	                    icon_img.setImageResource(R.drawable.icon_mood3);
	                    break;
	                case 3: 
	                    icon_img.setImageResource(R.drawable.icon_mood4);
	                    break;
	                default: 
	                    icon_img.setImageResource(R.drawable.icon_mood);
	                    break;
	        		}
	            }catch(NullPointerException e){
	    	    	Log.e(TAG, Log.getStackTraceString(e));
	            }
        	}else if(action.isDimmer()){
        		icon_img.setImageResource(R.drawable.icon_light);
        	}else if(action.isOpenClose()){
        		icon_img.setImageResource(R.drawable.icon_curtain);
        	}else if(action.isColourLEDs()){
        		icon_img.setImageResource(R.drawable.icon_led);
        	}else
        		icon_img.setImageResource(R.drawable.icon_power);
        }
        
        
        up_btn = (ImageButton) findViewById(R.id.up_btn);
        
        delete_btn = (ImageButton) findViewById(R.id.delete_btn);
        
        up_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Move action up");
				if(parent != null){
					parent.moveActionViewUp(actionView);
				}
			}
		});
        
        delete_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Delete action");
				if(parent != null){
					parent.removeActionView(actionView);
				}
			}
		});
        
        setdelay_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Set delay");
				if(parent != null){
					parent.showDelayView(actionView);
				}
			}
		});
        
        // New rows are never treated as first here, so in edit mode the up button starts visible
        // until setFirst or setMode hides it.
        setMode(editing, false);
        
        // A colour swatch is shown only for colour LED actions with a positive setting1.
        if(action != null && action.isColourLEDs() && action.getSetting1() > 0){
        	setColour();
        }
        
	}
	
	private String getDelayString(){
		String str="";
		if(isDelay && action != null){
			str = delay ;
			// Any R or r marks an up-to delay, but only the first character is dropped. For
			// example, "R0:10:00" becomes the up_to text followed by " 0:10:00".
			boolean upto= (str.indexOf("R") != -1 || str.indexOf("r") != -1);
	    	if(upto){
	    		str = getResources().getString(R.string.up_to)+" "+str.substring(1);
	    	}
		}
		return str;
	}
	
	private void setColour(){
		ImageView colour_img = (ImageView) findViewById(R.id.colour_img);
        colour_img.setVisibility(View.VISIBLE);
        // colour drawables are consecutive resources starting at the first colour
        int id = action.getSetting1() + R.drawable.led_btns0001 -1;
        colour_img.setImageDrawable(parent.getResources().getDrawable(id));
	}
	
	/**
	 * In edit mode a delay row swaps its details line for the zone line plus the set-delay button.
	 * A first row hides its up button with INVISIBLE, so the button keeps its space.
	 */
	public void setMode(boolean editing, boolean first){
		if(editing){
			if(first){
				up_btn.setVisibility(View.INVISIBLE);	
			}else{
				up_btn.setVisibility(View.VISIBLE);
			}
			delete_btn.setVisibility(View.VISIBLE);
			if(isDelay){
				setdelay_btn.setVisibility(View.VISIBLE);
				zone_txt.setVisibility(View.VISIBLE);	
			}
			details_txt.setVisibility(View.GONE);
		}else{
			up_btn.setVisibility(View.GONE);
			delete_btn.setVisibility(View.GONE);
			if(isDelay){
				setdelay_btn.setVisibility(View.GONE);
				zone_txt.setVisibility(View.GONE);	
			}
			details_txt.setVisibility(View.VISIBLE);
		}
	}
	
	public void setDelay(String del){
		if(isDelay){
			boolean upto= (del.indexOf("R") != -1 || del.indexOf("r") != -1);
	    	// The raw string is stored with its prefix; only the displayed copy gets the up-to
	    	// wording.
	    	delay = del;
	    	if(upto){
	    		del = getResources().getString(R.string.up_to)+" "+del.substring(1);
	    	}
	    	zone_txt.setText(del);
	    	details_txt.setText(del);
		}else{
			Log.d(TAG, "Trying to set a delay for a none delay view");
		}
	}

	public void setFirst(boolean first){
		if(first){
			up_btn.setVisibility(View.INVISIBLE);	
		}else{
			up_btn.setVisibility(View.VISIBLE);
		}
	}
	
	public boolean isDelay(){
		return isDelay;
	}
	
	public String getDelay(){
		String str ="";
		if(isDelay){
			str = delay;
		}
		return str;
	}
	
	/**
	 * Returns null for rows that are not delays. Otherwise it strips a leading r or R and reads
	 * three colon-separated integers, so "R1:30:00" gives [1, 30, 0]. The string must have at
	 * least three fields.
	 */
	public int[] getDelayValues(){
		int values[] = null;
		
		if(isDelay){
			String d = delay;
			if(delay.charAt(0) == 'r' || delay.charAt(0) == 'R'){
				d = delay.substring(1);
			}
			
			String tokens[] = d.split(":");
			values = new int[3];

			values[0] = Integer.parseInt(tokens[0]);
			values[1] = Integer.parseInt(tokens[1]);
			values[2] = Integer.parseInt(tokens[2]);
		}
		return values;
	}
	
	public void addDelay(String str){
		if(isDelay){
			String old = getDelay();
			// Event.sumDelays combines the two strings, and setDelay stores and displays the
			// result.
			String delay = Event.sumDelays(str, old);
			setDelay(delay);
		}
	}
	
	
	public Action getAction(){
		return action;
	}
	
}
