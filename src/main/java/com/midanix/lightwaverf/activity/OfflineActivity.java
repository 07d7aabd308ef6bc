/*
 * Shows a fixed offline notice whose title and message come from string resources set in onCreate,
 * and counts itself in Home while it is resumed.
 */
package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Home;

/**
 * Tells the user that the hub or the web service cannot be reached; OK closes it.
 */
public class OfflineActivity extends Activity {

	private final String TAG = "OfflineActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_activity);

		TextView title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(getString(R.string.offline));
		TextView message_txt = (TextView) findViewById(R.id.message_txt);
		message_txt.setText(getString(R.string.offline_message));

		Button ok_btn = (Button) findViewById(R.id.ok_btn);
		ok_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with decActivityCount in onPause, so Home's count rises only while this screen is
		// in front; dropping either call leaves the count off by one.
		Home.incActivityCount(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Home.decActivityCount(TAG);
	}
}
