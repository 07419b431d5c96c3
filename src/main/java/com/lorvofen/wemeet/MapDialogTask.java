/*
 * Deprecated AsyncTask base that runs a subclass's request on a background thread while an
 * optional, cancelable loading dialog is shown. The dialog and the task are tied together:
 * dismissing the dialog cancels the task with interruption, and every finishing path, normal or
 * cancelled with or without a result, dismisses the dialog. The string parameters pass straight to
 * request, whose map result goes to onComplete, or to onSuccess if the task was cancelled.
 */
package com.lorvofen.wemeet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.lorvofen.wemeet.widget.LoadingDialog;

import java.util.Map;

@Deprecated
public abstract class MapDialogTask<T> extends AsyncTask<String, Integer, Map<String, Object>> {

    protected Context context;
    protected Handler handler;
    protected boolean showOnStart = false;

    protected LoadingDialog dialog = null;

    public MapDialogTask(Context context) {
        this.context = context;
        initDialog();
    }

    public MapDialogTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        initDialog();
    }

    public void setShowOnStart(boolean showOnStart) {
        this.showOnStart = showOnStart;
    }

    /**
     * Called from both constructors before showOnStart can be set, so the dialog is built up front
     * but shown only if setShowOnStart(true) is called before execute.
     */
    private void initDialog() {
        if (dialog == null) {
            dialog = LoadingDialog.Factory.create(context);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (MapDialogTask.this.dialog != null && MapDialogTask.this.dialog.isShowing()) {
                        MapDialogTask.this.dialog.dismiss();
                    }
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Any dismissal, including the back-press path through the cancel listener,
                    // requests cancel(true), which interrupts a running request.
                    MapDialogTask.this.cancel(true);
                }
            });
        }
    }

    @Override
    protected Map<String, Object> doInBackground(String... params) {
        return request(params);
    }

    protected Map<String, Object> request(String... params) {
        return null;
    }

    @Override
    protected void onCancelled() {
        dismissDialog();
    }

    @Override
    protected void onCancelled(Map<String, Object> map) {
        // A cancelled task that still produced a map is routed to onSuccess, not onComplete.
        onSuccess(map);
    }

    protected void onSuccess(Map<String, Object> map) {
        dismissDialog();
    }

    /**
     * 请求完成后调用
     */
    protected void onComplete(Map<String, Object> result) {
        dismissDialog();
    }

    @Override
    protected void onPreExecute() {
        showDialog();
    }

    protected void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    protected void showDialog() {
        if (showOnStart) {
            // Casts the context to Activity, so a non-Activity context throws here when
            // showOnStart is true.
            if (!((Activity) context).isFinishing()) {
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Map<String, Object> result) {
        onComplete(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
    }

}
