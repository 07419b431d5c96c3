/*
 * CursorLoader base that stores the given context and its application context, cast to
 * WeMeetApplication, which throws unless the app uses that class.
 */
package com.lorvofen.wemeet;

import android.content.Context;
import android.support.v4.content.CursorLoader;

import com.lorvofen.wemeet.preference.WeMeetApplication;

public class AbstractCursorLoader extends CursorLoader {

    protected Context context;
    protected WeMeetApplication app;

    public AbstractCursorLoader(Context context) {
        super(context);
        this.context = context;
        this.app = (WeMeetApplication) this.context.getApplicationContext();
    }

}
