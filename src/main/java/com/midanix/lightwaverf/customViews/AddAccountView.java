/*
 * Form for loading another account into a HomesActivity. The button reads an email and password
 * and refuses an account that is already loaded. Otherwise it pulls that account's home on a
 * background thread behind a progress dialog. The result is handled back on the UI thread, and the
 * account that was active before the press is restored with Home.switchAccount either way.
 */
package com.midanix.lightwaverf.customViews;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.activity.HomesActivity;
import com.midanix.lightwaverf.model.Account;
import com.midanix.lightwaverf.model.Home;

public class AddAccountView extends RelativeLayout 
{
	private static final String TAG = "AddAccountView";
	private AddAccountView me;
	private HomesActivity parent;
	private EditText name_txt;
	private EditText pwd_txt;

	public AddAccountView(Context context) 
	{
		super(context);
		inflate(context);
	}

	public AddAccountView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		inflate(context);
	}

	public AddAccountView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		inflate(context);
	}

	private void inflate(Context context)
	{
		parent=(HomesActivity)context;
		
	    inflate(context, R.layout.add_account_view, this);
	    
	    // setup button listeners
		name_txt=(EditText)findViewById(R.id.name_txt);
		pwd_txt=(EditText)findViewById(R.id.pwd_txt);
		Button new_btn=(Button)findViewById(R.id.new_btn);
		
		new_btn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				final String email=name_txt.getText().toString();
				final String pwd=pwd_txt.getText().toString();
				// Captured before the pull so it can be switched back to after pullHome, whatever
				// the result.
				final Account tempAccount=Home.getAccount();
				Log.d(TAG,"Add pressed "+email+" "+tempAccount);

				// Does the user already exist?
				if (Home.checkIfAccountLoaded(email))
				{
					Home.userMessage(R.string.account_loaded);
				}
				else
				{
					final ProgressDialog progress=ProgressDialog.show(parent, "",Home.getString(R.string.loading), true);
					Thread backgroundThread=new Thread(new Runnable() 
					{
						@Override
						public void run() 
						{
							// Gives this new thread a Looper, which anything it calls that creates
							// a Handler needs.
							Looper.prepare();
							Home.setRegistered(false);
							final boolean result=Home.pullHome(email, pwd);
	
							parent.runOnUiThread(new Runnable() 
							{
								@Override
								public void run()
								{
									// On success a message is shown and the account list is
									// rebuilt with createList; on failure only the error message
									// is shown.
									if (result==false)
										Home.userMessage(R.string.login_error6);
									else
									{
										Home.setRegistered(false);
										Home.userMessage(R.string.message3);
										parent.createList();
									}
									// Runs on both paths, before the dialog is dismissed.
									Home.switchAccount(tempAccount);
									progress.dismiss();
								}
							});
						}
					});
					backgroundThread.start();
				}
			}
		});
	}
}
