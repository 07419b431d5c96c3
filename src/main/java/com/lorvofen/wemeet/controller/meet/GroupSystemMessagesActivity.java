/*
 * Shows the group system-message screen: onCreate runs the base activity's setup, inflates the
 * layout and looks up the message list view.
 */
package com.lorvofen.wemeet.controller.meet;

import android.os.Bundle;
import android.widget.ListView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;

public class GroupSystemMessagesActivity extends AbstractMyActivity {
    private ListView messageListView;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_group_systemmessages);
        messageListView = ((ListView) findViewById(R.id.group_system_message_list));
    }
}
