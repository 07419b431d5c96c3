/*
 * Abstract CursorAdapter base that starts with no context and no cursor.
 */
package com.lorvofen.wemeet;

import android.support.v4.widget.CursorAdapter;

public abstract class PlusCursorAdapter extends CursorAdapter {

    protected PlusCursorAdapter() {
        super(null, null);
    }
}
