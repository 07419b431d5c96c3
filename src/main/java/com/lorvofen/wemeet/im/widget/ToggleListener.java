/*
 * The callback SlipButton uses to report a release that changed its state, passing the id from
 * setToggleListener.
 */
package com.lorvofen.wemeet.im.widget;

public interface ToggleListener {
	public void onToggled(int id, boolean on);
}
