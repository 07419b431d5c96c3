/*
 * Shows the contacts for one group as a list split into letter sections, with a side bar of those
 * letters for jumping, and lets each contact be invited to the group. onCreate reads the group id
 * and invite code from the intent and starts loader 1. When its cursor arrives, onCursorLoaded
 * keeps it and refreshContacts turns it into a flat list of header maps and User rows plus a
 * letter-to-position table. It then builds the letter bar from that table and hands the list to
 * ContactsAdapter. Touching the bar scrolls the list to the matching header, and tapping a row's
 * invite view sends the uid and invite code to WeMeetCoreService.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.RosterDao;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WeMeetContactsActivity extends AbstractGroupFragmentActivity implements LoaderManager.LoaderCallbacks {
    private ListView friendsList;
    private Cursor cursor;
    private TextView letterShow;
    /**
     * Keys and values are the same letter. Insertion order keeps letters in the order they first
     * appear in the cursor, which is also the order of the side bar.
     */
    private LinkedHashMap<String, String> letterMap = new LinkedHashMap<>();
    /**
     * Flat row list: a HashMap whose "group" key holds the letter for each section header,
     * followed by that section's User rows.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Maps a letter to the index in items just after its header, which is its first contact (see
     * refreshContacts).
     */
    private HashMap<String, Integer> letterPositions = new HashMap<>();
    private LinearLayout letterLayout;
    private ContactsAdapter adapter;
    /**
     * Required extra; it is sent with every invite request.
     */
    private String inviteCode;
    private Intent serviceIntent;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks are implemented with raw types, so the result is cast here and
        // onCursorLoaded does the real work.
        this.onCursorLoaded(loader, (Cursor) data);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.meet_activity_wemeet_contacts);

        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.meet_chat_group_invite_wemeetcontacts));
        letterLayout = (LinearLayout) findViewById(R.id.wowo_letter_layout);
        letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
        friendsList = (ListView) findViewById(R.id.wowo_friends);
        letterShow = (TextView) findViewById(R.id.wowo_letter_show);
        letterShow.setVisibility(View.INVISIBLE);
        inviteCode = getIntent().getStringExtra("com.lorvofen.wemeet.extra.invite_code");

        // groupId is a field of the base class; it is also passed to the loader in
        // setupAdapterAndLoader.
        groupId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.group_id", 0L);

        // A missing group id reads as 0 and a missing invite code as null, and either one closes
        // the screen. finish() does not return from onCreate, so the adapter and loader are still
        // set up below.
        if (groupId <= 0L) {
            finish();
        }

        if (null == inviteCode || inviteCode.equals("")) {
            finish();
        }

        setupAdapterAndLoader();
    }

    /**
     * 初始化数据以及构造字母表
     */
    private synchronized void refreshContacts() {
        // Rebuilds all three structures from scratch each time a cursor is delivered. A null
        // cursor leaves the previous list on screen.
        if (cursor != null) {
            int charPosition = 0;
            letterMap.clear();
            letterPositions.clear();
            items.clear();
            if (cursor.moveToFirst()) {
                int position;
                position = 0;
                do {
                    // position counts contacts from 1 and charPosition counts headers added so
                    // far, so their sum is the index in items just after a new header. Example:
                    // contacts A1, A2, B1 give items [A, A1, A2, B, B1]; A maps to 1+0=1 and B to
                    // 3+1=4, each one past its header.
                    position++;
                    User friend = RosterDao.readFriend(cursor);
                    // A header is added only the first time a letter is met, so contacts sharing a
                    // letter fall under one header only when the cursor returns them
                    // consecutively.
                    if (!letterMap.containsKey(friend.getLetter())) {
                        letterPositions.put(friend.getLetter(), position + charPosition);

                        HashMap<String, String> groupMaps = new HashMap<>();
                        groupMaps.put("group", friend.getLetter());
                        letterMap.put(friend.getLetter(), friend.getLetter());
                        items.add(groupMaps);
                        charPosition++;
                    }
                    items.add(friend);
                } while (cursor.moveToNext());
            }
            Logger.logInfo("mFriends--->>>>" + items);
            // The bar is rebuilt only after letterMap is filled, because it creates one view per
            // key.
            buildLetterBar();
            // The adapter copies the list in setItems, so its rows change only at this call.
            if (adapter != null) {
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private TextView createLetterView(CharSequence viewText) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(this);
        // The tag equals the letter text, and the bar's touch handler finds this view again with
        // findViewWithTag.
        textView.setTag(viewText);
        textView.setText(viewText);
        textView.setLayoutParams(params);
        textView.setPadding(10, 0, 10, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        return textView;
    }

    /**
     * 构造有效地字母表，并且设置滚动
     */
    private void buildLetterBar() {
        // Old letter views are removed first so repeated loads do not stack letters. With no
        // letters the bar stays empty and keeps whatever touch listener it had.
        letterLayout.removeAllViews();
        if (letterMap.size() > 0) {
            String[] keys = letterMap.keySet().toArray(new String[]{});
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                TextView letterView = createLetterView(letterMap.get(key));
                letterLayout.addView(letterView);
            }
            letterLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // y is relative to the bar, the same frame as the children's getTop values, so
                    // the letter whose vertical span contains y is the one under the finger.
                    int y = (int) event.getY();
                    Iterator<String> iterator = letterMap.values().iterator();
                    while (iterator.hasNext()) {
                        String letter = iterator.next();
                        TextView letterView = (TextView) v.findViewWithTag(letter);
                        int top = letterView.getTop();
                        if (top <= y) {
                            int height = letterView.getHeight();
                            if (top + height >= y) {
                                // Example: B maps to 4 and the list has no header views, so p = 3,
                                // which is the index of B's header. That header row is placed at
                                // the top of the list.
                                int index = letterPositions.get(letter);
                                if (friendsList.getHeaderViewsCount() > 0) {
                                    index = index + friendsList.getHeaderViewsCount();
                                }
                                int p = index > 0 ? index - 1 : index;
                                friendsList.setSelectionFromTop(p, 0);
                                letterShow.setText(letter);
                                letterShow.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
                    // The bar darkens while pressed and turns transparent again on release, which
                    // also hides the large letter preview.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            letterLayout.setBackgroundColor(Color.parseColor("#606060"));
                            break;
                        case MotionEvent.ACTION_UP:
                            letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
                            letterShow.setVisibility(View.GONE);
                            break;
                    }
                    // Returning true consumes ACTION_DOWN, which keeps the move events that drive
                    // scrolling coming to this bar.
                    return true;
                }
            });
        }
    }

    private void setupAdapterAndLoader() {

        // The adapter starts empty; rows appear once the loader delivers its first cursor.
        adapter = new ContactsAdapter(this);
        friendsList.setAdapter(adapter);

        // 初始化联系人Loader
        Bundle args = new Bundle();
        args.putLong("group_id", groupId);
        // Loader id 1 is the only id onCursorLoaded accepts. The group id travels in the args
        // bundle to onCreateLoader.
        getSupportLoaderManager().initLoader(1, args, this);
    }

    private void inviteMember(long uid) {
        serviceIntent = new Intent(this, WeMeetCoreService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.service.msg.invite.member");
        // The uid is carried as the intent's data URI and the invite code as an extra.
        serviceIntent.setData(Uri.parse(String.valueOf(uid))); //invite friends uid
        serviceIntent.putExtra("invite_code", inviteCode);
        ComponentName sendInviteResult = startService(serviceIntent);
        // startService returns null when the service cannot be found. The success toast therefore
        // means only that the request reached the service, not that the invite succeeded.
        if(null != sendInviteResult)
            CachedToast.showToastResId(this,
                    R.string.meet_chat_invite_success, Toast.LENGTH_SHORT).show();
        else
            CachedToast.showToastResId(this,
                    R.string.meet_chat_invite_error, Toast.LENGTH_SHORT).show();

    }


    /**
     * Holds the child views of a recycled row. Header rows fill only letterView, and contact rows
     * fill the other four.
     */
    public static class ViewHolder {
        TextView letterView;
        ImageView avatarView;
        TextView nicknameView;
        TextView inviteView;
        View lineView;
    }

    /**
     * Presents the flat items list as two row kinds: type 0 for User contacts and type 1 for
     * letter header maps.
     */
    private class ContactsAdapter extends BaseAdapter {
        private Context context;

        private List<Object> items = new ArrayList<>();

        public ContactsAdapter(Context context) {
            this.context = context;
        }

        public void setItems(List<Object> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            int viewType = getItemViewType(position);
            // Contact rows use the uid as their id, and every header reports 0.
            return viewType == 0 ? ((User) items.get(position)).getUid() : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            int viewType = getItemViewType(position);
            // Headers are disabled, so they cannot be clicked or selected.
            return viewType == 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Any entry that is not a User, including null, is treated as a header.
            return items.get(position) != null && items.get(position) instanceof User ? 0 : 1;

        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            int type = getItemViewType(position);
            ViewHolder holder;
            // Because getViewTypeCount is 2, a recycled convertView always has the same type as
            // this position, so its tagged holder matches.
            if (convertView == null) {
                holder = new ViewHolder();
                if (type == 1) {
                    view = getLayoutInflater().inflate(R.layout.meet_activity_friends_group, null);
                    holder.letterView = (TextView) view.findViewById(R.id.wowo_letter);
                } else {
                    view = getLayoutInflater().inflate(R.layout.meet_chat_layout_group_share_wemeet_friends, null);
                    holder.nicknameView = (TextView) view.findViewById(R.id.wowo_friend_nickname);
                    holder.inviteView = (TextView) view.findViewById(R.id.wowo_friend_invite);
                    holder.avatarView = (ImageView) view.findViewById(R.id.wemeet_friend_avater);
                    holder.lineView = view.findViewById(R.id.wemeet_friend_line);
                }
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // The divider under a contact is hidden when the next row is a header, so sections end
            // without a line, and shown otherwise. The last row always shows it. Position 0 is
            // always a header, which has no lineView.
            if (position > 0 && position < items.size() - 1) {
                if (type != getItemViewType(position + 1)) {
                    if (holder.lineView != null) {
                        holder.lineView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (holder.lineView != null) {
                        holder.lineView.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (position == items.size() - 1) {
                if (holder.lineView != null) {
                    holder.lineView.setVisibility(View.VISIBLE);
                }
            }

            if (position > 0 && position < items.size() - 1) {
                if (type != getItemViewType(position + 1)) {
                    if (holder.lineView != null) {
                        holder.lineView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (holder.lineView != null) {
                        holder.lineView.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (position == items.size() - 1) {
                if (holder.lineView != null) {
                    holder.lineView.setVisibility(View.VISIBLE);
                }
            }
            if (type == 1) {
                Map<String, String> map = (Map<String, String>) items.get(position);
                holder.letterView.setText(map.get("group"));

            } else {
                // The contact is read from the activity's items list at the same position.
                final User user = (User) WeMeetContactsActivity.this.items.get(position);
                String avatarPath = user.getAvatarUrl(app);
                ImageDisplayHelper.displaySampledUserHead(WeMeetContactsActivity.this, avatarPath, holder.avatarView);

                holder.nicknameView.setText(User.getDisplayName(user));


                // A new listener is set on each bind and captures this position's user, so a
                // recycled row never invites the contact it showed before.
                holder.inviteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a network no invite is sent and only a toast is shown.
                        if (NetUtils.isNetworkAvailable(context)) { //invite meet chat group member
                            inviteMember(user.getUid());
                        } else {
                            CachedToast.showToastText(context,
                                    getString(R.string.meet_toast_stored_offline),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                });
            }
            return view;
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The group id that setupAdapterAndLoader put into the args is handed to the loader.
        return new WeMeetContactCursorLoader(id, args.getLong("group_id"), this);
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        // Only loader 1 is handled, and a null cursor is ignored, leaving the current list.
        if (cursor != null && loader.getId() == 1) {
            Cursor oldCursor = this.cursor;
            // The old cursor is closed only when a different one replaces it, so a redelivered
            // cursor is not closed while still held.
            if (oldCursor != cursor) {
                this.cursor = cursor;
                if (oldCursor != null) {
                    oldCursor.close();
                }
            }
            refreshContacts();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The loader's data is being released, so the held cursor is closed; the check avoids
        // closing it twice.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
