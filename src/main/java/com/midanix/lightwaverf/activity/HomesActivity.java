package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.customViews.AccountView;
import com.midanix.lightwaverf.model.Account;
import com.midanix.lightwaverf.model.Home;

/**
 * Account switcher: one AccountView row per stored account, and an AddAccountView (in the
 * layout) that signs in a further account.
 */
public class HomesActivity extends Activity {

	private final String TAG = "HomesActivity";

	private LinearLayout homes_lyt;
	private boolean edit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homes_activity);

		homes_lyt = (LinearLayout) findViewById(R.id.homes_lyt);
		createList();

		// Edit shows each row's delete button; Done hides them again.
		final Button edit_btn = (Button) findViewById(R.id.edit_btn);
		edit_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edit = !edit;
				edit_btn.setText(edit ? R.string.done : R.string.edit);
				// Rebuilt so every row picks up the new edit state.
				createList();
			}
		});
	}

	public void createList() {
		// Cleared first, since each call adds a fresh row for every account.
		homes_lyt.removeAllViews();
		for (Account account : Home.getAccounts()) {
			AccountView row = new AccountView(this, account);
			row.setEdit(edit);
			homes_lyt.addView(row);
		}
	}

	public void deleteAccount(AccountView v) {
		Account account = v.getAccount();
		// A row without an account deletes nothing.
		if (account == null) {
			return;
		}
		// Home switches to the first remaining account when the active one is deleted; the last
		// active account is kept.
		if (Home.getAccounts().size() == 1 && account.getEmail().equals(Home.getEmail())) {
			Log.d(TAG, "Not deleting the only account " + account);
			return;
		}
		Home.deleteAccount(account);
		// The rows are rebuilt from Home's list after the delete.
		createList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the decrement in onPause; the two must stay balanced so Home's count is
		// right.
		Home.incActivityCount(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Home.decActivityCount(TAG);
	}
}
