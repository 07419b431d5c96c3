package com.lorvofen.wemeet.im.core.task;

import android.os.AsyncTask;

/**
 * A background load that a screen keeps while it runs, so that it can cancel it when the screen
 * goes away.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
