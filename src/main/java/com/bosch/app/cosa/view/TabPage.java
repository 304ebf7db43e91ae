package com.bosch.app.cosa.view;

import android.content.Context;

/**
 * All fragments, that can be used on tabs should implement this interface.
 */
public interface TabPage
{
	/**
	 * Returns the title of the tab.
	 *
	 * @param context The calling context to access all resources.
	 * @return The tab title.
	 */
	public String getTitle(Context context);

	/**
	 * Returns the tab identifier.
	 *
	 * @return The tab identifier.
	 */
	public int getTabId();
}
