package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Home;

/**
 * Sign-in screen, shown on top of the main tab activity. The email and password are checked by
 * pulling the account's home from the web service; on success they are stored, the account is
 * added, and the app is marked logged in.
 */
public class LoginActivity extends Activity {

	private final String TAG = "LoginActivity";

	/**
	 * Kept for the listeners and the background runnable, where this means the inner object.
	 */
	private LoginActivity activity;
	private EditText login_email;
	private EditText login_pwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_view);

		activity = this;
		// IntroActivity finishes this screen at the end of a registration.
		Home.setLoginActivity(this);

		login_email = (EditText) findViewById(R.id.login_email);
		login_pwd = (EditText) findViewById(R.id.login_pwd);

		Button login_btn = (Button) findViewById(R.id.login_btn);
		login_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		Button register_btn = (Button) findViewById(R.id.register_btn);
		register_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent registerActivity = new Intent(activity, RegisterActivity.class);
				startActivity(registerActivity);
			}
		});

		Button video_btn = (Button) findViewById(R.id.video_btn);
		video_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent videoActivity = new Intent(activity, VideoActivity.class);
				startActivity(videoActivity);
			}
		});
	}

	private void login() {
		// The email is trimmed but the password is not, so spaces in a password count.
		final String email = login_email.getText().toString().trim();
		final String password = login_pwd.getText().toString();

		// The checks run in order and only the first failure is shown.
		if (email.length() == 0) {
			Home.showError(R.string.login_problem, R.string.login_error1, activity);
			return;
		}
		if (password.length() == 0) {
			Home.showError(R.string.login_problem, R.string.login_error2, activity);
			return;
		}
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			Home.showError(R.string.login_problem, R.string.login_error3, activity);
			return;
		}

		// Indeterminate; dismissed on the UI thread once the pull returns, whatever its result.
		final ProgressDialog progress = ProgressDialog.show(activity, "", Home.getString(R.string.loading), true);

		/* Check the credentials on a background thread: the pull loads the home when they are right */
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Code reached from pullHome may create handlers on this thread.
				Looper.prepare();
				final boolean result = Home.pullHome(email, password);

				// The dialog and the login state are touched only on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.dismiss();
						if (result) {
							loggedIn(email, password);
						} else {
							// A wrong login and an unreachable service look the same from here.
							Home.showError(R.string.login_problem, R.string.login_error4, activity);
						}
					}
				});
			}
		});
		backgroundThread.start();
	}

	private void loggedIn(String email, String password) {
		Log.d(TAG, "Logged in " + email);
		// The credentials are stored before addAccount, which is given no arguments.
		Home.setEmail(email);
		Home.setPassword(password);
		Home.setRegistered(true);
		// As CodeActivity does. pullHome has normally added the account already, and then addAccount
		// returns null, which switchAccount ignores.
		Home.switchAccount(Home.addAccount());
		Home.setLoggedIn(true);
		LightWaveRFActivity main = Home.getMainActivity();
		// Without a main activity the UDP start is skipped.
		if (main != null) {
			main.startUDP();
		}
		finish();
	}

	/**
	 * The tabs underneath must not be reachable without signing in, so back leaves the app.
	 */
	@Override
	public void onBackPressed() {
		LightWaveRFActivity main = Home.getMainActivity();
		if (main != null) {
			main.finish();
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Balanced by the decrement in onPause.
		Home.incActivityCount(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Home.decActivityCount(TAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only when it still points here, so a newer login screen registered since stays
		// set.
		if (Home.getLoginActivity() == this) {
			Home.setLoginActivity(null);
		}
	}
}
