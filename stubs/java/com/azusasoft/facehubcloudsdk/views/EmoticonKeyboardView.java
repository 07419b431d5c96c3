/*
 * Stand-in for the facehub cloud SDK's EmoticonKeyboardView (com.azusasoft.facehubcloudsdk.views),
 * which is not served. The SDK fills this panel with emoticon packages from the facehub cloud and
 * from the app's own local package. The cloud cannot be had here (no cloud emoticon is shown, and
 * FacehubApi.getEmoticonById reports an error); the local package can, so this stand-in is a small
 * working panel for it: loadEmoticonFromLocal reads the package's description from the app's assets
 * (a JSON array of {"description": face code, "image": drawable name}) and shows one key per
 * emoticon with its picture, in a scrolling grid without pages. A key hands a local Emoticon (its
 * description the face code) to the EmoticonSendListener; under the grid, the extra button calls
 * the listener given to initKeyboard and the delete key the OnDeleteListener.
 */
package com.azusasoft.facehubcloudsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.azusasoft.facehubcloudsdk.api.LocalEmoPackageParseException;
import com.azusasoft.facehubcloudsdk.api.models.Emoticon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EmoticonKeyboardView extends FrameLayout {

    private static final int COLUMNS = 7;
    private static final int ROWS_SHOWN = 4;

    private final int keySize;
    private final GridLayout keys;
    private final ImageView extraButton;
    private EmoticonSendListener emoticonSendListener;
    private OnDeleteListener onDeleteListener;

    public EmoticonKeyboardView(Context context) {
        this(context, null);
    }

    public EmoticonKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        keySize = (int) (44 * getResources().getDisplayMetrics().density);
        keys = new GridLayout(context);
        keys.setColumnCount(COLUMNS);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(keys);

        extraButton = key(android.R.drawable.ic_menu_edit);
        ImageView deleteKey = key(android.R.drawable.ic_input_delete);
        deleteKey.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeleteListener != null) {
                    onDeleteListener.onDelete();
                }
            }
        });
        LinearLayout bar = new LinearLayout(context);
        bar.addView(extraButton, keySize, keySize);
        bar.addView(deleteKey, keySize, keySize);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ROWS_SHOWN * keySize));
        panel.addView(bar);
        addView(panel);
    }

    private ImageView key(int picture) {
        ImageView key = new ImageView(getContext());
        key.setImageResource(picture);
        return key;
    }

    /**
     * Sets up the extra button: shown or not, and its listener. Every caller passes no icon, so the
     * button keeps its default one.
     */
    public void initKeyboard(boolean showExtraButton, Object extraButtonIcon,
                             View.OnClickListener extraButtonListener) {
        extraButton.setVisibility(showExtraButton ? VISIBLE : GONE);
        extraButton.setOnClickListener(extraButtonListener);
    }

    /**
     * Reads the local package described by the asset file and shows its emoticons, one key each.
     * The panel holds this one package, so the package count and the default flag change nothing.
     */
    public void loadEmoticonFromLocal(int packageCount, String descriptionFile, boolean asDefault)
            throws LocalEmoPackageParseException {
        keys.removeAllViews();
        try {
            InputStream in = getContext().getAssets().open(descriptionFile);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            in.close();
            JSONArray emoticons = new JSONArray(text.toString("UTF-8"));
            for (int i = 0; i < emoticons.length(); i++) {
                JSONObject entry = emoticons.getJSONObject(i);
                String image = entry.getString("image");
                final Emoticon emoticon = new Emoticon(image, 0, 0, entry.getString("description"), true, null);
                ImageView key = key(getResources().getIdentifier(image, "drawable", getContext().getPackageName()));
                key.setContentDescription(emoticon.getDescription());
                key.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (emoticonSendListener != null) {
                            emoticonSendListener.onSend(emoticon);
                        }
                    }
                });
                keys.addView(key, keySize, keySize);
            }
        } catch (IOException | JSONException e) {
            throw new LocalEmoPackageParseException("local emoticon package " + descriptionFile, e);
        }
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /** Redraws the panel. */
    public void refresh() {
        invalidate();
    }

    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    /** The panel has no send button of its own, so this changes nothing. */
    public void setSendButtonEnabled(boolean sendButtonEnabled) {
    }

    public void setEmoticonSendListener(EmoticonSendListener emoticonSendListener) {
        this.emoticonSendListener = emoticonSendListener;
    }
}
