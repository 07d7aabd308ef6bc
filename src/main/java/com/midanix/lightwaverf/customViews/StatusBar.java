/*
 * A status strip with a remote-connection icon and a home-network icon. Callers report state
 * through updateRemoteUI and updateHomeUI. Each call stores its flag and reschedules one shared
 * runnable 100 ms later, so a burst of updates produces a single redraw with the latest values.
 * The runnable swaps icon images to match the stored flags and rechecks the home flag against
 * Home's SSIDs. hideBackground switches the strip's background between transparent and grey.
 */
package com.midanix.lightwaverf.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Home;

/**
 * Custom view made up of a set of icons to indicate current setting
 * to the user 
 * 
 */
public class StatusBar extends LinearLayout {
	
	private StatusBar me;
	private ImageView remote_img;
	private ImageView home_img;
	/**
	 * These hold the last state drawn on each icon; remote_ui lets the runnable skip the remote
	 * icon when nothing changed.
	 */
	private boolean home_ui = true;
	private boolean remote_ui = true;
	private boolean remote;
	private boolean home;
	
	public StatusBar(Context context) {
		super(context);
		inflate(context);
	}

	public StatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context);
		 }

	@SuppressLint("NewApi")
	public StatusBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context);
		 }
	
	private void inflate(Context context) {
        View.inflate(context, R.layout.status_bar, this);
        me = this;
        remote_img = (ImageView)findViewById(R.id.remote);
        home_img = (ImageView)findViewById(R.id.home);
        // Hide home icon when no home network is configured
        if (Home.getSSID().equals("")) home_img.setVisibility(View.INVISIBLE);
        
    }
	
    /**
     * Bound to the thread that creates the bar, so the redraw runnable runs there.
     */
    private final Handler updateUI_hdlr = new Handler();
    private final Runnable updateUI_rn = new Runnable() {
    	public void run() {
   			// The remote icon is redrawn only when the requested state differs from the one shown.
   			if (remote_img != null && remote_ui != remote) {
   	   			remote_ui = remote;
   	   			if (remote) remote_img.setImageResource(R.drawable.icon_wifi0002);
   	   			else remote_img.setImageResource(R.drawable.icon_wifi0001);
   				}
   			if (home_img != null) {
   	   			home_ui = home;
   	   			// A true home flag holds only while the configured SSID equals the current one;
   	   			// otherwise the field itself becomes false and the icon shows the away image.
   	   			if (home) home = Home.getSSID().equals(Home.getCurrentSSID());
   	   			if (home) home_img.setImageResource(R.drawable.icon_home1);
   	   			else home_img.setImageResource(R.drawable.icon_home2);
   				}
 			if (Home.getSSID().equals("")) home_img.setVisibility(View.INVISIBLE);
 			else home_img.setVisibility(View.VISIBLE);
         	}
    	};
    	
	public void updateRemoteUI(boolean _remote) {
   		remote = _remote;
    	// Removing before posting keeps at most one redraw pending. For example, calling
    	// updateRemoteUI and then updateHomeUI 50 ms apart gives one run about 100 ms after the
    	// second call.
    	updateUI_hdlr.removeCallbacks(updateUI_rn);
    	updateUI_hdlr.postDelayed(updateUI_rn, 100);
		}
	
	public void updateHomeUI(boolean _home) {
   		home = _home;
    	updateUI_hdlr.removeCallbacks(updateUI_rn);
    	updateUI_hdlr.postDelayed(updateUI_rn, 100);
		}
	
	public void hideBackground(boolean hide) {
		LinearLayout status_bg = (LinearLayout)findViewById(R.id.status_bg);
		// ARGB values: fully transparent when hidden, opaque grey otherwise.
		if (hide) status_bg.setBackgroundColor(0x00000000);
		else status_bg.setBackgroundColor(0xff888888);
		}
	}
