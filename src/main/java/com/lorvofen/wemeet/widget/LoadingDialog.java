/*
 * Provides a themed loading dialog with an optional message and a frame animation that runs only
 * while the dialog window has focus. The message passed to setMessage is applied when onCreate
 * sets the layout, so it must be set before the dialog is first shown to appear.
 */
package com.lorvofen.wemeet.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;

public class LoadingDialog extends Dialog {

	private TextView messageView;

	private CharSequence message;

	private ImageView animView;
	
	public static class Factory{
		public static LoadingDialog create(Context context){
			return new LoadingDialog(context, R.style.ProgressLoadingDialog);
		}
	}

	private LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.meet_layout_progress_loading);
		messageView = (TextView) findViewById(R.id.wowo_loading_msg);
		animView = (ImageView) findViewById(R.id.wowo_loading_anim);
		// Applies a message stored before creation. With no message, the text view keeps the
		// visibility set in its layout.
		updateMessage();
	}

	private void updateMessage() {
		if (message != null) {
			messageView.setText(message);
			messageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// animView is null until onCreate has run. The image's background must be an
		// AnimationDrawable for this cast to succeed.
		if (animView != null) {
			AnimationDrawable anim = (AnimationDrawable) animView
					.getBackground();
			if (anim != null) {
				if (hasFocus) {
					anim.start();
				} else {
					anim.stop();
				}
			}
		}
	}

	public void setMessage(CharSequence message) {
		this.message = message;
	}

}
