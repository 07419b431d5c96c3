package com.lorvofen.wemeet.widget;

/**
 * Told when a SlipButton is switched, with the id given when the listener was set.
 */
public interface SlipListener {
	/**
	 * checked is the state after the switch.
	 */
	public void onSwitchChanged(int id, boolean checked);
}
