/*
 * Shows one device as open, close and stop buttons; each press highlights only that button and
 * sends the matching call to the Device. A pair button replaces the three buttons while editing or
 * while the device is unpaired: startEdit moves it below the icon with a pairing listener, and
 * endEdit moves it back to the top right and clears the listener. The constructor runs endEdit,
 * then startPairing or endPairing by the paired flag, then updateLocked, which hides everything
 * for a locked device. The editing flag keeps endPairing from undoing the edit layout.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Device;

public class OpenCloseView extends BaseDeviceView {

    public GlowButton open_btn, close_btn, stop_btn;
	public ImageButton pair_btn;
	
	public OpenCloseView(final Context context, final Device device) {
		super(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myLayout = inflater.inflate(R.layout.openclose_view, null);
        addView(myLayout);		    
        initBase(device);
        open_btn = (GlowButton)this.findViewById(R.id.open_btn);
        open_btn.initIds(R.drawable.button_open_selected , R.drawable.open_btn);
        open_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the button last pressed stays highlighted; the other two are cleared.
				open_btn.clicked(true);
				close_btn.clicked(false);
				stop_btn.clicked(false);
				device.open();
			}
        });
        close_btn = (GlowButton)this.findViewById(R.id.close_btn);
        close_btn.initIds(R.drawable.button_close_selected , R.drawable.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open_btn.clicked(false);
				close_btn.clicked(true);
				stop_btn.clicked(false);
				device.close();
			}
        });
        stop_btn = (GlowButton)this.findViewById(R.id.stop_btn);
        stop_btn.initIds(R.drawable.button_stop_selected , R.drawable.stop_btn);
        stop_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open_btn.clicked(false);
				close_btn.clicked(false);
				stop_btn.clicked(true);
				device.stop();
			}
        });
		pair_btn = (ImageButton)this.findViewById(R.id.pair_btn);
		// editing starts false, so endPairing below restores the three buttons.
		editing = false;
        endEdit();
        if (device != null) {
	        if (device.isPaired()) {
	        	endPairing();
	        } else {
	        	startPairing();
	        }
        }
        // Runs last so a locked device hides the controls set up above.
        updateLocked();
	}

	/**
	 * Main view has started editing device. Make changes appropriate to that device type.
	 */
	@Override
	public void startEdit(boolean all) {
		super.startEdit(all);
		editing = true;
		open_btn.setVisibility(View.GONE);
		close_btn.setVisibility(View.GONE);
		stop_btn.setVisibility(View.GONE);
		pair_btn.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pair_btn.getLayoutParams();
		// The parent-right anchor is dropped so the button sits left of fulllock_btn below the
		// icon, with its margins reset to 0.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		params.addRule(RelativeLayout.BELOW, R.id.icon_btn);
		params.addRule(RelativeLayout.LEFT_OF, R.id.fulllock_btn);
		params.setMargins(0, 0, 0, 0);
		pair_btn.setLayoutParams(params);
		// A pairing listener lets the device be paired again while in edit mode.
		pair_btn.setOnClickListener(new PairingOnClickListener(context, device, this));
		stop_btn.setVisibility(View.GONE);
	}
	
	/**
	 * Main view has ended editing device. Make changes appropriate to that device type.
	 */
	@Override
	public void endEdit() {
		super.endEdit();
		editing = false;
		open_btn.setVisibility(View.VISIBLE);
		close_btn.setVisibility(View.VISIBLE);
		stop_btn.setVisibility(View.VISIBLE);
		pair_btn.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pair_btn.getLayoutParams();
		// This restores the top-right position. The margin is 4 times the density, so a density
		// of 2.75 gives 11px.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		// The edit-mode BELOW and LEFT_OF rules are removed so only the parent-right anchor places
		// the button.
		params.addRule(RelativeLayout.BELOW, 0);
		params.addRule(RelativeLayout.LEFT_OF, 0);
		float scale = context.getResources().getDisplayMetrics().density;
		params.setMargins(0, (int)(scale * 4), (int)(scale * 4), 0);
		pair_btn.setLayoutParams(params);
		// updateLocked may reinstall a listener and show the button again if the device is
		// unpaired and unlocked.
		pair_btn.setOnClickListener(null);
		updateLocked();
	}
	/**
	 * Shows only the pair button, with a listener built from getDevice().
	 */
	public void startPairing() {
		super.startPairing();
        open_btn.setVisibility(View.GONE);
        close_btn.setVisibility(View.GONE);
        stop_btn.setVisibility(View.GONE);
		pair_btn.setVisibility(View.VISIBLE);
		pair_btn.setOnClickListener(new PairingOnClickListener(context, getDevice(), this));
		stop_btn.setVisibility(View.GONE);
	}
	
	public void endPairing() {
		super.endPairing();
		// While editing, the layout from startEdit stays in place.
		if (!editing) {
	        open_btn.setVisibility(View.VISIBLE);
	        close_btn.setVisibility(View.VISIBLE);
	        stop_btn.setVisibility(View.VISIBLE);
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
		        open_btn.setVisibility(View.GONE);
		        close_btn.setVisibility(View.GONE);
		        stop_btn.setVisibility(View.GONE);
		        pair_btn.setVisibility(View.GONE);
			} else {
				if (device.isPaired()) {
			        open_btn.setVisibility(View.VISIBLE);
			        close_btn.setVisibility(View.VISIBLE);
			        stop_btn.setVisibility(View.VISIBLE);
					pair_btn.setVisibility(View.GONE);
					pair_btn.setOnClickListener(null);
				} else {
			        open_btn.setVisibility(View.GONE);
			        close_btn.setVisibility(View.GONE);
			        stop_btn.setVisibility(View.GONE);
					pair_btn.setVisibility(View.VISIBLE);
					pair_btn.setOnClickListener(new PairingOnClickListener(context, device, this));
				}
			}
		}
	}
	

}
