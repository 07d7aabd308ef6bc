/*
 * Shows one account as a row with its email, name and icon, inside a HomesActivity that it reaches
 * through the context. A delete button, visible only after setEdit(true), and the main button in
 * edit mode both hand this view to the activity's deleteAccount. Outside edit mode the main button
 * switches to the account on a background task behind a progress dialog, then finishes the
 * activity.
 */
package com.midanix.lightwaverf.customViews;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.activity.HomesActivity;
import com.midanix.lightwaverf.model.Account;
import com.midanix.lightwaverf.model.Home;

public class AccountView extends RelativeLayout 
{
	private String TAG="AccountView";
	private Account account;
	private HomesActivity parent;
	/**
	 * Kept so the click listeners can pass this view, since inside them this refers to the
	 * listener.
	 */
	private AccountView accountView;
	private ImageButton delete_btn;
	private TextView email_txt;
	private TextView name_txt;
	private boolean edit;

	public AccountView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		inflate(context);
	}

	public AccountView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		inflate(context);
	}

	public AccountView(Context context) 
	{
		super(context);
		inflate(context);
	}

	/**
	 * Only this constructor sets account before inflate, which reads it to fill the texts.
	 */
	public AccountView(Context context, Account _account) 
	{
		super(context);
		account=_account;
		inflate(context);
	}
	
	private void inflate(Context context)
	{
		inflate(context,R.layout.account_view,this);
		// Any context that is not a HomesActivity makes this cast throw ClassCastException.
		parent=(HomesActivity)context;
		accountView=this;
		
		delete_btn=(ImageButton)findViewById(R.id.delete_btn);
		delete_btn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Log.d(TAG,"Delete account");
				if (parent!=null)
					parent.deleteAccount(accountView);
			}
		});
		
		Button btn=(Button)findViewById(R.id.switch_btn);
		btn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (edit)
				{
					Log.d(TAG,"Delete account");
					if (parent!=null)
						parent.deleteAccount(accountView);
				}
				else
				{
					Log.d(TAG,"Switch account");
		        	// onPreExecute and onPostExecute run on the UI thread, so the non-cancelable
		        	// dialog covers the screen while Home.switchAccount runs off that thread in
		        	// doInBackground.
		        	new AsyncTask<Void, Void, Void>()
		        	{
		               	ProgressDialog pd;
		                
		                @Override
		                protected void onPreExecute() 
		                {
		                	// setup our progress containers
		                	pd = new ProgressDialog(parent);
		         	        pd.setTitle("");
		         	        pd.setMessage(parent.getResources().getString(R.string.loading));
		         	        pd.setCancelable(false);
		         	        pd.setIndeterminate(true);
		         	        pd.show();
		                }
		
		    			@Override
						protected Void doInBackground(Void... params) 
		    			{
		    				Home.switchAccount(account);
		    				
		    				return null;
						}
		    			
		                @Override
		                protected void onPostExecute(Void result) 
		                {
		                	if (pd!=null)
		                	{
		                		pd.dismiss();
		                		if (parent!=null)
		                			parent.finish();
		                			
		                	}
		                }
		        	}.execute();}
			}
		});
		
		email_txt=(TextView)findViewById(R.id.email_txt);
		email_txt.setText(account.getEmail());
		
		name_txt=(TextView)findViewById(R.id.name_txt);
		String str=account.getName(); 
		// A null or empty name shows a placeholder in grey instead.
		if (str==null || str.equals(""))
		{
			str="No name set";
			name_txt.setTextColor(context.getResources().getColor(R.color.LightGrey));
		}
		name_txt.setText(str);
		
		// Only accounts whose email differs from Home.getEmail() get the grey icon, so the current
		// one keeps the layout's icon.
		if (account!=null && (!account.getEmail().equals(Home.getEmail())))
			((ImageView)findViewById(R.id.imageView1)).setImageResource(R.drawable.icon_account_grey);
		
		// This must run after delete_btn is found, since setEdit changes its visibility.
		setEdit(false);
	}

	public void setEdit(boolean _edit)
	{
		edit=_edit;
		if (edit)
			delete_btn.setVisibility(View.VISIBLE);
		else
			delete_btn.setVisibility(View.GONE);
	}

	public Account getAccount() {
		return account;
	}
}
