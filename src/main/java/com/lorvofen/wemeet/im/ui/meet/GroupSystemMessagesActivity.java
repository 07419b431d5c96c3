/*
 * Inflates the group system messages layout after the base setup and keeps a reference to its list
 * view.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.os.Bundle;
import android.widget.ListView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;

/**
 * 群系统消息界面
 */
public class GroupSystemMessagesActivity extends AbstractMyActivity {

    private ListView messageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meet_chat_activity_group_systemmessages);
        messageList = (ListView) findViewById(R.id.group_system_message_list);
    }
}
