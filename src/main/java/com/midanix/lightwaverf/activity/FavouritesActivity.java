/*
 * Shows the favourites layout and otherwise only keeps the shared activity count in Home up to
 * date, raising it in onResume and lowering it in onPause under this screen's tag.
 */
package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.os.Bundle;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Home;

public class FavouritesActivity extends Activity {

	private final String TAG = "FavouritesActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favourites_view);

	}

	@Override
	protected void onResume() {
		super.onResume();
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
