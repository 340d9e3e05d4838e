/*
 * Declares tab switching by TabInfo, and views that report their TabInfo.
 */
package com.meldatra.house.widget;

public interface Tab {
	
	boolean gotoTab(TabInfo tab);
	
	interface TabView {
		
		TabInfo getTabInfo();
		
	}

}
