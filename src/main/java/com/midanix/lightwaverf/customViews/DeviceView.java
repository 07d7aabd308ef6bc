/*
 * A row for an on/off device with on, off and pair buttons, whose visibility follows three states:
 * editing, pairing and locked. The constructor inflates the layout and binds the base view to the
 * device. It then wires the on/off buttons, settles into the non-editing layout, and starts or
 * ends pairing from the device's paired flag. Finally it applies the lock state through
 * updateLocked, which is also the last step of most transitions and decides which buttons remain.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Device;

public class DeviceView extends BaseDeviceView{
	public ImageButton pair_btn;
	public GlowButton on_btn;
	public GlowButton off_btn;
	
	@SuppressWarnings("deprecation")
	public DeviceView(Context context, Device _device){
		super(context);
		
		LayoutInflater  linflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    myLayout = linflater.inflate(R.layout.device_view, null);
        addView(myLayout);   
        
        initBase(_device);
         
        on_btn = (GlowButton) findViewById(R.id.on_btn);
        on_btn.initIds(R.drawable.button_on_selected, R.drawable.on_btn);
        // Each of the on and off buttons lights its own glow, clears the other's, and records 1 or
        // 0 as the device's assumed state.
        on_btn.setOnClickListener(new OnClickListener() {        	
			@Override
			public void onClick(View v) {
				on_btn.clicked(true);
				off_btn.clicked(false);
				device.setAssumedState(1);
			}
		});
        
        off_btn = (GlowButton) findViewById(R.id.off_btn);
        off_btn.initIds(R.drawable.button_off_selected, R.drawable.off_btn);
        off_btn.setOnClickListener(new OnClickListener() {        	
			@Override
			public void onClick(View v) {
				on_btn.clicked(false);
				off_btn.clicked(true);
				device.setAssumedState(0);
			}
		});
        
        pair_btn = (ImageButton) findViewById(R.id.pair_btn);       
        // endEdit puts the pair button back in its corner and runs updateLocked, and the pairing
        // state below is applied after that.
        endEdit();
        editing = false;
        if(null != _device){
        	if(_device.isPaired()){
        		endPairing();
        	}
        	else{
        		startPairing();
        	}
        }
        updateLocked();
	}
	
	@Override
	public void startEdit(boolean deleteOnly){
		super.startEdit(deleteOnly);		
		editing = true;	
		on_btn.setVisibility(View.GONE);
		off_btn.setVisibility(View.GONE);		
		pair_btn.setVisibility(View.VISIBLE);		
		// In edit mode the pair button leaves the top-right corner. A rule value of 0 removes
		// ALIGN_PARENT_RIGHT, and the button is placed under the icon button, left of
		// fulllock_btn, with no margins.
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
		pair_btn.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)pair_btn.getLayoutParams();
		// Reverses the edit layout by restoring the right-edge rule and removing BELOW and
		// LEFT_OF.
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.BELOW, 0);
		lp.addRule(RelativeLayout.LEFT_OF, 0);
		float d = context.getResources().getDisplayMetrics().density;
		// On a 1.5 density screen the margin is 6 pixels.
		lp.setMargins(0, (int)(d * 4), (int)(d * 4), 0);
		pair_btn.setLayoutParams(lp);		
		pair_btn.setOnClickListener(null);	
		updateLocked();
	}
	
	public void startPairing(){
		super.startPairing();
		on_btn.setVisibility(View.GONE);
		off_btn.setVisibility(View.GONE);		
		pair_btn.setVisibility(View.VISIBLE);
		pair_btn.setOnClickListener(new PairingOnClickListener(context, device, this));
	}
	
	public void endPairing(){		
		super.endPairing();
		// While editing, the edit layout is kept, so the on and off buttons stay hidden until
		// endEdit runs.
		if(!editing){
			on_btn.setVisibility(View.VISIBLE);
			off_btn.setVisibility(View.VISIBLE);		
			pair_btn.setVisibility(View.GONE);
			pair_btn.setOnClickListener(null);
			updateLocked();
		}
	}
	
	protected void updateLocked(){
		super.updateLocked();
		// A locked device hides all three buttons. An unlocked device shows on and off if it is
		// paired, or only the pair button with a new pairing listener if it is not. With a null
		// device nothing changes.
		if(null != device){
			if(device.locked){
				on_btn.setVisibility(View.GONE);
				off_btn.setVisibility(View.GONE);
				pair_btn.setVisibility(View.GONE);
			}
			else{
				if(device.isPaired()){
					on_btn.setVisibility(View.VISIBLE);
					off_btn.setVisibility(View.VISIBLE);
					pair_btn.setVisibility(View.GONE);
					pair_btn.setOnClickListener(null);
				}
				else{
					on_btn.setVisibility(View.GONE);
					off_btn.setVisibility(View.GONE);
					pair_btn.setVisibility(View.VISIBLE);
					pair_btn.setOnClickListener(new PairingOnClickListener(context, device, this));
				}
			}
		}
	}
}
