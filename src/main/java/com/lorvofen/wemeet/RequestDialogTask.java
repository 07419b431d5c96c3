/*
 * AsyncTask base for one network Request with a loading dialog: onPreExecute optionally shows the
 * dialog, with a message if one was set, doInBackground hands the first parameter to sendRequest,
 * and onPostExecute passes the Response to onResponse. The dialog and task stay linked, since
 * dismissing the dialog cancels the task with interruption and a cancelled result lands in
 * onError. Subclasses override sendRequest and the callbacks; setMessage and setShowOnStart only
 * take effect if called before execute.
 */
package com.lorvofen.wemeet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.widget.LoadingDialog;

/**
 * Subclasses extend and run this task as a raw type, so execute hands the requests over as an
 * Object[]: the task takes Object parameters and reads each as a Request.
 */
public abstract class RequestDialogTask<T> extends AsyncTask<Object, Integer, Response> {

    protected Context context;
    protected Handler handler;
    protected String message;
    protected boolean showOnStart = false;

    protected LoadingDialog dialog = null;

    public RequestDialogTask(Context context) {
        this.context = context;
        initDialog();
    }

    public RequestDialogTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        initDialog();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowOnStart(boolean showOnStart) {
        this.showOnStart = showOnStart;
    }

    /**
     * Run from both constructors so the dialog is built before execute; the cancel listener closes
     * it, and the dismiss listener then cancels the task.
     */
    private void initDialog() {
        if (dialog == null) {
            dialog = LoadingDialog.Factory.create(context);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (RequestDialogTask.this.dialog != null && RequestDialogTask.this.dialog.isShowing()) {
                        RequestDialogTask.this.dialog.dismiss();
                    }
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    RequestDialogTask.this.cancel(true);
                }
            });
        }
    }

    @Override
    protected Response doInBackground(Object... params) {
        return doRequest(params);
    }

    /**
     * Only params[0] is used and it must be a Request, else the cast throws; with no parameters no
     * request is sent and an empty Response built by Response.Builder is returned instead.
     */
    protected Response doRequest(Object... params) {
        Response response;
        if (params != null && params.length > 0) {
            response = sendRequest((Request) params[0]);
        } else {
            response = createEmptyResponse();
        }

        return response;
    }

    protected Response createEmptyResponse() {
        Response.Builder builder = new Response.Builder();
        return builder.getResponse();
    }

    protected Response sendRequest(Request request) {
        // Subclasses override this; the default null makes onResponse just close the dialog.
        return null;
    }

    @Override
    protected void onCancelled() {
        dismissDialog();
    }

    @Override
    protected void onCancelled(Response response) {
        // A cancelled task that returns a result goes to onError rather than onResponse.
        onError(response);
    }

    protected void onError(Response response) {
        dismissDialog();
    }

    /**
     * 请求完成后调用
     */
    protected void onResponse(Response response) {
        if (response == null) {
            dismissDialog();
        }

        // If reading the isShow parameter throws, the dialog is closed anyway, so it stays open
        // only when that read succeeds and returns true.
        try {

            // isShow 为 true 时保留对话框

            if (response != null && !response.getBooleanParam("isShow"))
                dismissDialog();

        } catch (Exception e) {
            dismissDialog();
        }
    }

    public void hideDialog() {
        dismissDialog();
    }

    /**
     * The Activity cast runs whenever a dialog exists, so this class needs an Activity context
     * even when the dialog is never shown; a finishing Activity is left alone so no dismiss is
     * attempted on it.
     */
    protected void dismissDialog() {
        if (dialog != null) {
            if (!((Activity) context).isFinishing()) {
                dialog.dismiss();
            }
        }
    }

    protected void showDialog() {
        if (showOnStart) {
            if (!((Activity) context).isFinishing()) {
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        }
    }

    protected void showDialogWithMessage(String message) {
        if (showOnStart) {
            if (!((Activity) context).isFinishing()) {
                if (dialog != null && !dialog.isShowing()) {
                    dialog.setMessage(message);
                    dialog.show();
                }
            }
        }
    }

    /**
     * A message set through setMessage replaces the dialog text before it is shown; both paths
     * show nothing unless showOnStart is true.
     */
    @Override
    protected void onPreExecute() {
        if (message != null) {
            showDialogWithMessage(message);
        } else {
            showDialog();
        }
    }

    /**
     * Subclasses override this to react to publishProgress values; the default only calls the base
     * no-op handler.
     */
    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Response result) {
        onResponse(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }
}
