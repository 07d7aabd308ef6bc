/*
 * Full-screen activity that lists the action errors Home has recorded, titled with the actionName
 * extra from the launching intent. Each stored error string is parsed into a command, date and
 * reason and shown as one ActionErrorView, and the OK button finishes the activity. While resumed,
 * the activity registers itself as Home.actionErrorActivity and is counted in Home's activity
 * count. updateList is public and rebuilds the list from scratch on every call.
 */
package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.customViews.ActionErrorView;
import com.midanix.lightwaverf.model.Home;

import java.util.ArrayList;

public class ActionErrorActivity extends Activity {

	private final String TAG = "ActionErrorActivity";
	private LinearLayout errors_lyt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_error_activity);
		// Widens the window to fill the screen in both directions, overriding the layout's own
		// size.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		
		Bundle bundle = getIntent().getExtras();
        
        String type = bundle.getString("actionType");
        String name = bundle.getString("actionName");
        String time = bundle.getString("actionTime");
        
        TextView title_txt = (TextView) findViewById(R.id.title_txt);
        errors_lyt = (LinearLayout) findViewById(R.id.errors_lyt);
        
        title_txt.setText(name);

        updateList();
        
        Button ok_btn = (Button) findViewById(R.id.ok_btn);
        /* Close the error list */
   		ok_btn.setOnClickListener(new View.OnClickListener() {
   			@Override public void onClick(View v) {
   				finish();

   			}
   		});
	}
	
	public void updateList() {
		ArrayList<ActionError> errors = getErrors();
		// Existing rows are removed first, so repeated calls replace the list instead of appending
		// to it.
		errors_lyt.removeAllViewsInLayout();
		
		for(ActionError error:errors) {
			Log.d("ActionErrorActivity.updateList", error.command + " " + error.date + " " + error.reason);
			ActionErrorView errorView = new ActionErrorView(this, error.command, error.date, error.reason);
			errors_lyt.addView(errorView);
		}
	}
	
	private ArrayList<ActionError> getErrors() {
		String[] errors = Home.getActionErrors();
		ArrayList<ActionError> formatted = new ArrayList<ActionError>(errors.length);
		
		for(int i=0; i<errors.length; i++) {		
			// Null slots in Home's array are skipped, so the list can be shorter than the array.
			if(errors[i] != null) {
				ActionError error = new ActionError(errors[i]);
				formatted.add(error);
			}
		}
		
		return formatted;
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		Home.actionErrorActivity = this;
		Home.incActivityCount(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the reference on pause means Home holds this activity only while it is in the
		// foreground.
		Home.actionErrorActivity = null;
		Home.decActivityCount(TAG);
	}

	@Override
	protected void onStop() {
		super.onStop();	

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Home.actionErrorActivity = null;
	}
	
	private class ActionError {
		public String command;
		public String date;
		public String reason;
		
		/**
		 * Parses a kind|command|date string. For example, "mood|dim|t" gives command dim, date t
		 * and reason udp_error6. Any token count other than three leaves all three fields null,
		 * and an unrecognised kind leaves only the reason null.
		 */
		protected ActionError(String error) {
			// The pipe is escaped because split takes a regular expression, in which a bare |
			// means alternation.
			String[] tokens = error.split("\\|");
			if(tokens.length == 3) {
				this.command = tokens[1];
				this.date = tokens[2];
				if(tokens[0].equals("alloff")) {
					this.reason = getString(R.string.udp_error5);
				} else if(tokens[0].equals("mood")) {
					this.reason = getString(R.string.udp_error6);
				} else if(tokens[0].equals("device")) {
					this.reason = getString(R.string.udp_error7);
				} else if(tokens[0].equals("create event")) {
					this.reason = getString(R.string.udp_error8);
				} else if(tokens[0].equals("run event")) {
					this.reason = getString(R.string.udp_error9);
				} else if(tokens[0].equals("timer")) {
					this.reason = getString(R.string.udp_error10);
				}
			}
		}
	}
}
