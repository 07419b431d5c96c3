/*
 * A bottom toolbar for the scrawl screens that inflates its own layout, shows a burn time number,
 * and forwards send, save and publish clicks to a BottomListener. The burn time lives as text in
 * timeText. It is loaded from preferences when the view is built and changed through a
 * TimePickerPopup. It is written back to preferences when the popup asks for it, and parsed as an
 * int each time a send or publish callback fires. Publishing goes through a confirmation dialog
 * until the user picks its no-reminder option, which sets a preference flag. Clicks that arrive
 * before setListener is called are dropped.
 */
package com.lorvofen.wemeet.base.scrawl;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.util.PreferenceUtils;
import com.lorvofen.wemeet.im.widget.datatime.TimePickerPopup;

public class BottomView extends LinearLayout {
    private View rootView;

    private ImageView saveButton;
    public ImageView storyButton;
    private ImageView okButton;
    private ImageView timeButton;
    public TextView timeText;

    /**
     * Receives button events; it is null until setListener runs, and every click handler checks it
     * before calling.
     */
    private BottomListener listener;

    private Context context;
    private AlertDialog dialog;
    /**
     * Passed unchanged to onSend; it stays false unless setVideoMode sets it.
     */
    private boolean isVideo = false;
    /**
     * A new popup is built on every tap of the time button; this field keeps only the latest one.
     */
    private TimePickerPopup timePopup;

    public void setListener(BottomListener listener) {
        this.listener = listener;
    }

    public BottomView(Context context, AttributeSet att) {
        super(context, att);
        init(context);
    }

    public BottomView(Context context) {
        super(context);
        init(context);
    }

    public BottomView(Context context, AttributeSet att, int defStyle) {
        super(context, att, defStyle);
        init(context);
    }

    /**
     * All three constructors route here, so the layout is inflated and wired once per instance.
     * Views are bound before listeners are attached because initListeners dereferences the button
     * fields, and the inflated tree is added last as the child of this layout.
     */
    public void init(Context context) {
        this.context = context;
        rootView = LayoutInflater.from(this.context).inflate(R.layout.scrawl_bottom_bar, null);
        bindViews();
        initListeners();
        this.addView(rootView);
    }

    private void bindViews() {
        okButton = (ImageView) rootView.findViewById(R.id.img_ok);
        saveButton = (ImageView) rootView.findViewById(R.id.img_save);
        storyButton = (ImageView) rootView.findViewById(R.id.img_story);
        timeButton = (ImageView) rootView.findViewById(R.id.img_time);
        timeText = (TextView) rootView.findViewById(R.id.text_time);

        // Restores the last burn time stored under BurnTimer, with "3" as the default, so the
        // toolbar opens with the previously chosen value.
        String burnTime = (String) PreferenceUtils.loadBurnTimeValue(context, "BurnTimer", "3");
        timeText.setText(burnTime);
    }

    /**
     * Stores the flag for later onSend calls and hides the story button; nothing in this class
     * shows it again.
     */
    public void setVideoMode(boolean isVideo) {
        this.isVideo = isVideo;
        this.storyButton.setVisibility(View.GONE);
    }

    /**
     * Only hides: passing false leaves the current visibility as it is, so buttons hidden earlier
     * stay hidden.
     */
    public void hideButtons(boolean isHide) {
        if(isHide) {
            saveButton.setVisibility(View.GONE);
            storyButton.setVisibility(View.GONE);
        }
    }

    public void setTimeText(String time) {
        timeText.setText(time);
    }

    private void initListeners() {
        // The ok button plays its background as a frame animation; if the cast or start throws,
        // the trace is printed and setup goes on, so the click handler below is still attached.
        try {
            okButton.setBackgroundResource(R.drawable.sliding_camear);
            AnimationDrawable okAnimation = (AnimationDrawable) okButton.getBackground();
            okAnimation.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The label must hold a decimal integer such as "3", or Integer.valueOf throws
                    // NumberFormatException inside the click.
                    listener.onSend(isVideo, Integer.valueOf(timeText.getText().toString().trim()));
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSave();
                }
            }
        });
        storyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the no-reminder flag is set, publishing goes through the confirmation
                // dialog; once it is set, the tap publishes directly with the current time.
                boolean isFlag = PreferenceUtils.getFlag(context, "burn_add_story_one_tip", false);
                if (!isFlag) {
                    showAddStoryDialog();
                } else {
                    if (listener != null) {
                        listener.onPublish(Integer.valueOf(timeText.getText().toString().trim()));
                    }
                }
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePopup = new TimePickerPopup(context);
                timePopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                timePopup.setListener(new TimePickerPopup.TimePickerListener() {
                    @Override
                    public void onTimeChanged(int time) {
                        // Updates only the label; the preference is written later, when
                        // getTimeValue runs.
                        timeText.setText(String.valueOf(time));
                    }

                    @Override
                    public int getTimeValue() {
                        // Each call stores the current label in the public timeValue field and in
                        // preferences, then returns it minus one, e.g. label "3" gives 2.
                        timeValue = timeText.getText().toString().trim();
                        PreferenceUtils.saveBurnTimeValue(context, "BurnTimer", timeValue);
                        return Integer.valueOf(timeValue) - 1;
                    }
                });
            }
        });
    }

    /**
     * Last time string read by the popup callback; it is null until getTimeValue runs.
     */
    public String timeValue;

    /**
     * Builds a fresh dialog on every call and points rootView at the dialog layout; the toolbar
     * layout already added to this view stays in place.
     */
    public void showAddStoryDialog() {
        rootView = LayoutInflater.from(context).inflate(R.layout.meet_story_is_add_dialog, null);
        dialog = new AlertDialog.Builder(context).setView(rootView).create();
        dialog.show();
        // Touching outside only dismisses, so nothing is published and the flag stays unset.
        dialog.setCanceledOnTouchOutside(true);

        TextView ok = (TextView) rootView.findViewById(R.id.meet_story_add);
        TextView clearText = (TextView) rootView.findViewById(R.id.meet_story_add_not_remind);
        TextView cancel = (TextView) rootView.findViewById(R.id.meet_story_cancle);

        // 确认发送
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onPublish(Integer.valueOf(timeText.getText().toString().trim()));
                }
            }
        });

        // 确认发送并不在提醒
        clearText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is saved before dismissing, so later story taps skip this dialog and
                // publish at once.
                PreferenceUtils.setFlag(context, "burn_add_story_one_tip", true);
                dialog.dismiss();

                if (listener != null) {
                    listener.onPublish(Integer.valueOf(timeText.getText().toString().trim()));
                }
            }
        });

        // 取消
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Callbacks for the toolbar: time is the parsed burn time label, and isVideo is the flag set
     * by setVideoMode.
     */
    public interface BottomListener {
        void onSend(boolean isVideo, int time);

        void onSave();

        void onPublish(int time);
    }
}
