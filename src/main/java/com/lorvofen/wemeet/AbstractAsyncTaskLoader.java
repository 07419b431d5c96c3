package com.lorvofen.wemeet;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.Map;

public class AbstractAsyncTaskLoader extends AsyncTaskLoader {

    @Override
    public Object loadInBackground() {
        // Whatever buildParams returns, null by default, becomes the loader result.
        return buildParams();
    }

    public Map<String, String> buildParams() {
        return null;
    }

    /**
     * Passes the subclass's context on to the support loader, which keeps its application context.
     */
    protected AbstractAsyncTaskLoader(Context context) {
        super(context);
    }
}
