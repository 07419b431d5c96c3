/*
 * Lets the user type an invite code and look it up on the server. A valid result is saved locally,
 * and the invite info screen opens with the saved row's id. A click checks connectivity, clears
 * the input and calls searchInviteCode. That method cancels any running search, accepts only
 * six-character codes, and starts InviteSearchTask. The task fetches and stores the invite off the
 * UI thread, then turns the result code into either navigation or a toast. Leaving the screen
 * cancels the task.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.InviteApi;
import com.lorvofen.wemeet.im.core.entity.meet.Invite;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractActivity;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class SearchInviteCode extends AbstractActivity {

    private EditText inviteCodeInput;
    private TextView searchButton;
    /**
     * At most one search is tracked. Each new search attempt and onPause cancel the current one.
     */
    private InviteSearchTask searchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.meet_activity_juweimi_main_search_invitecode);
        super.onCreate(savedInstanceState);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        inviteCodeInput = (EditText) findViewById(R.id.meet_main_search_invite_code);
        searchButton = (TextView) findViewById(R.id.wemeet_search_invite_code);
        setupSearchClick();
    }

    /**
     * 绑定邀请查询监听
     */
    private void setupSearchClick() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetUtils.isNetworkAvailable(SearchInviteCode.this)) {
                    // The field is cleared right after the code is read, whether or not the code
                    // is then accepted.
                    searchInviteCode(inviteCodeInput.getText().toString().trim());
                    inviteCodeInput.setText("");
                } else {
                    CachedToast.showToastText(SearchInviteCode.this, getString(R.string.meet_toast_stored_offline), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 查询搜索请求
     */
    private void searchInviteCode(String inviteCode) {
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        // The length check uses the trimmed text, so " 123456 " passes and "12345" shows the
        // format error. The running search is cancelled even when the new code is rejected.
        if (inviteCode != null && inviteCode.length() == 6) {
            searchTask = new InviteSearchTask(this);
            // Requires a logged-in user, because getLoginUser() is dereferenced directly here on
            // the UI thread.
            searchTask.execute(new Request().addParam("invite_code", inviteCode).addParam("my_uid", application.getLoginUser().getUid()));
        } else {
            CachedToast.showToastResId(this, R.string.meet_chat_invite_code_format_error, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (searchTask != null) {
            // Cancels with interrupt, so a search does not finish after the screen has left the
            // foreground.
            searchTask.cancel(true);
        }
    }

    /**
     * 邀请搜索请求，异步任务
     */
    private class InviteSearchTask extends RequestDialogTask {
        public InviteSearchTask(Context context) {
            super(context);
            this.setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            String inviteCode = request.getStringParam("invite_code");
            Invite invite = new InviteApi(SearchInviteCode.this).getInvite(inviteCode);
            // result stays 0 unless the server code is 0 and the save runs. If the save returns
            // -1, the code is set to -9999; onResponse matches none of its known codes and shows
            // the invalid-code toast.
            long result = 0;
            if (invite != null && invite.getCode() == 0) {
                result = SearchInviteCode.this.application.getCoreClient().getInviteDao().saveInvite(request.getLongParam("my_uid"), invite);
                if (-1L == result) {
                    invite.setCode(-9999);
                }
            }
            return new Response.Builder().getResponse().addParam("inviteId", result).addParam("invite", invite);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Routes the background result to onResponse, which first runs the superclass
            // handling.
            onResponse((Response) result);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            long inviteId = response.getLongParam("inviteId");
            Invite invite = (Invite) response.getObjectParam("invite");
            if (invite != null) {
                if (invite.getCode() == 0) {
                    // With code 0 but an inviteId of 0, no screen opens and no toast is shown.
                    if (inviteId > 0) {
                        Intent intent = new IntentHelper.IntentBuilder(SearchInviteCode.this, InviteInfoActivity.class)
                                .withInviteId(inviteId).build();
                        startActivity(intent);
                    }
                } else if (invite.getCode() == -5003) { //邀请否定
                    CachedToast.showToastResId(SearchInviteCode.this, R.string.meet_chat_invite_negation, Toast.LENGTH_SHORT).show();
                } else if (invite.getCode() == -5006) { //邀请过多
                    CachedToast.showToastResId(SearchInviteCode.this, R.string.meet_chat_invite_error_toomuch, Toast.LENGTH_SHORT).show();
                } else { //无效邀请码
                    CachedToast.showToastResId(SearchInviteCode.this, R.string.meet_chat_invite_query_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                // A null invite shows the same toast as code -5003.
                CachedToast.showToastResId(SearchInviteCode.this, R.string.meet_chat_invite_negation, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
