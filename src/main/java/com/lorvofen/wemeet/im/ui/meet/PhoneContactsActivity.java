/*
 * Lists local phone contacts under letter headers, lets the user tick up to 20 numbers, and opens
 * the SMS app with an invitation text addressed to them. onCreate reads the group id, invite code,
 * expiry and group type from the intent, starts a background phone-contact sync, and then starts
 * the loader. buildList flattens each loaded cursor into items, a mix of header maps and User
 * rows, and also fills letters and letterPositions for the side letter bar. The adapter keeps its
 * own copy of items. Taps, getView and sendInviteSms all share selectedPhones, which is keyed by
 * telephone number.
 */
package com.lorvofen.wemeet.im.ui.meet;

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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.store.LocalUserDao;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 手机联系人列表（姓名、号码）
 * 短信邀请
 */
public class PhoneContactsActivity extends AbstractGroupFragmentActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Flat list rows: a Map whose "group" key holds the letter for each header, followed by the
     * User rows after it, in cursor order.
     */
    private List<Object> items = new ArrayList<Object>();
    private ListView friendsListView;
    private ContactListAdapter adapter;
    /**
     * Used as a set: key and value are the same telephone number. Contacts with the same number
     * share one entry.
     */
    private Map<String, String> selectedPhones = new HashMap<String, String>();
    /**
     * Distinct letters in the order first seen. The letter bar is drawn in this order, and the
     * touch handler walks values().
     */
    private LinkedHashMap<String, String> letters = new LinkedHashMap<String, String>();
    /**
     * Maps each letter to its header's list position plus one; buildList explains the count.
     */
    private HashMap<String, Integer> letterPositions = new HashMap<String, Integer>();
    private LinearLayout letterLayout;
    private TextView inviteSureButton;
    private TextView letterShow;
    /**
     * Kept in step with selectedPhones on every add and remove. It drives the 完成(n) label and the
     * cap of 20.
     */
    private int selectedCount = 0;

    private String inviteCode; //邀请码
    private String inviteExpireTime; //邀请码过期时间
    private int groupType = 0;

    /**
     * Only the latest sync thread is kept; starting a new sync interrupts the previous one.
     */
    private Thread syncThread;


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded((Loader<Cursor>) loader, (Cursor) data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.meet_chat_activity_phone_contacts);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.meet_chat_group_invite_phonecontacts));
        letterLayout = (LinearLayout) findViewById(R.id.wowo_letter_layout);
        // Starts with the same transparent colour that the touch handler restores on ACTION_UP.
        letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
        friendsListView = (ListView) findViewById(R.id.wowo_friends);
        inviteSureButton = (TextView) findViewById(R.id.wowo_invite_sure);
        letterShow = (TextView) findViewById(R.id.wowo_letter_show);
        letterShow.setVisibility(View.INVISIBLE);
        inviteSureButton.setText("完成(" + selectedCount + ")");
        groupId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.group_id", 0L);
        // The loader queries by this id, so a missing extra, which defaults to 0, ends the screen.
        if (groupId <= 0) {
            finish();
        }
        inviteCode = getIntent().getStringExtra("com.lorvofen.wemeet.extra.invite_code");
        inviteExpireTime = getIntent().getStringExtra("com.lorvofen.wemeet.extra.invite_expire_time");
        groupType = getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_type", 0);
        // A null or empty invite code also ends the screen, because the SMS text is built from it.
        if (inviteCode == null || inviteCode.equals("")) {
            finish();
        }
        // The sync is not awaited. The loader starts right away and shows whatever contacts are
        // already stored.
        startContactSync();
        setupListeners();
    }

    /**
     * 重新获取手机通讯录
     */
    private void startContactSync() {
        if (null != syncThread) {
            // interrupt only sets the thread's flag. The old sync stops early only if
            // syncPhoneContacts checks that flag.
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

    /**
     * 邀请短信确定发送
     */
    private void sendInviteSms() {
        // Joins the selected numbers with ';'. For example, 111 and 222 give "111;222;", and the
        // trailing separator is cut to form "smsto:111;222". HashMap iteration gives the
        // recipients no fixed order.
        StringBuilder phones = new StringBuilder(selectedPhones.size());
        for (String phone : selectedPhones.keySet()) {
            phones.append(phone);
            phones.append(";");
        }
        // An empty selection shows an error toast instead of opening the SMS app.
        if (phones.length() > 0) {
            String smsto_str = "smsto:" + phones.substring(0, phones.length() - 1);
            String send_content;
            Uri sms_uri = Uri.parse(smsto_str);
            Intent sms_intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
            // Fills the body template with the family or organization label (type 0 means family),
            // the server domain, the invite code and its expiry time.
            send_content = getString(R.string.meet_chat_sms_invite_content, (groupType == 0 ? getString(R.string.meet_chat_group_famliy) : getString(R.string.meet_chat_group_organize)), WeMeetApplication.imServerDomain, inviteCode, inviteExpireTime);
            // sms_body is the extra that SMS apps read as prefilled message text for
            // ACTION_SENDTO.
            sms_intent.putExtra("sms_body", send_content);
            startActivity(sms_intent);
        } else {
            CachedToast.showToastResId(this, R.string.meet_chat_sms_send_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The cursor currently shown. onCursorLoaded closes the cursor it replaces, and buildList
     * reads from this one.
     */
    private Cursor contactCursor;

    /**
     * Rebuilds items, letters and letterPositions from scratch, redraws the letter bar, and hands
     * the adapter a copy of items. Synchronized so that two rebuilds cannot interleave on the
     * shared collections.
     */
    private synchronized void buildList() {
        if (null != contactCursor) {
            letters.clear();

            letterPositions.clear();

            items.clear();
            // index counts contacts read and nums counts headers added. When a new letter is met,
            // its header has not yet been added, so index + nums equals the header's 0-based
            // position plus one. Example: the first contact, under A, gives A→1 with the header at
            // row 0. After two A contacts, a new letter B gives index 3 and nums 1, so B→4 with
            // its header at row 3.
            int index = 0;
            int nums = 0;
            if (contactCursor.moveToFirst()) {
                do {
                    index++;
                    User user = LocalUserDao.readUser(contactCursor);
                    // A letter gets a single header, at its first occurrence. Later contacts with
                    // that letter are listed wherever the cursor puts them, so the grouping
                    // depends on the cursor's order.
                    if (!letters.containsKey(user.getLetter())) {
                        letterPositions.put(user.getLetter(), index + nums);
                        HashMap<String, String> group = new HashMap<String, String>();
                        group.put("group", user.getLetter());
                        letters.put(user.getLetter(), user.getLetter());
                        items.add(group);
                        nums++;
                    }
                    items.add(user);
                } while (contactCursor.moveToNext());
            }
            updateLetterBar();
            if (null != adapter) {
                // setItems copies the rows into the adapter's own list before the refresh.
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private TextView createLetterView(CharSequence letter) {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView v = new TextView(this);
        // The letter is also the tag, so the touch handler can find the view with findViewWithTag.
        v.setTag(letter);
        v.setText(letter);
        v.setLayoutParams(param);
        v.setPadding(10, 0, 10, 0);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        return v;
    }

    private void updateLetterBar() {
        // The bar is rebuilt from scratch on every load. When there are no letters, no views are
        // added.
        letterLayout.removeAllViews();
        if (letters.size() > 0) {
            TextView view;
            String[] letters_array = (String[]) letters.keySet().toArray(new String[0]);
            for (int i = 0; i < letters_array.length; i++) {
                String _letter = letters_array[i];
                view = createLetterView(letters.get(_letter));
                letterLayout.addView(view);
            }

            letterLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Event Y is relative to the bar, like the children's getTop values. The loop
                    // picks the letter whose vertical span contains Y.
                    int index = (int) event.getY();
                    for (String letter : letters.values()) {
                        TextView t = (TextView) v.findViewWithTag(letter);
                        if (t.getTop() > index) {
                            continue;
                        }
                        if ((t.getTop() + t.getHeight()) < index) {
                            continue;
                        }
                        // Positions are stored as header plus one, so after adding any list header
                        // views, subtracting one lands on the header row. For example, A stored as
                        // 1 scrolls to row 0. The check for a value above zero keeps position 0
                        // from going negative.
                        int position = letterPositions.get(letter);
                        if (friendsListView.getHeaderViewsCount() > 0) {
                            position += friendsListView.getHeaderViewsCount();
                        }
                        position = position > 0 ? position - 1 : position;
                        friendsListView.setSelectionFromTop(position, 0);
                        letterShow.setText(letter);
                        letterShow.setVisibility(View.VISIBLE);
                        break;
                    }
                    // Grey background while the finger is down. On release the bar turns
                    // transparent and the large letter hides. Returning true keeps the MOVE events
                    // coming, so dragging keeps scrolling.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            letterLayout.setBackgroundColor(Color.parseColor("#606060"));
                            break;
                        case MotionEvent.ACTION_UP:
                            letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
                            letterShow.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
        }

    }

    /**
     * 绑定listview item响应
     */
    private void setupListeners() {
        adapter = new ContactListAdapter(this);
        friendsListView.setAdapter(adapter);
        friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The User comes from the row tag set in getView. Header rows are disabled by
                // isEnabled, so taps only arrive from contact rows.
                User user = (User) view.getTag(R.id.phone_contact_id);
                if (selectedPhones.get(user.getTelephone()) != null) { //当前已选中联系人
                    selectedPhones.remove(user.getTelephone());
                    selectedCount--;
                    inviteSureButton.setText("完成(" + selectedCount + ")");
                } else { //当前未选中联系人
                    // New selections stop at 20: with 20 already chosen, a tap only shows a toast.
                    // Deselecting has no limit.
                    if (selectedCount < 20) {
                        selectedPhones.put(user.getTelephone(), user.getTelephone());
                        selectedCount++;
                    } else {
                        CachedToast.showToastText(PhoneContactsActivity.this, getString(R.string.meet_chat_invite_phone_contacts_max), Toast.LENGTH_SHORT).show();
                    }
                    inviteSureButton.setText("完成(" + selectedCount + ")");
                }
                // Refreshes so getView redraws the selected or normal background.
                adapter.notifyDataSetChanged();
            }
        });
        inviteSureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInviteSms();
            }
        });
        // Loader id 1 must match the check in onCursorLoaded. groupId is already set at this
        // point, because onCreate reads it first.
        getSupportLoaderManager().initLoader(1, null, this);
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
        return new PhoneContactCursorLoader(id, groupId, this);
    }

    /**
     * 手机联系人姓名、电话号码加载
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        // The activity owns the delivered cursor. The previous cursor is closed only when a
        // different one arrives, so redelivering the same cursor keeps it open.
        if (data != null && loader.getId() == 1) {
            Cursor oldCursor = contactCursor;
            if (oldCursor != data) {
                contactCursor = data;
                if (null != oldCursor) {
                    oldCursor.close();
                }
            }
            buildList();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Closes the shown cursor when the loader resets. The adapter keeps only its copied rows,
        // not the cursor.
        if (null != contactCursor && !contactCursor.isClosed()) {
            contactCursor.close();
        }
    }

    /**
     * Header rows fill only letterView, and contact rows fill the other four fields. dividerView
     * is therefore null in header holders.
     */
    public static class ContactViewHolder {
        ImageView backgroundView;
        TextView nicknameView;
        TextView phoneView;
        TextView letterView;
        View dividerView;
    }

    /**
     * 手机联系人列表适配器
     */
    private class ContactListAdapter extends BaseAdapter {
        /**
         * The adapter's own copy of the rows. setItems replaces its contents instead of keeping
         * the caller's list.
         */
        private List<Object> items = new ArrayList<Object>();
        private Context context;

        public ContactListAdapter(Context context) {
            this.context = context;
        }

        public void setItems(List<Object> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        @Override
        public int getCount() {
            return null != items ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null != items ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Contact rows use the user's uid as their id; header rows use 0.
            return (getItemViewType(position) == 0 ? ((User) items.get(position)).getUid() : 0);
        }

        @Override
        public boolean isEnabled(int position) {
            // Only contact rows are clickable, so taps on headers never reach the item listener.
            return getItemViewType(position) == 0 ? true : false;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a User row, and type 1 is anything else, namely the header maps. With
            // getViewTypeCount returning 2, a recycled view is only reused for a row of the same
            // type.
            return (items.get(position) != null && items.get(position) instanceof User ? 0 : 1);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ContactViewHolder holder;
            // Because of the view types, a recycled convertView always has the layout and holder
            // for this row's type.
            if (convertView == null) {
                holder = new ContactViewHolder();
                if (type == 1) {
                    convertView = getLayoutInflater().inflate(R.layout.meet_layout_group_friendlist, null);
                    holder.letterView = (TextView) convertView.findViewById(R.id.wowo_letter);

                } else {
                    convertView = getLayoutInflater().inflate(R.layout.meet_chat_layout_share_to_phone_contacts, null);
                    holder.nicknameView = (TextView) convertView.findViewById(R.id.wowo_contacts_nickname);
                    holder.phoneView = (TextView) convertView.findViewById(R.id.wowo_contacts_phonenumber);
                    holder.backgroundView = (ImageView) convertView.findViewById(R.id.set_friend_background);
                    holder.dividerView = convertView.findViewById(R.id.wemeet_friend_line);
                }
                convertView.setTag(holder);
            } else {
                holder = (ContactViewHolder) convertView.getTag();
            }
            // The divider under a contact is hidden when the next row is a header and shown when
            // it is another contact; the last row shows it. Header holders have no divider, so the
            // null checks skip them.
            if (position > 0 && position < (items.size() - 1)) {
                if (type != getItemViewType(position + 1)) {
                    if (null != holder.dividerView) {
                        holder.dividerView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (null != holder.dividerView) {
                        holder.dividerView.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (position == (items.size() - 1)) {
                if (null != holder.dividerView) {
                    holder.dividerView.setVisibility(View.VISIBLE);
                }
            }
            if (position > 0 && position < (items.size() - 1)) {
                if (type != getItemViewType(position + 1)) {
                    if (null != holder.dividerView) {
                        holder.dividerView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (null != holder.dividerView) {
                        holder.dividerView.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (position == (items.size() - 1)) {
                if (null != holder.dividerView) {
                    holder.dividerView.setVisibility(View.VISIBLE);
                }
            }
            if (type == 1) {
                Map<String, String> group = (Map<String, String>) items.get(position);
                holder.letterView.setText(group.get("group"));
            } else {
                // Reads the User from the activity's items rather than from this adapter's copy.
                // buildList fills both with the same rows.
                User user = (User) PhoneContactsActivity.this.items.get(position);
                // Selection is looked up by telephone number, so contacts that share a number show
                // as selected together.
                if (selectedPhones.get(user.getTelephone()) != null) {
                    holder.backgroundView.setBackgroundResource(R.drawable.meet_group_selected);
                } else {
                    holder.backgroundView.setBackgroundResource(R.drawable.meet_group_select_normal);
                }
                holder.nicknameView.setText(User.getDisplayName(user));
                holder.phoneView.setText(user.getTelephone());
                // Stores the User under a keyed tag, separate from the holder tag, for the click
                // listener.
                convertView.setTag(R.id.phone_contact_id, user);
            }
            return convertView;
        }
    }

}
