/*
 * Inflates the event_roomname_view layout into this LinearLayout and shows the given room name;
 * the row keeps no state after construction.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.R;

public class EventRoomNameView extends LinearLayout {


	protected Context context;

	
	public EventRoomNameView(Context _context, String name) {
		super(_context);
		
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myLayout = inflater.inflate(R.layout.event_roomname_view, null);
        addView(myLayout);
        
        TextView name_txt = (TextView)myLayout.findViewById(R.id.name_txt);
        name_txt.setText(name);
		
	}
	
	
	
}
