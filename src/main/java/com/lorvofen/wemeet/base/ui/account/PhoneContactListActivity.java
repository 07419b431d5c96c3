/*
 * Shows the phone contacts offered as friend candidates for the logged-in user, and lets each row
 * lead to a registered user's profile, to a friend verification screen or to an SMS invitation.
 * onCreate starts a background contact sync and the cursor loader together. The loader's cursor
 * carries a content observer, so whenever the underlying data changes the list is queried again
 * and swapped into the adapter. bindView stores each row's PhoneUser as a view tag, which the item
 * click handler reads back to choose between profile and invitation.
 */
package com.lorvofen.wemeet.base.ui.account;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.AbstractCursorLoader;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.ApplyUser;
import com.lorvofen.wemeet.im.core.entity.account.PhoneUser;
import com.lorvofen.wemeet.im.core.store.LocalUserDao;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.liuguangqiang.swipeback.SwipeBackLayout;

/**
 * 手机通讯录：本机联系人中还不是好友的号码（LocalUserDao.queryFriendCandidates）。
 * 已注册的用户打开其资料页，可加为好友；未注册的号码点按后发短信邀请。
 */
public class PhoneContactListActivity extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView contactsListView;
    private PhoneContactsAdapter contactsAdapter;
    /**
     * The last sync thread started; startContactSync interrupts it before starting a new one.
     */
    private Thread syncThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.meet_activity_phone_contact_list);
        super.onCreate(savedInstanceState);
        super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        setTitleRes(R.string.wowo_address_list);
        setTitleTextColor(R.drawable.text_back_selector_purple);
        setTitleIcon(R.drawable.back_selector_purple);

        contactsListView = (ListView) findViewById(R.id.wowo_friends);
        contactsAdapter = new PhoneContactsAdapter(this);
        contactsListView.setAdapter(contactsAdapter);
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is set at the end of bindView, so every bound row carries its PhoneUser.
                PhoneUser phoneUser = (PhoneUser) view.getTag(R.id.phone_contact_id);
                // Decided from the same ApplyUser that bindView used, so the click matches what
                // the row shows.
                if (phoneUser.getApplyUser() != null) {
                    Intent intent = new IntentHelper.IntentBuilder(PhoneContactListActivity.this, PhoneUserApplyInfoActivity.class)
                            .withFriendInfoId(phoneUser.getApplyUser().getUid()).build();
                    startActivity(intent);
                } else {
                    inviteBySms(phoneUser.getTelephone());
                }
            }
        });
        // The sync runs in parallel with the first query, so the list first shows what is already
        // stored and refreshes once the sync's saves trigger the observer.
        startContactSync();
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * 重新读取手机通讯录；保存后 PHONE_URI 的通知让加载器重新查询
     */
    private void startContactSync() {
        if (null != syncThread) {
            syncThread.interrupt();
        }
        syncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                app.getCoreClient().getLocalUserDao().syncPhoneContacts();
            }
        });
        syncThread.start();
    }

    private void inviteBySms(String telephone) {
        // smsto: opens the messaging app addressed to the number, and sms_body prefills the
        // invitation text, which names my username.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + telephone));
        intent.putExtra("sms_body", getString(R.string.meet_invite_phone_user, app.getLoginUser().getUsername()));
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new PhoneContactsCursorLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor (no logged-in user, or no cursor from the store) is ignored, so the list
        // keeps its previous rows.
        if (data != null) {
            // changeCursor also closes the cursor being replaced.
            contactsAdapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // swapCursor does not close the old cursor, so the adapter just lets go of it when the
        // loader resets.
        contactsAdapter.swapCursor(null);
    }

    private static class PhoneContactsCursorLoader extends AbstractCursorLoader {
        /**
         * Registered on each loaded cursor so that a change notification on its data forces a
         * fresh load.
         */
        private final Loader<Cursor>.ForceLoadContentObserver contentObserver = new ForceLoadContentObserver();

        public PhoneContactsCursorLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;
            // Without a logged-in user nothing is queried and null is returned.
            if (app.getLoginUser() != null) {
                cursor = app.getCoreClient().getLocalUserDao().queryFriendCandidates(app.getLoginUser().getUid());
                if (cursor != null) {
                    // getCount makes the query actually run here on the loader thread, not later
                    // when the list first reads the cursor.
                    cursor.getCount();
                    cursor.registerContentObserver(contentObserver);
                }
            }
            return cursor;
        }
    }

    private static class ViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView messageView;
        TextView addButton;
        TextView stateView;
    }

    private class PhoneContactsAdapter extends CursorAdapter {

        public PhoneContactsAdapter(Context context) {
            super(context, null);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.meet_layout_newfriends_item, null);
            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.wowo_friendname);
            holder.messageView = (TextView) view.findViewById(R.id.wowo_message);
            holder.addButton = (TextView) view.findViewById(R.id.wowo_add_button);
            holder.stateView = (TextView) view.findViewById(R.id.wowo_cancel_friends);
            holder.avatarView = (ImageView) view.findViewById(R.id.wowo_friend_avatar);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            final PhoneUser phoneUser = LocalUserDao.readPhoneUser(cursor);
            final ApplyUser applyUser = phoneUser.getApplyUser();
            holder.nameView.setText(phoneUser.getNickname());
            // Rows are recycled, so both status views are hidden first; otherwise a row could keep
            // the button or label of the contact it showed before.
            holder.addButton.setVisibility(View.GONE);
            holder.stateView.setVisibility(View.GONE);
            if (applyUser == null) {
                holder.messageView.setText(phoneUser.getTelephone());
                ImageDisplayHelper.displaySampledUserHead(context, phoneUser.getAvatarUri(), holder.avatarView);
            } else {
                holder.messageView.setText(applyUser.getNickname());
                ImageDisplayHelper.displaySampledUserHead(context, applyUser.getAvatarUrl(app), holder.avatarView);
                // 同新的朋友中的通讯录推荐：方向 1 状态 0 可添加，方向 2 状态 1 等待验证，状态 2 已添加
                if (applyUser.getApplyDirection() == 1 && applyUser.getApplyStatus() == 0) {
                    holder.addButton.setText(R.string.meet_friends_add);
                    holder.addButton.setVisibility(View.VISIBLE);
                    // The listener captures this row's applyUser and is set again on every bind
                    // where the button shows, so a recycled row never opens the previous contact.
                    holder.addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new IntentHelper.IntentBuilder(PhoneContactListActivity.this, FriendVerifyActivity.class)
                                    .withFriendInfoId(applyUser.getUid()).build();
                            startActivity(intent);
                        }
                    });
                } else if (applyUser.getApplyStatus() == 2) {
                    // Status 2 is checked before direction, so an added contact shows this label
                    // whichever side applied; combinations not listed, such as direction 1 with
                    // status 1, leave both views hidden.
                    holder.stateView.setText(R.string.meet_friends_already);
                    holder.stateView.setVisibility(View.VISIBLE);
                } else if (applyUser.getApplyDirection() == 2 && applyUser.getApplyStatus() == 1) {
                    holder.stateView.setText(R.string.meet_friends_apply_wait);
                    holder.stateView.setVisibility(View.VISIBLE);
                }
            }
            // Stored under its own key, separate from the ViewHolder tag, for the click listener
            // in onCreate.
            view.setTag(R.id.phone_contact_id, phoneUser);
        }
    }
}
