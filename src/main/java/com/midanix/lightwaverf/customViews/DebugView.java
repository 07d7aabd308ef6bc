/*
 * A coloured row showing one line of text, tagged with a public id, which starts amber and is
 * updated in place when a response arrives.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.R;

public class DebugView extends LinearLayout {	
	public int id;
	private TextView response_txt;

	public DebugView(Context context, int _id, String txt) {
		super(context);
		LayoutInflater  linflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myLayout = linflater.inflate(R.layout.debug_view, null);
		addView(myLayout);
        response_txt = (TextView) myLayout.findViewById(R.id.response_txt);
        response_txt.setText(txt);
        setBackgroundColor(getResources().getColor(R.color.Amber));
		id = _id; 
	}
	
	/**
	 * Appends the new text after a colon, so "SEND" followed by update("OK") reads "SEND: OK".
	 * Only an OK or ERR prefix changes the colour, to green or red, and any other text keeps the
	 * current colour.
	 */
	public void update(String txt){
		String oldTxt = response_txt.getText().toString();
		response_txt.setText(oldTxt + ": " + txt);
		if(txt.startsWith("OK")){
			setBackgroundColor(getResources().getColor(R.color.Green));
		}
		else if(txt.startsWith("ERR")){
			setBackgroundColor(getResources().getColor(R.color.Red));
		}
	}
}
