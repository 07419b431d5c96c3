/*
 * Inflates a shared title-bar layout into itself and exposes setters for its back label, title
 * text and right-hand icon. Each setter applies only when its private flag allows; with the flags
 * as initialised, the back text, title and right icon are always applied.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;

public class CustomRelativeLayout extends RelativeLayout {
	
	private Context context;
	
	private LayoutInflater inflater;
	
	private View titleView;
	
	//back
	private TextView backText;
	
	//title
	private TextView titleText;
	
	//tip
	private TextView rightTipText;
	
	//right icon
	private ImageView rightIcon;
	
	//back visible
	private boolean titleBackVisible = true;
	
	/**
	 * backTextEnabled, titleEnabled, rightEnabled and rightHidden gate the three setters and keep
	 * their initial values here.
	 */
	private boolean backTextEnabled = true;
	
	private boolean titleEnabled = true;
	
	private boolean rightEnabled = true;
	
	private boolean extraFlag = false;
	
	private boolean rightHidden = false;
	
	/**
	 * Only the XML-inflation constructor exists, so this view has to be declared in a layout file.
	 */
	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		initViews();
	}
	
	private void initViews(){
		// Inflated with a null parent, so the title layout's own root layout parameters are
		// dropped and addView gives it default ones.
		titleView = inflater.inflate(R.layout.meet_custom_title, null);
		addView(titleView);
		backText = (TextView) titleView.findViewById(R.id.juweimi_left_back);
		titleText = (TextView) titleView.findViewById(R.id.juweimi_title);
		rightTipText = (TextView) titleView.findViewById(R.id.juweimi_right_tip);
		rightIcon = (ImageView) titleView.findViewById(R.id.juweimi_right_function);
	}
	
	public void setActionBack(int stringId, boolean imageEnabled){
		if (backTextEnabled) {
			backText.setText(stringId);
		}
		if (imageEnabled) {
			// setCompoundDrawables draws nothing unless the drawable has bounds, so they are set
			// to its intrinsic size first.
			Drawable backIcon = getResources().getDrawable(R.drawable.back_selector);
			backIcon.setBounds(0, 0, backIcon.getIntrinsicWidth(), backIcon.getIntrinsicHeight());
			backText.setCompoundDrawables(backIcon, null, null, null);
		}
	}
	
	public void setActionTitle(int stringId){
		if (titleEnabled) {
			titleText.setText(stringId);
		}
	}
	
	/**
	 * Shows the icon and hides the tip text, so the two never appear together after this call.
	 */
	public void setActitleRight(int drawableId){
		if (!rightHidden) {
			if (rightEnabled) {
				rightIcon.setVisibility(View.VISIBLE);
				rightIcon.setBackgroundResource(drawableId);
				rightTipText.setVisibility(View.GONE);
			}
		}
	}
}
