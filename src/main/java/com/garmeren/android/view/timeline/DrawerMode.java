/*
 * Lets an implementer react to a drawer being opened or closed.
 */
package com.garmeren.android.view.timeline;

public interface DrawerMode {
	void setDrawerState(boolean drawerOpened);
}
