package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Home;

/**
 * Create-account screen: name, email, password and the hub serial (the last three parts of its
 * MAC, two characters per box). On continue they are checked and stored in Home, and CodeActivity
 * sends and checks the code.
 */
public class RegisterActivity extends Activity {

	private final String TAG = "RegisterActivity";

	/**
	 * First three parts of the hub MAC when no six-part serial is stored yet.
	 */
	private static final String HUB_MAC_PREFIX = "00:00:00";

	private RegisterActivity activity;
	private EditText nameTxt;
	private EditText emailTxt;
	private EditText passwordTxt;
	private EditText wifi_txt1;
	private EditText wifi_txt2;
	private EditText wifi_txt3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account_view);

		activity = this;

		nameTxt = (EditText) findViewById(R.id.nameTxt);
		emailTxt = (EditText) findViewById(R.id.emailTxt);
		passwordTxt = (EditText) findViewById(R.id.passwordTxt);
		wifi_txt1 = (EditText) findViewById(R.id.wifi_txt1);
		wifi_txt2 = (EditText) findViewById(R.id.wifi_txt2);
		wifi_txt3 = (EditText) findViewById(R.id.wifi_txt3);

		// "XX" means no serial is stored.
		setSerialPart(wifi_txt1, Home.getHubSerial1());
		setSerialPart(wifi_txt2, Home.getHubSerial2());
		setSerialPart(wifi_txt3, Home.getHubSerial3());
		// Moves the focus to the next box once 2 characters are entered.
		SettingsActivity.setSkipRight(wifi_txt1, wifi_txt2);
		SettingsActivity.setSkipRight(wifi_txt2, wifi_txt3);

		Button left_btn = (Button) findViewById(R.id.left_btn);
		left_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button right_btn = (Button) findViewById(R.id.right_btn);
		right_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
	}

	private void setSerialPart(EditText box, String part) {
		// A null part leaves the box empty as well.
		if (part != null && !part.equals("XX")) {
			box.setText(part);
		}
	}

	private void register() {
		String name = nameTxt.getText().toString().trim();
		String email = emailTxt.getText().toString().trim();
		String password = passwordTxt.getText().toString();
		// Upper-cased so lowercase hex passes the check below and the MAC is stored in one case.
		String serial1 = wifi_txt1.getText().toString().trim().toUpperCase();
		String serial2 = wifi_txt2.getText().toString().trim().toUpperCase();
		String serial3 = wifi_txt3.getText().toString().trim().toUpperCase();

		// 0 means no error; only the first failed check is reported.
		int error = 0;
		if (name.length() == 0) {
			error = R.string.register_error1;
		} else if (email.length() == 0) {
			error = R.string.register_error2;
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			error = R.string.register_error3;
		} else if (password.length() == 0) {
			error = R.string.register_error4;
		} else if (password.length() < 4) {
			error = R.string.register_error5;
		} else if (serial1.length() != 2 || serial2.length() != 2 || serial3.length() != 2) {
			error = R.string.register_error8;
		} else if (!(serial1 + serial2 + serial3).matches("[0-9A-F]{6}")) {
			error = R.string.register_error9;
		}
		if (error != 0) {
			Home.showError(R.string.error, error, activity);
			return;
		}

		// Keep the first three parts of a stored six-part serial; the boxes replace the last three.
		String prefix = HUB_MAC_PREFIX;
		// E.g. a stored "11:22:33:44:55:66" with boxes AA, BB and CC becomes "11:22:33:AA:BB:CC".
		String[] tokens = Home.getMac().split(":");
		if (tokens.length == 6) {
			prefix = tokens[0] + ":" + tokens[1] + ":" + tokens[2];
		}

		// Each setter is given false, and save runs once after all four.
		Home.setName(name, false);
		Home.setEmail(email, false);
		Home.setPassword(password, false);
		Home.setMac(prefix + ":" + serial1 + ":" + serial2 + ":" + serial3, false);
		Home.save();

		Intent codeActivity = new Intent(this, CodeActivity.class);
		startActivity(codeActivity);
		// Finished so that back from CodeActivity does not return to this form.
		finish();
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
}
