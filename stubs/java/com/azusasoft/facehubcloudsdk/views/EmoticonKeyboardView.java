/*
 * Stand-in for the facehub cloud SDK's EmoticonKeyboardView (com.azusasoft.facehubcloudsdk.views),
 * which is not served. The SDK fills this panel with emoticon packages from the facehub cloud and
 * from its own bundled package; neither can be had here, so this plain stand-in is an empty panel
 * that shows and hides, and reports that it has no local package to load.
 */
package com.azusasoft.facehubcloudsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.azusasoft.facehubcloudsdk.api.LocalEmoPackageParseException;

public class EmoticonKeyboardView extends FrameLayout {

    public EmoticonKeyboardView(Context context) {
        super(context);
    }

    public EmoticonKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets up the panel and its extra (keyboard) button. The stand-in's panel is empty, so none of
     * its keys or listeners (this one, delete, send) is ever pressed or called.
     */
    public void initKeyboard(boolean showExtraButton, Object extraButtonIcon,
                             View.OnClickListener extraButtonListener) {
    }

    public void loadEmoticonFromLocal(int packageCount, String descriptionFile, boolean asDefault)
            throws LocalEmoPackageParseException {
        throw new LocalEmoPackageParseException("no local emoticon package: " + descriptionFile);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /** Redraws the panel's contents; the stand-in's panel is empty. */
    public void refresh() {
        invalidate();
    }

    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
    }

    public void setSendButtonEnabled(boolean sendButtonEnabled) {
    }

    public void setEmoticonSendListener(EmoticonSendListener emoticonSendListener) {
    }
}
