/*
 * Loads a group's recent messages for the chat screen on the loader thread, querying by logged-in
 * user, group id, limit and offset anchor. A registered content observer forces a reload whenever
 * the cursor's data changes.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import com.lorvofen.wemeet.AbstractCursorLoader;

public class GroupChatCursorLoader extends AbstractCursorLoader {

    private final Loader<Cursor>.ForceLoadContentObserver contentObserver;
    private int limit;
    private long chatWith; //群id
    private long offsetId; //当前用户请求聊天列表信息时，指定的起始offset

    public GroupChatCursorLoader(Context context, long chatWith, int limit, long offsetId) {
        super(context);
        this.limit = limit;
        this.chatWith = chatWith;
        this.offsetId = offsetId;
        this.contentObserver = new Loader.ForceLoadContentObserver();
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cur = null;
        // With no logged-in user the loader returns null, which swapCursor ignores.
        if (app.getLoginUser() != null) {
            cur = app.getCoreClient().getMessageDao()
                    .queryGroupEventMessagesSince(app.getLoginUser().getUid(), chatWith, 0L, limit, offsetId);
        }

        if (cur != null) {
            // getCount makes the cursor fill its window here on the loader thread instead of on
            // first read in the UI.
            cur.getCount(); // 触发Cursor加载数据
            cur.registerContentObserver(contentObserver);
        }

        return cur;
    }

}
