/*
 * A list row that enters edit mode with delete and move-up buttons in place of the arrows. On
 * leaving edit mode, it applies any new name typed into editItem.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.view.View;

import com.midanix.lightwaverf.ListItemOperations;

public class EditableActivityListItem extends EditableListItem {

	public EditableActivityListItem(Context context, String _itemName, ListItemOperations _item) {
		super(context, _itemName, _item);
	}
	
	public EditableActivityListItem(Context context, String _itemName, ListItemOperations _item, boolean circle) {
		super(context, _itemName, _item, circle);
	}

	/**
	 * The name field is not made visible here, and endEdit hides it in either case.
	 */
	public void startEdit(){		
		editing = true;		
		deleteButton.setVisibility(View.VISIBLE);
		upButton.setVisibility(View.VISIBLE);
		rightArrow.setVisibility(View.GONE);
		rightCircleArrow.setVisibility(View.GONE);
	}
	
	@Override
	public boolean endEdit() {
		boolean nameChanged = false;
		editing = false;		
		deleteButton.setVisibility(View.GONE);
		editItem.setVisibility(View.GONE);
		upButton.setVisibility(View.GONE);		 
		// Exactly one arrow comes back: the circled one when useCircle is set, the plain one
		// otherwise.
		if(useCircle){
			rightCircleArrow.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.GONE);
		}
		else{
			rightArrow.setVisibility(View.VISIBLE);
			rightCircleArrow.setVisibility(View.GONE);
		}
		String newName = editItem.getText().toString();
		// renameFromTo runs before itemName is updated, so it receives the old name first. For
		// example, "Hall" edited to "Lounge" calls renameFromTo("Hall", "Lounge") and returns
		// true. An unchanged name returns false, and an empty field differs from any non-empty
		// name.
		if(!itemName.equals(newName)){
			nameChanged = true;
			this.getItem().renameFromTo(itemName, newName);
			itemName = newName;
			itemNameView.setText(newName);		
		}	
		return nameChanged;
	}
}
