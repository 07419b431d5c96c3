package com.lorvofen.wemeet;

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
     * Passes a null context to the support loader.
     */
    protected AbstractAsyncTaskLoader() {
        super(null);
    }
}
