/*
 * Shared base for device rows: subclasses inflate myLayout, then call initBase to bind the device
 * name and the icon, reorder, lock and lock-off buttons. startEdit and endEdit switch the row
 * between a display form and an edit form. They add and then remove listeners that delete, move,
 * lock or unlock the device, and lock changes are sent as UDP messages built from the device's
 * hardware key and name. checkPairing and updateLocked adjust the row from the device's paired and
 * locked flags.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.activity.ZoneActivity;
import com.midanix.lightwaverf.model.Device;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.udp.UdpSend;

public class BaseDeviceView extends RelativeLayout implements EditableView 
{
	private final String TAG = "BaseDeviceView";

	protected View myLayout;
	protected ImageView icon_btn;
	protected TextView name_lbl;
	protected EditText name_txt;
	protected ImageView up_btn;
	protected ImageView lock_btn;
	protected ImageView unlock_btn;
	protected ImageView fulllock_btn;

	protected Device device;
	protected Context context;
	protected ImageView lockOff_btn;
	protected ViewGroup.LayoutParams layoutParams;

	protected boolean editing=false;

	public BaseDeviceView(Context _context)
	{
		super(_context);
		context=_context;
	}

	/**
	 * myLayout must be set first: the name views are looked up inside it, while the buttons are
	 * looked up in this view's own tree.
	 */
	protected void initBase(final Device d)
	{
		device=d;
		name_lbl=(TextView)myLayout.findViewById(R.id.name_lbl);
		name_txt=(EditText)myLayout.findViewById(R.id.name_txt);

		name_lbl.setText(d.getName());
		name_txt.setText(d.getName());

		icon_btn=(ImageButton)findViewById(R.id.icon_btn);
		icon_btn.setImageResource(d.getDrawable());

		up_btn=(ImageButton)findViewById(R.id.up_btn);
		unlock_btn=(ImageButton)findViewById(R.id.unlock_btn);
		lock_btn=(ImageButton)findViewById(R.id.lock_btn);
		fulllock_btn=(ImageButton)findViewById(R.id.fulllock_btn);

		lockOff_btn=(ImageButton)findViewById(R.id.lockOff_btn); 
	}

	@Override
	public void startEdit(boolean first)
	{
		if (device!=null)
		{
			icon_btn.setImageResource(R.drawable.minus_btn);
			icon_btn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// The row is hidden even when the device has no zone.
					if (device.getZone()!=null)
						device.getZone().removeDevice(device);
					setVisibility(View.GONE);
				}
			});
			name_lbl.setVisibility(View.GONE);
			name_txt.setVisibility(View.VISIBLE);

			// The first row's up button is INVISIBLE rather than GONE, so it keeps its space in
			// the layout.
			if (first==false)
				up_btn.setVisibility(View.VISIBLE);
			else
				up_btn.setVisibility(View.INVISIBLE);
			up_btn.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if (device.getZone()!=null)
					{
						device.getZone().moveDeviceUp(device,(ZoneActivity)context);
					}
				}
			});
			if (!device.isMood())
			{
				lock_btn.setVisibility(View.INVISIBLE);
				if (myLayout!=null)
				{
					// fullyLocked is checked first because a fully locked device also has locked
					// set; an unlocked device keeps its current background.
					if (device.fullyLocked)
						myLayout.setBackgroundColor(Color.parseColor("#e2bfcb"));
					else if (device.locked)
						myLayout.setBackgroundColor(Color.parseColor("#e5ed90"));
				}
				lock_btn.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						if (device!=null)
						{
							// Each lock button sets both flags and sends the hardware key followed
							// by a code, the name and a label. It then tints the row to match.
							device.locked=true;
							device.fullyLocked=false;
							UdpSend.send(device.getHwKey()+"Fl|"+device.getName()+"|Locked");
							if (myLayout!=null)
								myLayout.setBackgroundColor(Color.parseColor("#e5ed90"));
						}
					}
				});

				fulllock_btn.setVisibility(View.INVISIBLE);
				fulllock_btn.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						device.locked=true;
						device.fullyLocked=true;
						UdpSend.send(device.getHwKey()+"Fk|"+device.getName()+"|Fully Locked");
						if (myLayout!=null)
							myLayout.setBackgroundColor(Color.parseColor("#e2bfcb"));
					}
				});
				unlock_btn.setVisibility(View.INVISIBLE);
				unlock_btn.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						device.locked=false;
						device.fullyLocked=false;
						UdpSend.send(device.getHwKey()+"Fu|"+device.getName()+"|Unlocked");
						if (myLayout!=null)
							myLayout.setBackgroundColor(Color.WHITE);
					}
				});
			}
			lockOff_btn.setVisibility(View.GONE);
		}
	}

	@Override
	public void endEdit()
	{
		if (device!=null)
		{
			// did the name change?
			if (!name_txt.getText().toString().equals(device.getName()))
			{
				// A failed rename on the Home side is only logged; the local name is changed
				// regardless.
				if (!Home.renameDevice(device, name_txt.getText().toString()))
					Log.d(TAG,"Problem renaming Device");
				device.rename(name_txt.getText().toString());
			}

			// Listeners are cleared as well as hidden, so none of the edit actions can fire
			// outside edit mode.
			icon_btn.setOnClickListener(null);
			icon_btn.setImageResource(device.getDrawable());
			name_lbl.setVisibility(View.VISIBLE);
			name_txt.setVisibility(View.GONE);

			name_lbl.setText(device.getName());

			up_btn.setVisibility(View.GONE);
			up_btn.setOnClickListener(null);
			unlock_btn.setVisibility(View.GONE);
			unlock_btn.setOnClickListener(null);
			lock_btn.setVisibility(View.GONE);
			lock_btn.setOnClickListener(null);
			fulllock_btn.setVisibility(View.GONE);
			fulllock_btn.setOnClickListener(null);
			if (myLayout!=null)
				myLayout.setBackgroundColor(Color.WHITE);

			// hide the screen keyboard
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);  
			// Uses the name field's window token to close the keyboard opened for renaming.
			imm.hideSoftInputFromWindow(name_txt.getWindowToken(), 0);  
		}
	}

	@Override
	public void setDevice(Device d) 
	{
		device=d;
		// icon_btn must already be bound by initBase.
		icon_btn.setImageResource(d.getDrawable());

		checkPairing();
	}

	@Override
	public void startPairing() 
	{
		lockOff_btn.setVisibility(View.GONE);
	}

	@Override
	public void endPairing() 
	{
	}

	@Override
	public void checkPairing() 
	{
		// Locked devices skip the check; for a mood device the mood's paired state replaces the
		// device's own.
		if (device!=null && device.locked==false)
		{
			boolean paired=device.isPaired();
			if (device.isMood())
				paired=device.getMood().isPaired();
			if (paired==false)
			{
				startPairing();
			}
			else
			{
				endPairing();
			}
		}
	}

	public Device getDevice()
	{
		return device;
	}

	protected void updateLocked()
	{
		if (device!=null)
		{
			// mutate() gives this drawable its own state, so the alpha change does not spread to
			// other users of the same resource. An alpha of 80 out of 255 shows the icon at about
			// a third of full opacity.
			Drawable drawable=getResources().getDrawable(device.getDrawable()).mutate();
			if (device.locked)
			{
				drawable.setAlpha(80);
				name_lbl.setTextColor(getResources().getColor(R.color.LightGrey));
				lockOff_btn.setVisibility(View.VISIBLE);
				lockOff_btn.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						if (device!=null)
						{
							// Clears both flags, sends the unlock message and reruns this method,
							// which then takes the unlocked branch and hides this button.
							device.locked=device.fullyLocked=false;
							UdpSend.send(device.getHwKey()+"Fu|"+device.getName()+"|Unlocked");
							updateLocked();
						}
					}
				});
			}
			else
			{
				drawable.setAlpha(255);
				name_lbl.setTextColor(Color.BLACK);
				lockOff_btn.setVisibility(View.GONE);
				lockOff_btn.setOnClickListener(null);
			}
			icon_btn.setImageDrawable(drawable);
		}
	}
}
