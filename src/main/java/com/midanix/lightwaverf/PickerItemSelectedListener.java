/*
 * Spinner-style selection listener that remembers the id of the last selected row and the string
 * form of its item, for callers to read through the getters. Until something is selected, the id
 * is -1 and the string is empty.
 */
package com.midanix.lightwaverf;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

public class PickerItemSelectedListener implements AdapterView.OnItemSelectedListener {

	protected long selectedItemId = -1;
	protected String selectedItemString = "";

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
		selectedItemId = id;
		// The row id, cast to int, is used as the item position, which works for adapters whose
		// getItemId returns the position.
		selectedItemString = parent.getItemAtPosition((int)id).toString();
	}
	
	public void onNothingSelected(AdapterView<?> parent) {
		Log.i(getClass().getName(), "onNothingSelected: ");
	}

	public long getSelectedItemId() {
		return this.selectedItemId;
	}
	
	public String getSelectedItemString() {
		return this.selectedItemString;
	}
}
