/*
 * Shows twenty colour buttons for one device, found from the zone name and device id passed in the
 * intent extras. In "zone" mode a colour tap is sent straight to the hardware over UDP and the
 * cycle button sends its own command, while Done is hidden and Cancel is relabelled. In "event"
 * mode a tap only records the colour index in setting1, the cycle button is hidden, and Done
 * copies setting1 and setting2 onto the EventDeviceView shared through Home before closing. Resume
 * and pause keep Home's count of visible activities in step.
 */
package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.customViews.EventDeviceView;
import com.midanix.lightwaverf.model.Device;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.Zone;
import com.midanix.lightwaverf.udp.UdpSend;

import java.util.ArrayList;

public class LEDActivity extends Activity {

	private Device device;
	private String mode;
	/**
	 * setting1 holds the chosen colour index (0 to 19) in event mode; Done writes both values onto
	 * the event action.
	 */
	private int setting1, setting2;
	private ArrayList<ImageButton> colour_btns;
	private ArrayList<Button> cycle_btns;
	private LEDActivity activity;
	private EventDeviceView eventDeviceView;
	private String TAG = "LEDActivity";
	/**
	 * Resource ids of the twenty colour buttons in screen order; a button's position here is also
	 * its tag and its colour index.
	 */
	private int[] colour_ids = new int[20];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.led_activity);

		// Get the ID of the zone and device to be shown
		Bundle extras = getIntent().getExtras();
		// The caller must pass zoneName, deviceId and mode; mode must not be null, because it is
		// compared with equals here and in every listener.
		Zone zone = Home.getZoneNamed(extras.getString("zoneName"));
		device = zone.getDeviceById(extras.getInt("deviceId"));
		mode = extras.getString("mode");
		if (mode.equals("event")) {
			// This reference may be null, in which case Done closes the screen without changing
			// anything.
			eventDeviceView = Home.eventDeviceView;
			// Done without a tap keeps the colour the action already has.
			if (eventDeviceView != null) setting1 = eventDeviceView.getSetting1();
		}

		activity = this;

		// Load the colour button IDs into an array to be used in a for/next loop
		// as its easier to handle the buttons via an arraylist rather than via many variables
		colour_ids[0] = R.id.led_btn01;
		colour_ids[1] = R.id.led_btn02;
		colour_ids[2] = R.id.led_btn03;
		colour_ids[3] = R.id.led_btn04;
		colour_ids[4] = R.id.led_btn05;
		colour_ids[5] = R.id.led_btn06;
		colour_ids[6] = R.id.led_btn07;
		colour_ids[7] = R.id.led_btn08;
		colour_ids[8] = R.id.led_btn09;
		colour_ids[9] = R.id.led_btn10;
		colour_ids[10] = R.id.led_btn11;
		colour_ids[11] = R.id.led_btn12;
		colour_ids[12] = R.id.led_btn13;
		colour_ids[13] = R.id.led_btn14;
		colour_ids[14] = R.id.led_btn15;
		colour_ids[15] = R.id.led_btn16;
		colour_ids[16] = R.id.led_btn17;
		colour_ids[17] = R.id.led_btn18;
		colour_ids[18] = R.id.led_btn19;
		colour_ids[19] = R.id.led_btn20;

		// Setup the colour buttons
		colour_btns = new ArrayList<ImageButton>();
		for (int i = 0; i < 20; i++) {
			 ImageButton btn = (ImageButton) findViewById(colour_ids[i]);
			 colour_btns.add(btn);
			 if (btn != null) {
				// The tag lets one listener per button read back which colour index was pressed.
				btn.setTag(i);
				btn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Log.d(TAG,"Colour button " + v.getTag() + " pressed");
						// Every button gets its normal icon back first, so only the pressed one
						// shows as selected.
						clearColourButtons();
						int id = Integer.parseInt(v.getTag().toString());

						// Selected icons follow the 20 normal colour icons in the drawable IDs
						v.setBackgroundDrawable(getResources().getDrawable(R.drawable.led_btns0001+id+20));

						// In zone mode the colour is applied at once; for index 3 the message is
						// the hardware key followed by "F*cP3".
						if ( mode.equals("zone") ) {
							UdpSend.send(device.getHwKey()+"F*c"+"P"+id);
						} else {
							// In event mode nothing is sent; the index waits in setting1 until
							// Done is pressed.
							setting1 = Integer.parseInt(v.getTag().toString());
						}
					}
				});	
			 }
		}
		
		// Set the header text to the device name
		TextView header_txt = (TextView) findViewById(R.id.header_txt);
		    if(header_txt != null){
		    	if (device != null) {
		    		header_txt.setText(device.getName());
		    	}
		}
		
		// Setup the cancel button
		Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Cancel pressed");
				finish();
			}
		});
		// In zone mode every tap has already been sent, so Cancel only leaves the screen and Done
		// is hidden below.
		if ( mode.equals("zone") ) {
			cancel_btn.setText(getResources().getString(R.string.back));
		}
		
		// Setup the done button
		Button done_btn = (Button) findViewById(R.id.done_btn);
		done_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Done pressed");
				if (mode.equals("event")) {
					if ( eventDeviceView != null) {
						eventDeviceView.setSetting1(setting1);
						eventDeviceView.setSetting2(setting2);
					}
				}
				finish();
			}
		});
		if ( mode.equals("zone") ) {
			done_btn.setVisibility(View.GONE);
		}
		
		// Setup the cycle button
		Button cycle_btn = (Button) findViewById(R.id.cycle_btn);
		cycle_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Cycle pressed");
				if ( mode.equals("zone") ) {
					UdpSend.send(device.getHwKey()+"F*y");
				} else {
					setting2 = 0;
				}
			}
		});
		if ( mode.equals("event") ) {
			cycle_btn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The normal icon for tag n is the drawable id led_btns0001 plus n, so tag 5 uses led_btns0001
	 * + 5, while its selected icon is led_btns0001 + 25.
	 */
	private void clearColourButtons() {
		int id = 0;
		for(ImageButton btn : colour_btns) {
			// Drawable ID of the first normal colour icon
			id = R.drawable.led_btns0001;
			id += Integer.parseInt(btn.getTag().toString());
			btn.setBackgroundDrawable(getResources().getDrawable(id));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Home counts visible activities; onPause takes this one off again.
		Home.incActivityCount(TAG);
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
}
