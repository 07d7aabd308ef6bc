/*
 * Shows one dimmable device as a row of on, off, dimmer and more controls, and swaps them for a
 * pair button when the device is being edited or is unpaired, or hides them all when it is locked.
 * The constructor inflates led_view, calls initBase, wires each control to the Device, then runs
 * endEdit, then startPairing or endPairing by the paired flag, and finally updateLocked, so lock
 * and pairing state get the last say. A button press sets the slider from the value the device
 * returns, and releasing the slider sets the device state and highlights the matching button. The
 * editing flag set by startEdit and endEdit keeps endPairing from undoing the edit layout.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.activity.LEDActivity;
import com.midanix.lightwaverf.model.Device;
import com.midanix.lightwaverf.model.Home;

public class LEDView extends BaseDeviceView {
    private boolean sliderShown = true;
    protected LinearLayout slider_lyt;
    protected SeekBar dimmer_sld;
    /**
     * Context kept for starting LEDActivity; launchLEDActivity does nothing if it is null.
     */
    protected Context parent;
    protected GlowButton on_btn, off_btn;
    protected ImageButton pair_btn, more_btn;
	
	public LEDView(final Context context, final Device device) {
		
        super(context);
        parent = context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root ignores the layout_ attributes on led_view's root element;
        // the result is then added to this layout by addView.
        myLayout = inflater.inflate(R.layout.led_view, null);
        addView(myLayout);		    
        // initBase runs before the lookups and state methods below, which call the superclass
        // versions and read device and context.
        initBase(device);

        // Initialise main control
        on_btn = (GlowButton)this.findViewById(R.id.on_btn);
        on_btn.initIds(R.drawable.button_on_selected, R.drawable.on_btn);
        on_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Highlights on and clears off, so only one of the pair shows as selected.
                on_btn.clicked(true);
                off_btn.clicked(false);
                // The value returned by the device, less 1, becomes the slider position, so the
                // slider follows the on/off state without a separate lookup.
                int newSetting = device.turnOn();
                dimmer_sld.setProgress(newSetting - 1);
			}
        });
        off_btn = (GlowButton)this.findViewById(R.id.off_btn);
        off_btn.initIds(R.drawable.button_off_selected, R.drawable.off_btn);
        off_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        on_btn.clicked(false);
		        off_btn.clicked(true);
		        int newSetting = device.turnOff();
		        dimmer_sld.setProgress(newSetting);
			}
        });
        slider_lyt = (LinearLayout)this.findViewById(R.id.slider_lyt);
        slider_lyt.setVisibility(View.VISIBLE);
        dimmer_sld = (SeekBar)this.findViewById(R.id.dimmer_sld);
        more_btn = (ImageButton)this.findViewById(R.id.more_btn);
        more_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                launchLEDActivity();
			}
        });
    	// A drag updates Home at once, but the device's assumed state and the button highlights
    	// change only when the finger lifts. Example: releasing at progress 0 stores 1 and selects
    	// off; releasing at progress 4 stores 5 and selects on.
    	dimmer_sld.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
		        int progress = seekBar.getProgress()+1;
		        device.setAssumedState(progress);
		        // A one-based state of 1 counts as off; anything higher counts as on.
		        boolean isOn = progress > 1;
		        on_btn.clicked(isOn);
		        off_btn.clicked(!isOn);
			}
			public void onStartTrackingTouch(SeekBar seekBar){
		    }
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    	// This runs on every progress change, including the setProgress calls made from
		    	// the on/off buttons and the initial setProgress below; only a drag by the user
		    	// gives Home a new state, one-based as setAssumedState receives it.
		    	if (fromUser) Home.setDeviceState(device.getHwKey(), progress + 1);
		    }
		});
    	// The one-based stored state less 1 is the slider position.
    	dimmer_sld.setProgress(device.getAssumedState() - 1);

        // Initialise pair button
        pair_btn = (ImageButton)this.findViewById(R.id.pair_btn);
		// editing starts false, so endPairing below restores the normal controls rather than
		// skipping them.
		editing = false;
        endEdit();
        // The paired flag picks whether the first layout shows the controls or the pair button.
        if (device != null) {
	        if (device.isPaired()) {
	        	endPairing();
	        } else {
	        	startPairing();
	        }
        }
		// Runs last so a locked device hides everything, whatever the pairing branch above showed.
		updateLocked();
	}

	/**
	 * Main view has started editing device. Make changes appropriate to that device type.
	 */
	@Override
	public void startEdit(boolean all) {
		// Edit mode hides all controls and shows the pair button, moved below the icon and left of
		// fulllock_btn, with a pairing listener so the device can be paired again while editing.
		super.startEdit(all);
		editing = true;
		on_btn.setVisibility(View.GONE);
		off_btn.setVisibility(View.GONE);
		pair_btn.setVisibility(View.VISIBLE);
		slider_lyt.setVisibility(View.GONE);
		more_btn.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pair_btn.getLayoutParams();
		// The parent-right anchor is dropped so it cannot pull the button away from its new
		// LEFT_OF position.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		params.addRule(RelativeLayout.BELOW, R.id.icon_btn);
		params.addRule(RelativeLayout.LEFT_OF, R.id.fulllock_btn);
		params.setMargins(0, 0, 0, 0);
		pair_btn.setLayoutParams(params);
		pair_btn.setOnClickListener(new PairingOnClickListener(context, device, this));
	}
	
	/**
	 * Main view has ended editing device. Make changes appropriate to that device type.
	 */
	@Override
	public void endEdit() {
		super.endEdit();
		editing = false;
		if (sliderShown) slider_lyt.setVisibility(View.VISIBLE);
		on_btn.setVisibility(View.VISIBLE);
		off_btn.setVisibility(View.VISIBLE);
		pair_btn.setVisibility(View.GONE);
		more_btn.setVisibility(View.VISIBLE);
		if (sliderShown) slider_lyt.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pair_btn.getLayoutParams();
		// Non-zero values re-enable a verb rule, and 0 removes it. The margins are density-scaled,
		// so a density of 1.5 gives 6px.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		params.addRule(RelativeLayout.BELOW, 0);
		params.addRule(RelativeLayout.LEFT_OF, 0);
		float scale = context.getResources().getDisplayMetrics().density;
		params.setMargins(0, (int)(scale * 4), (int)(scale * 4), 0);
		pair_btn.setLayoutParams(params);
		// Clearing the listener leaves the hidden button inert; updateLocked then reinstalls one
		// and shows the button again if the device is unpaired and not locked.
		pair_btn.setOnClickListener(null);
		updateLocked();
	}

	@Override
	public void startPairing() {
		super.startPairing();
        on_btn.setVisibility(View.GONE);
        off_btn.setVisibility(View.GONE);
        more_btn.setVisibility(View.GONE);
		pair_btn.setVisibility(View.VISIBLE);
		pair_btn.setOnClickListener(new PairingOnClickListener(context, getDevice(), this));
		slider_lyt.setVisibility(View.GONE);
	}
	
	@Override
	public void endPairing() {
		super.endPairing();
		// While editing, the layout from startEdit is left as is; endEdit calls updateLocked
		// later.
		if (!editing) {
	        on_btn.setVisibility(View.VISIBLE);
	        off_btn.setVisibility(View.VISIBLE);
	        more_btn.setVisibility(View.VISIBLE);
			pair_btn.setVisibility(View.GONE);
			pair_btn.setOnClickListener(null);
			updateLocked();
		}
	}

	@Override
	protected void updateLocked() {
		super.updateLocked();
		if (device != null) {
			if (device.locked) {
		        on_btn.setVisibility(View.GONE);
		        off_btn.setVisibility(View.GONE);
		        more_btn.setVisibility(View.GONE);
				slider_lyt.setVisibility(View.GONE);
		        pair_btn.setVisibility(View.GONE);
			} else {
				if (device.isPaired()) {
			        on_btn.setVisibility(View.VISIBLE);
			        off_btn.setVisibility(View.VISIBLE);
			        more_btn.setVisibility(View.VISIBLE);
					pair_btn.setVisibility(View.GONE);
					pair_btn.setOnClickListener(null);
					if (sliderShown) slider_lyt.setVisibility(View.VISIBLE);
				} else {
			        on_btn.setVisibility(View.GONE);
			        off_btn.setVisibility(View.GONE);
			        more_btn.setVisibility(View.GONE);
					slider_lyt.setVisibility(View.GONE);
					pair_btn.setVisibility(View.VISIBLE);
					pair_btn.setOnClickListener(new PairingOnClickListener(context, device, this));
				}
			}
		}
	}
	

	/**
	 * Start activity to change the on brightness for a zone.
	 */
	protected void launchLEDActivity() {
        // Passes zone mode and the device's zone name and id as extras to LEDActivity.
        if (parent != null) {
        	Intent intent = new Intent (parent, LEDActivity.class);
        	intent.putExtra("mode", "zone");
        	intent.putExtra("zoneName", device.getZoneName());
        	intent.putExtra("deviceId", device.getId());
        	parent.startActivity(intent);
        }		
	}
}
