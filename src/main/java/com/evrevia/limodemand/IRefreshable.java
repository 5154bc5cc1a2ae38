/*
 * Implemented by fragments that MainActivity asks to reload when they reach the top.
 */
package com.evrevia.limodemand;

public interface IRefreshable {
	public void refreshData();
}
