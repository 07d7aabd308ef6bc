/*
 * Callbacks a HeatingProfileView makes from its set buttons, passing its profile and itself so the
 * receiver can write values back.
 */
package com.midanix.lightwaverf.customViews;

import com.midanix.lightwaverf.model.Profile;

public interface HeatingProfileViewInterface {
	void setStartPressed(Profile _profile,HeatingProfileView _heatingProfileView);
	void setEndPressed(Profile _profile,HeatingProfileView _heatingProfileView);
	void setTempPressed(Profile _profile,HeatingProfileView _heatingProfileView);

}
