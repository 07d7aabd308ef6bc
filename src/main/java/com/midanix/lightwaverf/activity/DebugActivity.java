/*
 * Lets the user type raw commands, sends each one through the main activity with a "!" prefix and
 * a numeric ID, and lists each as a view that waits for its reply. Replies arrive through
 * gotResponse, which matches the leading ID to a listed view. Home.debugActivity points here
 * between onResume and onPause, and onCreate also asks the main activity to start its listener.
 */
package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.customViews.DebugView;
import com.midanix.lightwaverf.model.Home;

import java.util.ArrayList;

public class DebugActivity extends Activity {
	
	private DebugActivity activity;
	private ArrayList<DebugView> debugViews = new ArrayList<DebugView>();
	/**
	 * Next command ID; views are matched to replies by this number, so IDs stay unique until Clear
	 * resets them to 101.
	 */
	private int cmdID;
	private LinearLayout responses_lyt;
	private EditText cmd_txt;

	private final String TAG = "DebugActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_activity);
		
		activity = this;
		cmdID = 101; // ID of first command
		Home.debugActivity = this;
		LightWaveRFActivity mainActivity = Home.getMainActivity();
		if (mainActivity != null) mainActivity.startListener();
	
		cmd_txt = (EditText) findViewById(R.id.cmd_txt);
		responses_lyt = (LinearLayout) findViewById(R.id.responses_lyt);
		
		Button send_btn = (Button) findViewById(R.id.send_btn);
		send_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LightWaveRFActivity la = Home.getMainActivity();
				if (la != null) {
					// The ID is read before the increment below, so the command, its view and the
					// expected reply all share it.
					la.sendDebugCommand("!" + cmd_txt.getText().toString(), cmdID);
					DebugView debugView = new DebugView(activity, cmdID, cmd_txt.getText().toString());
					responses_lyt.addView(debugView);
					debugViews.add(debugView);
					cmdID++;
					// Starting from 101, the warning first appears after 898 sends, when cmdID
					// reaches 999.
					if (cmdID > 998) Home.userMessage("Please clear the responses");
				}	
			}
		});

		Button clear_btn = (Button) findViewById(R.id.clear_btn);
		clear_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				responses_lyt.removeAllViews();
				// A new list replaces the old one, so replies to IDs sent before the clear find no
				// view and are dropped.
				debugViews = new ArrayList<DebugView>();
				cmd_txt.setText("");
				cmdID = 101;
			}
		});

		Button back_btn = (Button) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	/**
	 * Expects "id,text": the first token is parsed as the command ID and the second goes to the
	 * first view with that ID. A reply matching no view is ignored.
	 */
	public void gotResponse(String response) {
		
		String[] tokens = response.split(",");
		int id = Integer.parseInt(tokens[0]);
		
		for (int i = 0; i < debugViews.size(); i++) {
			DebugView view = debugViews.get(i);
			if (view.id == id) {
				view.update(tokens[1]);
				break;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Home.incActivityCount(this.TAG);
		Home.debugActivity = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Home.debugActivity = null;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Home.decActivityCount(this.TAG);
	}
}
