/*
 * Contract for name-keyed list entries: delete one, move one up, and rename one from an old name
 * to a new one.
 */
package com.midanix.lightwaverf;

import android.content.Context;

public interface ListItemOperations {
	public boolean delete(String name);
	public void moveUp(String name, Context c);
	void renameFromTo(String oldName, String newName);
}
