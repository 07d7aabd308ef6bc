/*
 * Shows an item name as a list row and, when editing, swaps it for a text field with delete and
 * move-up buttons. The row never changes the list itself: delete, move-up and rename are sent to
 * the ListItemOperations object it holds, keyed by the row's own name. Each constructor inflates
 * the same layout, wires the buttons and calls endEdit so the row starts in display mode. Callers
 * switch modes with startEdit and endEdit. endEdit is where a typed name is compared with the
 * stored one and sent out as a rename.
 */
package com.midanix.lightwaverf.customViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.ListItemOperations;
import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Home;

@SuppressLint("NewApi")
public class EditableListItem extends LinearLayout{
	
	/**
	 * Receives delete, move-up and rename calls keyed by itemName; the row keeps no list state of
	 * its own.
	 */
	private ListItemOperations item;
	/**
	 * Chooses which arrow endEdit shows: the circle arrow when true, the plain arrow otherwise.
	 */
	boolean useCircle = false;
	Context context;
	/**
	 * Current name of the item and the key for every call on item; endEdit replaces it after
	 * passing a rename to item.
	 */
	String itemName;
	TextView itemNameView;
	ImageButton deleteButton, upButton;
	EditText editItem;
	ImageView rightArrow, rightCircleArrow, placeHolder;
	
	boolean editing = false;
	
	int editWidth;
	
	public EditableListItem(Context context, String itemName, ListItemOperations item){
		
		super(context);
		useCircle = false;
		this.context = context;
		this.itemName = itemName;
		this.setItem(item);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myLayout = inflater.inflate(R.layout.editable_text_item, null);
		
		itemNameView = (TextView) myLayout.findViewById(R.id.item_name_view);
		deleteButton = (ImageButton) myLayout.findViewById(R.id.delete_list_item_button);
		upButton = (ImageButton) myLayout.findViewById(R.id.move_list_item_up_button);
		editItem = (EditText) myLayout.findViewById(R.id.item_edit_view);
		rightArrow = (ImageView) myLayout.findViewById(R.id.arrow_right);
		rightCircleArrow = (ImageView) myLayout.findViewById(R.id.arrow_circle_right);
		placeHolder = (ImageView) myLayout.findViewById(R.id.first_placeholder);
		
		deleteButton.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// This constructor asks for confirmation before deleting; the circle constructor
				// deletes at once.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
	            alertDialogBuilder.setTitle(Home.getString(R.string.confirm_delete));
	            alertDialogBuilder.setMessage(Home.getString(R.string.delete_room))
	                .setCancelable(false)
	                .setNegativeButton(Home.getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	dialog.cancel();
	                    }
	                  })
	                .setPositiveButton(Home.getString(R.string.ok), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	// The row hides itself only when item reports the delete went through;
	                    	// otherwise it stays visible.
	                    	if(item.delete(EditableListItem.this.itemName)){
	                    		setVisibility(View.GONE);
	                    	}
	                        dialog.cancel();
	                    }
	                });
	            AlertDialog alertDialog = alertDialogBuilder.create();
	            
	            alertDialog.show();
			}
		});
		
		upButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reordering is left to item; the row only supplies its name and the context.
				item.moveUp(EditableListItem.this.itemName, context);
				
			}
		});
		
		itemNameView.setText(itemName);
		// Both views start with the same text, so the endEdit call at the end of construction
		// finds no change and sends no rename.
		editItem.setText(itemName);
		int screenWidth = getScreenWidth(context);
		// For example, a 1080 px wide screen gives 810.
		editWidth = (int)(screenWidth * 0.75);
		
		addView(myLayout);
		
		endEdit();
	}
	
	/**
	 * Works like the first constructor, except that useCircle comes from the caller, delete needs
	 * no confirmation, the edit width is two thirds of the screen, and placeHolder is never looked
	 * up, so it stays null.
	 */
	public EditableListItem(Context context, String itemName, ListItemOperations item, boolean circle){
		
		super(context);
		useCircle = circle;
		this.context = context;
		this.itemName = itemName;
		this.setItem(item);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myLayout = inflater.inflate(R.layout.editable_text_item, null);
		
		itemNameView = (TextView) myLayout.findViewById(R.id.item_name_view);
		deleteButton = (ImageButton) myLayout.findViewById(R.id.delete_list_item_button);
		upButton = (ImageButton) myLayout.findViewById(R.id.move_list_item_up_button);
		editItem = (EditText) myLayout.findViewById(R.id.item_edit_view);
		rightArrow = (ImageView) myLayout.findViewById(R.id.arrow_right);
		rightCircleArrow = (ImageView) myLayout.findViewById(R.id.arrow_circle_right);
		
		deleteButton.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				if(item.delete(EditableListItem.this.itemName)){
            		setVisibility(View.GONE);
            	}
			}
		});
		
		upButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				item.moveUp(EditableListItem.this.itemName, context);
				
			}
		});
		
		itemNameView.setText(itemName);
		editItem.setText(itemName);
		int screenWidth = getScreenWidth(context);
		// For example, 1080 px gives 712.8, truncated to 712.
		editWidth = (int)(screenWidth * 0.66);
		
		addView(myLayout);
		
		endEdit();
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private int getScreenWidth(Context context) {
		int screenWidth;
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Display.getSize is used from API 14 up; older devices fall back to getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
        	Point size = new Point();
	        display.getSize(size);
	        screenWidth = size.x;
        }else{
        	//deprecated, used on older API levels
        	screenWidth = display.getWidth();
        }
        return screenWidth;
	}
	
	/**
	 * Switches to edit mode: the name label and both arrows hide, and the text field and delete
	 * button show. The first row gets no move-up button and shows placeHolder in its place, when
	 * one exists.
	 */
	public void startEdit(boolean first){
		
		editing = true;
		itemNameView.setVisibility(View.GONE);
		deleteButton.setVisibility(View.VISIBLE);
		editItem.setVisibility(View.VISIBLE);
		rightArrow.setVisibility(View.GONE);
		rightCircleArrow.setVisibility(View.GONE);
		
		if(first){
			upButton.setVisibility(View.GONE);
			// placeHolder is null in rows built with the circle constructor, hence the checks here
			// and in endEdit.
			if(placeHolder != null) placeHolder.setVisibility(View.VISIBLE);
		}else{
			if(placeHolder != null) placeHolder.setVisibility(View.GONE);
			upButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Returns to display mode and renames the item if the text field differs from itemName;
	 * returns true only in that case.
	 */
	public boolean endEdit(){
		
		boolean nameChanged=false;
		
		editing = false;
		itemNameView.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.GONE);
		editItem.setVisibility(View.GONE);
		if(placeHolder != null) placeHolder.setVisibility(View.GONE);
		if(useCircle){
			rightCircleArrow.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.GONE);
		}else{
			rightArrow.setVisibility(View.VISIBLE);
			rightCircleArrow.setVisibility(View.GONE);
		}

		upButton.setVisibility(View.GONE);
		
		String newName = editItem.getText().toString();
		
		if(!itemName.equals(newName)){
			nameChanged=true;
			// The rename is sent before itemName is overwritten, so item receives both the old and
			// the new name.
			getItem().renameFromTo(itemName, newName);
			itemName = newName;
			itemNameView.setText(itemName);

		}
		
		//Now dismiss the soft keyboard if it's shown
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Hides the soft keyboard tied to the text field's window, whether or not a rename
	    // happened.
	    imm.hideSoftInputFromWindow(editItem.getWindowToken(), 0);
	    
	    return nameChanged;
		
	}

	public ListItemOperations getItem() {
		return item;
	}

	public void setItem(ListItemOperations item) {
		this.item = item;
	}
	
}
