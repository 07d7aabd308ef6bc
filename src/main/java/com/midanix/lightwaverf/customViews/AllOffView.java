/*
 * A single full-width styled button in a horizontal row that calls allOff on the zone it was built
 * with. As an EditableView it is disabled while editing and enabled again afterwards. Its pairing
 * and device methods do nothing.
 */
package com.midanix.lightwaverf.customViews;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.midanix.lightwaverf.Constants;
import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.activity.ZoneActivity;
import com.midanix.lightwaverf.model.Device;
import com.midanix.lightwaverf.model.Zone;

public class AllOffView extends LinearLayout implements EditableView
{
	private Button moodButton;
	public AllOffView(ZoneActivity context, final Zone zone,ViewGroup.LayoutParams layoutParams) 
	{
		super(context);
		setOrientation(HORIZONTAL);
		
		
		setLayoutParams(layoutParams);
		
		moodButton=new Button(context);
		moodButton.setText(Zone.ALL_OFF);
		
		
		// Copies the given params, then sets margins of sp10 at the sides and half of it above and
		// below, for example 20 and 10. Integer division rounds an odd value such as 15 down to 7.
		LayoutParams moodLayout = new LayoutParams(layoutParams);
		int sp10=Constants.sp10();
		moodLayout.setMargins(sp10,sp10/2,sp10, sp10/2);
		moodLayout.width=LayoutParams.MATCH_PARENT;
		moodLayout.height=LayoutParams.WRAP_CONTENT;
		moodButton.setLayoutParams(moodLayout);
		moodButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.styled_button_states));
		moodButton.setTextAppearance(context, R.style.StyledButtonText);
		
		moodButton.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) {
				zone.allOff();
			}
		});
		
		addView(moodButton);

	}

	@Override
	public void startEdit(boolean first) 
	{
		moodButton.setEnabled(false);
	}

	@Override
	public void endEdit()
	{
		moodButton.setEnabled(true);
	}

	@Override
	public void startPairing() 
	{
	}

	@Override
	public void endPairing() 
	{
	}

	@Override
	public void setDevice(Device device) 
	{
	}

	@Override
	public void checkPairing() 
	{
	}
}
