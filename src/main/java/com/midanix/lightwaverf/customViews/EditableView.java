/*
 * Contract for views with an edit mode, a start, check and end pairing sequence, and an attached
 * Device.
 */
package com.midanix.lightwaverf.customViews;

import com.midanix.lightwaverf.model.Device;

public interface EditableView {
	
	public void startEdit(boolean first);
	
	public void startPairing();
	
	public void checkPairing();
	
	public void endPairing();
	
	public void endEdit();
	
	public void setDevice(Device device);

}
