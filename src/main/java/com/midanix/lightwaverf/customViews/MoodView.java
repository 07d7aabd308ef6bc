/*
 * Shows one mood as a row whose main button recalls the mood over UDP and whose save button, or
 * the pair button in edit mode, stores the current settings as that mood. Both store buttons share
 * one listener, which sends the store command, marks the mood paired, switches to the recall
 * button and saves Home. Commands are built from the mood's zero-based zone and mood ids plus one,
 * followed by a text label. An all-off mood uses its own icon and command, sends no store command,
 * and starts with its recall button as if paired. Lock state and the paired flag decide which of
 * the recall and save buttons is shown.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Device;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.Mood;
import com.midanix.lightwaverf.model.Zone;
import com.midanix.lightwaverf.udp.UdpSend;

public class MoodView extends BaseDeviceView {

    private final String TAG="MoodView";
	protected Context context;
	protected Mood mood;
	public GlowButton setmood_btn;
	public ImageButton pair_btn;
	public ImageButton savemood_btn;
	protected boolean editing = false;

	
	public MoodView(final Context context, final Device device) {
		super(context);
		this.context = context;
		this.mood = device.getMood();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myLayout = inflater.inflate(R.layout.mood_view, null);
        addView(myLayout);
    	initBase(device);
        setmood_btn = (GlowButton)this.findViewById(R.id.setmood_btn);
    	if (mood.isAllOff())
    		setmood_btn.initIds(R.drawable.all_off_ll, R.drawable.alloff_btn);
    	else
    		setmood_btn.initIds(R.drawable.set_mood_ll , R.drawable.startmood_btn);
        setmood_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mood != null) {
			        setmood_btn.clicked(true);
			        String cmd;
			        Zone zone = mood.getZone();
			        String msg;
					// Example: zone id 0, mood id 2, zone "Lounge", mood "Relax" gives
					// R1FmP3|Lounge|Mood Relax; with no zone it is R1FmP3|Mood|Relax, and an
					// all-off mood in that zone gives R1Fa|Lounge|Mood Relax.
					if (zone == null)
			        	msg = "|Mood|" + mood.getName();
			        else
						msg = "|" + zone.getName() + "|Mood " + mood.getName();
					if (mood.isAllOff())
				        cmd = "R" + (mood.getZoneId()+1) + "Fa" + msg;
					else
						cmd = "R" + (mood.getZoneId()+1) + "FmP" + (mood.getId()+1) + msg;
					UdpSend.send(cmd);
				}
			}
        });
        // Shared by savemood_btn and pair_btn, so storing from the row or from edit mode behaves
        // the same.
        OnClickListener pairListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
			    Log.d(TAG, "Store mood " + mood);						
				if (mood != null) {
					String msg;
					Zone zone = mood.getZone();
			        if (zone == null)
			        	msg = "|" + mood.getName() + " stored";
			        else
						msg = "|" + zone.getName() + "|Mood stored";
					// An all-off mood sends nothing here but is still marked paired and saved.
					if (!mood.isAllOff()) {
				        String cmd = "R" + (mood.getZoneId()+1) + "FsP" + (mood.getId()+1) + msg;
						UdpSend.send(cmd);
					}
			        // setPaired must come before endPairing, whose updateLocked call, made when
			        // not editing, reads the paired flag to choose the recall button.
			        mood.setPaired(true);
			        endPairing();
					Home.save();
				}				
			}
        };
		savemood_btn = (ImageButton)this.findViewById(R.id.savemood_btn);
		savemood_btn.setOnClickListener(pairListener);
		pair_btn = (ImageButton)this.findViewById(R.id.pair_btn);
		pair_btn.setOnClickListener(pairListener);
		// Hidden until startEdit shows it for a mood that is not all-off.
		pair_btn.setVisibility(View.GONE);
		endEdit();
        if (mood != null) {
	        // All-off moods skip pairing, so their recall button shows even when unpaired.
	        if (mood.isPaired() || mood.isAllOff()) {
	        	endPairing();
	        } else {
	        	startPairing();
	        }
        }
        setmood_btn.bringToFront();
        // For an all-off mood the BELOW rule is cleared from up_btn and lock_btn, so they are no
        // longer placed under another view.
        if (mood != null && mood.isAllOff()) {
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)up_btn.getLayoutParams();
    		params.addRule(RelativeLayout.BELOW, 0);
    		up_btn.setLayoutParams(params);
    		params = (RelativeLayout.LayoutParams)lock_btn.getLayoutParams();
    		params.addRule(RelativeLayout.BELOW, 0);
    		lock_btn.setLayoutParams(params);
        }
		updateLocked();
	}

	/**
	 * Main view has started editing device. Make changes appropriate to that device type.
	 */
	@Override
	public void startEdit(boolean all) {
		super.startEdit(all);
        setmood_btn.setVisibility(View.GONE);
        savemood_btn.setVisibility(View.GONE);
        // An all-off mood keeps a fixed label instead of the name field, hides its icon while
        // keeping its space, and gets no pair button.
        if (mood != null && mood.isAllOff()) {
    		name_txt.setVisibility(View.GONE);
    		name_lbl.setVisibility(View.VISIBLE);
    		icon_btn.setVisibility(View.INVISIBLE);
    		pair_btn.setVisibility(View.GONE);
        } else
    		pair_btn.setVisibility(View.VISIBLE);
		lock_btn.setVisibility(View.GONE);
		editing = true;
	}
	
	/**
	 * Main view has ended editing device. Make changes appropriate to that device type.
	 */
	@Override
	public void endEdit() {
		super.endEdit();
		pair_btn.setVisibility(View.GONE);
		// Shows the recall button for a paired mood and the save button otherwise, each raised
		// above its siblings.
		if (mood != null && mood.isPaired()) {
			setmood_btn.setVisibility(View.VISIBLE);
			setmood_btn.bringToFront();
		}
		else {
			savemood_btn.setVisibility(View.VISIBLE);
			savemood_btn.bringToFront();
		}
		if (mood != null && mood.isAllOff()) {
			icon_btn.setVisibility(View.VISIBLE);
		}
		editing = false;
		updateLocked();
	}
	
	public void startPairing() {
		super.startPairing();
		if (mood != null) {
			if (!mood.isPaired()) {
				setmood_btn.setVisibility(View.GONE);
				savemood_btn.setVisibility(View.VISIBLE);
				savemood_btn.bringToFront();
			}
		}
	}
	
	public void endPairing() {
		super.endPairing();
		if (!editing) {
			setmood_btn.setVisibility(View.VISIBLE);
			savemood_btn.setVisibility(View.GONE);
			setmood_btn.bringToFront();
			updateLocked();
		}
	}

	public Mood getMood() {
		return mood;
	}

	@Override
	protected void updateLocked() {
		super.updateLocked();
		// Moods never show lockOff_btn, whatever the lock state.
		lockOff_btn.setVisibility(View.GONE);
		if (device != null) {
			if (device.locked) {
				setmood_btn.setVisibility(View.GONE);
				lockOff_btn.setVisibility(View.GONE);
				savemood_btn.setVisibility(View.GONE);
			} else {
				if (mood != null) {
					// Only the button matching the paired flag is made visible; the other keeps
					// whatever visibility it had.
					if (mood.isPaired()) {
						setmood_btn.setVisibility(View.VISIBLE);
						setmood_btn.bringToFront();
					} else {
						savemood_btn.setVisibility(View.VISIBLE);
						savemood_btn.bringToFront();
					}
				}
			}
		}
	}

}
