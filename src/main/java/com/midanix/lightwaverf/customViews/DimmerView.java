/*
 * A row for a dimmable device with on and off buttons, a collapsible slider with a percentage
 * label, and a pair button. These are switched between editing, pairing and locked layouts as in
 * DeviceView, with the slider added. The slider position is the device's 1-based assumed level
 * less 1. Dragging sends level changes to the shared Home state and to the device, and releasing
 * records the level and sets the on/off glow. updateLocked ends most transitions and uses
 * sliderShown to decide whether the slider shows.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Device;
import com.midanix.lightwaverf.model.Home;

public class DimmerView extends BaseDeviceView{
	private final String TAG = "DimmerView"; 
	/**
	 * This private field hides any device field inherited from the base view, so code in this
	 * class reads the one set in the constructor.
	 */
	private Device device;	
	protected RelativeLayout slider_lyt;
	protected ImageButton showslider_btn;
	protected SeekBar dimmer_sld;
	protected ImageButton pair_btn;
	protected GlowButton on_btn;
	protected GlowButton off_btn;
	private TextView percent_txt;
	/**
	 * Remembers whether the slider is expanded, and the layouts show slider_lyt only while it is
	 * true.
	 */
	private boolean sliderShown = true;
	
	@SuppressWarnings("deprecation")
	public DimmerView(Context context, Device _device){
		super(context);

		LayoutInflater  linflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    myLayout = linflater.inflate(R.layout.dimmer_view, null);
        addView(myLayout);   

        device = _device;
		Log.d(TAG, "device:" + device);
        initBase(device);
        
        on_btn = (GlowButton) findViewById(R.id.on_btn);
        on_btn.initIds(R.drawable.button_on_selected, R.drawable.on_btn);
        on_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {        	
				on_btn.clicked(true);
				off_btn.clicked(false);				
				// turnOn returns the new level, which moves the slider to the level's 0-based
				// position.
				int newSetting = device.turnOn();			
				dimmer_sld.setProgress(newSetting - 1);
			}
		});
        
        off_btn = (GlowButton) findViewById(R.id.off_btn);
        off_btn.initIds(R.drawable.button_off_selected, R.drawable.off_btn);
        off_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {        	
				on_btn.clicked(false);
				off_btn.clicked(true);
				int newSetting = device.turnOff();
				dimmer_sld.setProgress(newSetting);					
			}
		});
        
        slider_lyt = (RelativeLayout) findViewById(R.id.slider_lyt);
        slider_lyt.setVisibility(View.VISIBLE);
        dimmer_sld = (SeekBar) findViewById(R.id.dimmer_sld);
        showslider_btn = (ImageButton) findViewById(R.id.showslider_btn);
        showslider_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// Flips the expanded state and swaps the arrow image to match.
				sliderShown = !sliderShown;
				if(sliderShown){
					slider_lyt.setVisibility(View.VISIBLE);
					showslider_btn.setImageResource(R.drawable.dimmerup);
				}
				else{
					slider_lyt.setVisibility(View.GONE);
					showslider_btn.setImageResource(R.drawable.dimmerdown);
				}
			}
		});
        showslider_btn.setVisibility(View.GONE);
        dimmer_sld.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(null == percent_txt){
					percent_txt = (TextView)findViewById(R.id.percent_txt);
				}
				percent_txt.setText(getPercent(progress));
				// Runs for every progress change; a drag by the user updates the global state and
				// the device to the 1-based level without sending a command, while changes made in
				// code follow a state that is already set.
				if (fromUser) {
					// Home receives the 1-based level keyed by the device's hardware key, and the
					// device then takes the same level with false as the second argument.
					Home.setDeviceState(device.getHwKey(), progress + 1);
					device.setAssumedState(progress + 1,false);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release, the 0-based progress becomes the 1-based level again and is stored
				// through the one-argument setAssumedState. Only level 1 (progress 0) counts as
				// off, so progress 5 stores 6 and lights the on button.
				int newVal = seekBar.getProgress() + 1;
				device.setAssumedState(newVal);
				boolean isOn = newVal > 1 ? true : false;
				on_btn.clicked(isOn);
				off_btn.clicked(!isOn);
			}			
        });
        // Progress is the stored 1-based state less 1. This fires onProgressChanged before
        // percent_txt is assigned below, which is why the listener looks it up lazily.
        dimmer_sld.setProgress(device.getAssumedState() - 1);
        pair_btn = (ImageButton) findViewById(R.id.pair_btn);
        // endEdit here also runs updateLocked, and the pairing state is applied afterwards from
        // the device's paired flag.
        editing = false;
        endEdit();
        
        if(null != device){
        	if(device.isPaired()){
        		endPairing();
        	}
        	else{
        		startPairing();
        	}
        }
        // Sets the label from the stored level once more, now that percent_txt has been found.
        percent_txt = (TextView)findViewById(R.id.percent_txt);
        percent_txt.setText(getPercent());
        updateLocked();
	}
		
	/**
	 * Maps progress to a multiple of 5 by scaling against 31 and truncating. For example, progress
	 * 15 gives 15/31*20 = 9.68, which is cut to 9 and shown as "45%"; 31 gives "100%" and 0 gives
	 * "0%".
	 */
	private String getPercent(int val){
		return new Integer((int)((val / 31f) * 20) * 5).toString() + "%";
	}
	
	/**
	 * Applies the same mapping to the stored level less 1, so level 32 shows "100%". With no
	 * device the label is empty.
	 */
	private String getPercent(){
		if(device == null){
			return "";
		}
		else{
			return new Integer((int)(((device.getAssumedState() - 1) / 31f) * 20) * 5).toString() + "%";
		}
	}
	
	@Override
	public void startEdit(boolean deleteOnly){
		super.startEdit(deleteOnly);		
		editing = true;	
		on_btn.setVisibility(View.GONE);
		off_btn.setVisibility(View.GONE);		
		pair_btn.setVisibility(View.VISIBLE);		
		slider_lyt.setVisibility(View.GONE);
		showslider_btn.setVisibility(View.GONE);
		// As in DeviceView, edit mode removes the right-edge rule and places the pair button under
		// the icon, left of fulllock_btn. The slider and its toggle are hidden as well.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)pair_btn.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		lp.addRule(RelativeLayout.BELOW, R.id.icon_btn);
		lp.addRule(RelativeLayout.LEFT_OF, R.id.fulllock_btn);
		lp.setMargins(0, 0, 0, 0);
		pair_btn.setLayoutParams(lp);		
		pair_btn.setOnClickListener(new PairingOnClickListener(context, device, this));
	}
	
	@Override
	public void endEdit(){
		super.endEdit();
		editing = false;	
		// The slider returns only if it was expanded. On and off are shown here, and updateLocked
		// at the end hides them again for locked or unpaired devices.
		if(sliderShown){
			slider_lyt.setVisibility(View.VISIBLE);
		}
		on_btn.setVisibility(View.VISIBLE);
		off_btn.setVisibility(View.VISIBLE);
		pair_btn.setVisibility(View.GONE);
		showslider_btn.setVisibility(View.GONE);		
		if(sliderShown){
			slider_lyt.setVisibility(View.VISIBLE);
		}
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)pair_btn.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.BELOW, 0);
		lp.addRule(RelativeLayout.LEFT_OF, 0);
		float d = context.getResources().getDisplayMetrics().density;
		lp.setMargins(0, (int)(d * 4), (int)(d * 4), 0);
		pair_btn.setLayoutParams(lp);		
		pair_btn.setOnClickListener(null);	
		updateLocked();
	}
	
	public void startPairing(){
		super.startPairing();
		on_btn.setVisibility(View.GONE);
		off_btn.setVisibility(View.GONE);		
		showslider_btn.setVisibility(View.GONE);
		pair_btn.setVisibility(View.VISIBLE);		
		pair_btn.setOnClickListener(new PairingOnClickListener(context, getDevice(), this));
		// Pairing hides the slider along with on and off. endPairing does not show it again
		// directly but leaves that to updateLocked.
		slider_lyt.setVisibility(View.GONE);
	}
	
	public void endPairing(){
		super.endPairing();
		// While editing, nothing is shown again, so the edit layout survives a pairing that ends
		// mid-edit.
		if(!editing){
			on_btn.setVisibility(View.VISIBLE);
			off_btn.setVisibility(View.VISIBLE);
			showslider_btn.setVisibility(View.GONE);
			pair_btn.setVisibility(View.GONE);
			pair_btn.setOnClickListener(null);
			updateLocked();
		}
	}
	
	protected void updateLocked(){
		super.updateLocked();
		if(null != device){
			// Locked hides every control. Paired shows on, off and the slider if it is expanded,
			// and unpaired shows only the pair button with a fresh listener. showslider_btn stays
			// hidden in every branch.
			if(device.locked){
				on_btn.setVisibility(View.GONE);
				off_btn.setVisibility(View.GONE);
				showslider_btn.setVisibility(View.GONE);
				slider_lyt.setVisibility(View.GONE);
				pair_btn.setVisibility(View.GONE);
			}
			else{
				if(device.isPaired()){
					on_btn.setVisibility(View.VISIBLE);
					off_btn.setVisibility(View.VISIBLE);
					showslider_btn.setVisibility(View.GONE);
					pair_btn.setVisibility(View.GONE);
					pair_btn.setOnClickListener(null);
					if(sliderShown){
						slider_lyt.setVisibility(View.VISIBLE);
					}
				}
				else{
					on_btn.setVisibility(View.GONE);
					off_btn.setVisibility(View.GONE);
					showslider_btn.setVisibility(View.GONE);
					slider_lyt.setVisibility(View.GONE);
					pair_btn.setVisibility(View.VISIBLE);
					pair_btn.setOnClickListener(new PairingOnClickListener(context, device, this));
				}
			}
		}
	}
}
