/*
 * Builds one row of an event editor, either for a device or for a whole event. The row lets the
 * user pick on, off, stop, a dimmer level or a checked state. Constructors store the chosen flags
 * and call init, which inflates the layout, wires every listener and draws the first button state.
 * After that, the on, off, stop, check and slider listeners keep the flags and images in step.
 * getSetting turns the final state into one integer, and a check is reported to the hosting
 * context through EventDeviceViewInterface.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.activity.LEDActivity;
import com.midanix.lightwaverf.model.Device;
import com.midanix.lightwaverf.model.Event;
import com.midanix.lightwaverf.model.Home;

public class EventDeviceView extends RelativeLayout {

	private final String TAG = "EventDeviceView";
	
	private ImageButton on_btn;
	private ImageButton off_btn;
	private ImageButton setdelay_btn;
	private ImageButton check_btn;
	private ImageButton more_btn;
	private ImageButton stop_btn;
	private ImageButton up_btn;
	private boolean check;
	/**
	 * At most one of on, off and stop is true: each toggle listener clears the other two when it
	 * turns its own flag on, and the device constructor lets stop override _on.
	 */
	private boolean on;
	private boolean off;
	private boolean stop = false;
	private ImageView icon_img;
	private Device device;
	private Event event;
	/**
	 * Initial slider position passed to the device constructor; getSetting reads the slider
	 * itself, not this field.
	 */
	private int dimmerLevel;
	private SeekBar dimmer_skb;
	private TextView name_txt;
	private TextView percent_txt;
	/**
	 * setting1 and setting2 are only stored and returned in this class.
	 */
	private int setting1;
	private int setting2;
	/**
	 * Filled in init by casting the context, so any context given to either constructor must
	 * implement EventDeviceViewInterface or construction throws ClassCastException.
	 */
	EventDeviceViewInterface parent;
    private ImageView dimmer_low;
    private ImageView dimmer_high;
    EventDeviceView deviceView;
    
    

    protected Context context;


	
	/**
	 * The flags are stored before init because init draws the on, off, stop and check buttons from
	 * them.
	 */
	public EventDeviceView(Context _context, Device _device,
			boolean _on, boolean _check, int _dimmerLevel, boolean _stop) {
		super(_context);
		check = _check;
		// Example: _on true with _stop true gives on false, off false, stop true.
		on = _on && !_stop;
		off = !_on && !_stop;
		stop = _stop;
		dimmerLevel = _dimmerLevel;
		device = _device;
		String type = device.getType();

		init(_context);
		name_txt.setText(device.getName());
		
		// The stop button appears only for open-close devices.
		if(device.isOpenClose())
			stop_btn.setVisibility(View.VISIBLE);
		
		
		if (type.equals("open-close")){
			icon_img.setImageResource(R.drawable.icon_curtain);
			setOn(on);
			setOff(off);
			percent_txt.setVisibility(View.GONE);

		}
		else if (type.equals("socket")){

			icon_img.setImageResource(R.drawable.icon_power);
			percent_txt.setVisibility(View.GONE);

		}
		else if (type.equals("radiator")){
			icon_img.setImageResource(R.drawable.icon_radiator);
			percent_txt.setVisibility(View.GONE);

		}
		else if (type.equals("mood")){
			// Mood ids 0 to 3 get their own icon and any other id gets the generic mood icon;
			// moods show no on or off button.
			switch(_device.getMood().getId()){
			
			case 0:icon_img.setImageResource(R.drawable.icon_mood1); break;
			case 1:icon_img.setImageResource(R.drawable.icon_mood2); break;
			case 2:icon_img.setImageResource(R.drawable.icon_mood3); break;
			case 3:icon_img.setImageResource(R.drawable.icon_mood4); break;
			default: icon_img.setImageResource(R.drawable.icon_mood); break;

			}
			percent_txt.setVisibility(View.GONE);
			on_btn.setVisibility(View.GONE);
			off_btn.setVisibility(View.GONE);
		}
		else if (type.equals("colour-leds")){
			// Colour LEDs get the slider, its end icons and the more button, which opens the LED
			// screen.
			dimmer_skb.setVisibility(View.VISIBLE);
            dimmer_low.setVisibility(View.VISIBLE);
            dimmer_high.setVisibility(View.VISIBLE);
    		more_btn.setVisibility(View.VISIBLE);
			dimmer_skb.setProgress(dimmerLevel);
			icon_img.setImageResource(R.drawable.icon_led);
		}
		else if (type.equals("light-dimmer")){
		 			
			// Light dimmers keep the layout's default icon and leave the percent label visible.
			dimmer_skb.setVisibility(View.VISIBLE);
            dimmer_low.setVisibility(View.VISIBLE);
            dimmer_high.setVisibility(View.VISIBLE);
			dimmer_skb.setProgress(dimmerLevel);
		}
		else
			percent_txt.setVisibility(View.GONE);
	}
	/**
	 * With an event row, device stays null, so setOn and setOff change nothing; the on and off
	 * buttons are hidden but keep their space.
	 */
	public EventDeviceView(Context _context, Event _event) {
		super(_context);		
		init(_context);
		event = _event;
		name_txt.setText(event.getName());
		on_btn.setVisibility(View.INVISIBLE);
		off_btn.setVisibility(View.INVISIBLE);
		icon_img.setImageResource(R.drawable.icon_events);
		percent_txt.setVisibility(View.GONE);
	}
	
	private void init(Context _context){
		
		context = _context;     
        // deviceView is the same object as this, so the null check before updateChecks always
        // passes once init has run.
        parent = (EventDeviceViewInterface)context;
        deviceView = this;
        
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myLayout = inflater.inflate(R.layout.event_device_view, null);
        addView(myLayout);
        
        percent_txt = (TextView)myLayout.findViewById(R.id.percent_txt);;
        name_txt = (TextView)myLayout.findViewById(R.id.name_txt);;
        on_btn = (ImageButton)findViewById(R.id.on_btn);
		on_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				on = !on;
				setOn(on);
				if(on){
					stop = off = false;
					setOff(off);
					setStop(stop);
					
				}
			}
		});
		// Draws the initial state; for an event row device is still null, so this and setOff
		// return without effect.
		setOn(on);
		off_btn = (ImageButton)findViewById(R.id.off_btn);
		off_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				off = !off;
				setOff(off);
				if(off){
					stop = on = false;
					setOn(on);
					setStop(stop);
				}
				
			}
		});
		setOff(off);
		stop_btn = (ImageButton)findViewById(R.id.stop_btn);
		stop_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stop = !stop;
				setStop(stop);
				if(stop){
					on = off = false;
					setOn(on);
					setOff(off);
				}
				
			}
		});
		// setStop has no device guard, so it draws the plain stop image for event rows too.
		setStop(stop);
		
		more_btn = (ImageButton)findViewById(R.id.more_btn);
		more_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				launchLEDActivity();
			}
		});

		check_btn = (ImageButton)findViewById(R.id.check_btn);
		if(check){
			check_btn.setImageResource(R.drawable.check_on);
		}
		else{
			check_btn.setImageResource(R.drawable.check_off);
		}
		check_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a change to checked is reported to the parent; unchecking just swaps the
				// image.
				check = !check;
				if(check){
					check_btn.setImageResource(R.drawable.check_on);
					if(parent != null)
						if(deviceView!= null)
							parent.updateChecks(deviceView);
				}
				else{
					check_btn.setImageResource(R.drawable.check_off);
				}
				
			}
		});
		dimmer_skb = (SeekBar)findViewById(R.id.dimmer_sld);
		icon_img = (ImageView)findViewById(R.id.icon_img);
		
		
		
        dimmer_low = (ImageView)findViewById(R.id.dimmer_low);
        dimmer_high = (ImageView)findViewById(R.id.dimmer_high);
        // The slider and its end icons start hidden, and the device constructor shows them only
        // for dimmers and colour LEDs.
        dimmer_skb.setVisibility(View.GONE);
        dimmer_low.setVisibility(View.GONE);
        dimmer_high.setVisibility(View.GONE);
        
        
        
        
        
        dimmer_skb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {	
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar skb, int progress,
					boolean fromUser) {
		    	if (percent_txt == null)
		    		percent_txt = (TextView)findViewById(R.id.percent_txt);
	    		// Each slider change clears on and off, so getSetting falls through to the slider
	    		// value, and the label shows the level in steps of 5%.
	    		off = false;
	    		on=false;
	    		setOff(off);
	    		setOn(on);
				percent_txt.setText(getPercent(progress));
			}
		});	
        
	}
	
	/**
	 * Treats 31 as full scale and rounds down to a multiple of 5. For val 15: 15/31*20 = 9.67,
	 * truncated to 9, shown as 45%. For val 31 the result is 100%.
	 */
	private String getPercent(int val){
		int percent = (int) ((val/31f)*20);
		
		return String.valueOf(percent*5) + "%";
	}

	
	/**
	 * Sets the state and image without notifying the parent, unlike a tap on the check button.
	 */
	public void setChecked(boolean _check){
		check = _check;
		if(check){
			check_btn.setImageResource(R.drawable.check_on);
		}
		else{
			check_btn.setImageResource(R.drawable.check_off);
		}
	}
	/**
	 * Draws the selected or plain off image, using close images for open-close devices; with no
	 * device, neither the flag nor the image changes.
	 */
	public void setOff(boolean _off){
		if(device != null){
			String type = device.getType();
		off = _off;
		if(off){
			if (type.equals("open-close")){

				LayerDrawable ld = (LayerDrawable)getResources().getDrawable(R.drawable.button_close_selected);
				ld.getDrawable(1);
				off_btn.setImageDrawable(ld);
				return;
			}
			LayerDrawable ld = (LayerDrawable)getResources().getDrawable(R.drawable.button_off_selected);
			ld.getDrawable(1);
			off_btn.setImageDrawable(ld);
		}
		else{
			if (type.equals("open-close")){

				off_btn.setImageResource(R.drawable.close_btn);
				return;
			}
			off_btn.setImageResource(R.drawable.off_btn);
		}
		}
	}
	/**
	 * Mirrors setOff for the on button, with open images for open-close devices; with no device,
	 * nothing changes.
	 */
	public void setOn(boolean _on){
		if(device != null){
			String type = device.getType();
		on = _on;
		if(on){
			if (type.equals("open-close")){


				LayerDrawable ld = (LayerDrawable)getResources().getDrawable(R.drawable.button_open_selected);
				ld.getDrawable(1);
				on_btn.setImageDrawable(ld);
				return;
			}
			LayerDrawable ld = (LayerDrawable)getResources().getDrawable(R.drawable.button_on_selected);
			ld.getDrawable(1);
			on_btn.setImageDrawable(ld);
		}
		else{
			if (type.equals("open-close")){

				on_btn.setImageResource(R.drawable.open_btn);
				return;
			}
			on_btn.setImageResource(R.drawable.on_btn);
		}
		}	
	}
	/**
	 * Selecting stop also redraws on and off in their plain open and close form, but leaves their
	 * flags alone; the stop listener clears those itself.
	 */
	public void setStop(boolean _stop){
		stop = _stop;
		if(stop){
			off_btn.setImageResource(R.drawable.close_btn);
			on_btn.setImageResource(R.drawable.open_btn);
			
			LayerDrawable ld = (LayerDrawable)getResources().getDrawable(R.drawable.button_stop_selected);
			ld.getDrawable(1);
			stop_btn.setImageDrawable(ld);
		}
		else{
			stop_btn.setImageResource(R.drawable.stop_btn);
		}
		
	}
	
	public Device getDevice(){
		return device;
	}
	public boolean getCheck(){
		return check;
	}
	/**
	 * Encodes the chosen action: off gives 0, on gives 1 for plain devices or -2 for dimmers and
	 * colour LEDs, and stop gives 2. Otherwise dimmers and LEDs return slider progress plus one
	 * (progress 15 gives 16), and any other device gives 2.
	 */
	public int getSetting(){
		int setting = 2; //if no setting selected, off or stop
		
		if(off){
			setting = 0;
		}
		else if(on){
			if(device.isDimmer() || device.isColourLEDs()){
				setting = -2;
			}
			else
				setting = 1;
			
		}
		else if(stop){ //default if no setting selected anyway
			setting = 2;
		}
		else if(device.isDimmer() || device.isColourLEDs()){ 
			setting =  dimmer_skb.getProgress() + 1;
		}
		
		return setting;
	}
	public void setSetting1(int val){
		setting1 = val;
	}
	public void setSetting2(int val){
		setting2 = val;
	}
	public int getSetting1(){
		return setting1;
	}
	public int getSetting2(){
		return setting2;
	}
	public boolean getStop(){
		return stop;
	}
	public void setDelayMode(){
		up_btn.setVisibility(View.VISIBLE);
		setdelay_btn.setVisibility(View.VISIBLE);
		dimmer_skb.setVisibility(View.GONE);
		on_btn.setVisibility(View.GONE);
		off_btn.setVisibility(View.GONE);
		check_btn.setVisibility(View.GONE);
		stop_btn.setVisibility(View.GONE);
	}

	/**
	 * Publishes this row through the static Home.eventDeviceView, then passes mode "event", the
	 * device's zone name and its id as extras; it needs a device, and only the more button calls
	 * it.
	 */
	protected void launchLEDActivity() {
		if (context != null) {
			Intent intent = new Intent(context, LEDActivity.class);
			Home.eventDeviceView = this;
			intent.putExtra("mode", "event");
			intent.putExtra("zoneName", device.getZoneName());
			intent.putExtra("deviceId", device.getId());
			context.startActivity(intent);
		}
	} 
	
	/**
	 * True only for rows built with the event constructor.
	 */
	public boolean isEvent() {
		return event != null;
	}
	public Event getEvent() {
		return event;
	}
}
