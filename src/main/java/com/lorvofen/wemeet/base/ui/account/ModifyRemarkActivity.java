/*
 * Edits the remark name shown for one friend. onCreate reads the friend's uid from the intent, and
 * loadFriend pre-fills the field from the roster DAO. The submit button runs RemarkUpdateTask,
 * which writes the trimmed remark through updateRosterRemark and then closes the screen.
 */
package com.lorvofen.wemeet.base.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.liuguangqiang.swipeback.SwipeBackLayout;

/**
 * Change Friend Comment Name
 */
public class ModifyRemarkActivity extends AbstractMyActivity {

    private Button submitButton;

    private EditText remarkEdit;

    private RemarkUpdateTask updateTask;

    private User friend;

    /**
     * 0 means no friend uid was passed in the intent.
     */
    private long friendUid = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.meet_activity_change_remark);
        super.onCreate(savedInstanceState);
        super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);

        setTitleText(getString(R.string.meet_chat_friend_comment_name));
        setTitleColor(R.drawable.text_back_selector_green);
        setBackButtonIcon(R.drawable.back_selector_green);


        // A missing or non-positive extra opens MainActivity, but onCreate does not return, so
        // this screen is still set up as well.
        friendUid = getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
        if (friendUid <= 0) {
            startActivity(new Intent(this, MainActivity.class));
        }

        remarkEdit = (EditText) findViewById(R.id.friend_new_comment_name);
        submitButton = (Button) findViewById(R.id.change_name_sure);

        loadFriend();
        setupSubmitListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (updateTask != null) {
            updateTask.cancel(true);
        }
    }

    private void loadFriend() {
        // Looks the friend up by the login user's uid and friendUid; when none is found, the field
        // stays empty.
        friend = application.getCoreClient().getRosterDao().findFriend(application.getLoginUser().getUid(), friendUid);

        if (friend != null) {
            // Only a non-empty remark is copied in, with the caret moved to its end so typing
            // appends to it.
            if (friend.getRemarkName() != null && !friend.getRemarkName().equals("")) {
                remarkEdit.setText(friend.getRemarkName());
                remarkEdit.setSelection(friend.getRemarkName().length());
            }
        }
    }

    private void setupSubmitListener() {

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no network check here, since the update goes to the roster DAO rather
                // than UserApi.
                if (updateTask != null) {
                    updateTask.cancel(true);
                }

                updateTask = new RemarkUpdateTask(ModifyRemarkActivity.this);

                // An empty remark is sent as is; nothing on this screen rejects it.
                updateTask.execute(new Request()
                        .addParam("my_uid", application.getLoginUser().getUid())
                        .addParam("remark", remarkEdit.getText().toString().trim())
                        .addParam("uid", friendUid));
            }
        });

    }

    private class RemarkUpdateTask extends RequestDialogTask {

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public RemarkUpdateTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            // The remark written is read from the field again rather than from the "remark"
            // parameter, so it matches what was submitted only if the field has not changed since
            // the tap.
            application.getCoreClient().getRosterDao().updateRosterRemark(request.getLongParam("my_uid"),
                    request.getLongParam("uid"),
                    remarkEdit.getText().toString().trim());

            return new Response.Builder().getResponse().addParam("remark", remarkEdit.getText().toString().trim());
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);

            // The screen closes whatever the DAO call did, because no result is checked.
            finish();
        }
    }
}
