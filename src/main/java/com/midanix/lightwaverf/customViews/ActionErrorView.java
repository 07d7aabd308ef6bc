/*
 * Builds a row from the action_error_view layout and fills its msg1, msg2 and msg4 text views with
 * the command, date and reason, in that order.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.R;

public class ActionErrorView extends LinearLayout
{
	public ActionErrorView(Context context , String command, String date, String reason) 
	{
		super(context);
		
		// Inflating with a null root drops the layout root's layout_ attributes before addView.
		View myLayout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.action_error_view, null);
		addView(myLayout);
		
		TextView command_txt=(TextView)myLayout.findViewById(R.id.msg1_txt);
		TextView date_txt=(TextView)myLayout.findViewById(R.id.msg2_txt);
		TextView reason_txt=(TextView)myLayout.findViewById(R.id.msg4_txt);
		
		command_txt.setText(command);
		date_txt.setText(date);
		reason_txt.setText(reason);
	}
}
