/*
 * Adapter that lists routine names, showing a tick beside the one equal to Home's active profile.
 * Rows are inflated from routine_item and recycled through a ViewHolder stored as the view tag, so
 * findViewById runs only when a new row is inflated. changeContent swaps in a new backing list and
 * tells attached views to redraw.
 */
package com.midanix.lightwaverf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midanix.lightwaverf.model.Home;

import java.util.ArrayList;

public class RoutinesAdapter extends BaseAdapter {
	
	private LayoutInflater    mInflater;
	private ArrayList<String> mContent;
	
	public RoutinesAdapter(Context context, ArrayList<String> content) {
    	mInflater = LayoutInflater.from(context);
    	mContent = content;
    }
	
	public void changeContent(ArrayList<String> content) {
    	// The adapter keeps a reference to the list it is given, so later changes to that list
    	// show up after the next notify.
    	mContent = content;
    	notifyDataSetChanged();
	}
	
	public int getCount() {
		return mContent.size();
	}

	public Object getItem(int position) {
		return mContent.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across changeContent.
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.routine_item, null);
			holder = new ViewHolder();
            holder.textView = (TextView)convertView.findViewById(R.id.routineNameView);
            holder.imageView = (ImageView)convertView.findViewById(R.id.routineTick);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
		String routineName = mContent.get(position);
		holder.textView.setText(routineName);
		// Both branches set the visibility, because a recycled row keeps whatever tick state it
		// had before.
		if (routineName.equals(Home.getActiveProfile())) {
			holder.imageView.setVisibility(View.VISIBLE);
		}
		else {
			holder.imageView.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	
	/**
	 * Caches a row's child views so that recycling a row skips the lookups.
	 */
	static class ViewHolder {
    	TextView   textView;
    	ImageView  imageView;
    }
}
