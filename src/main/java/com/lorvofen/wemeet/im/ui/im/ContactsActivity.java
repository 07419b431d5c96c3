/*
 * Shows a friend list read from a contact cursor, grouped under letter headers. A letter bar on
 * the right scrolls the list, a header holds shortcut rows and a footer shows the friend count.
 * ContactsActivity only hosts ContactFragment, and one callback set in that fragment serves two
 * loaders. When the contact cursor arrives, rebuildContactList flattens it into section maps and
 * User rows, fills the letter bar and hands a copy to ContactAdapter. The fragment binds to the
 * core message service in onResume and unbinds in onPause, so the connection built in onCreateView
 * must exist before the first resume.
 */
package com.lorvofen.wemeet.im.ui.im;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.account.FriendAddActivity;
import com.lorvofen.wemeet.base.ui.account.FriendInfoActivity;
import com.lorvofen.wemeet.base.ui.account.ModifyRemarkActivity;
import com.lorvofen.wemeet.base.ui.account.PhoneContactListActivity;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.RosterDao;
import com.lorvofen.wemeet.im.ui.AbstractFragment;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.NewNotifyCursorLoader;
import com.lorvofen.wemeet.im.ui.OrganizeListChatActivity;
import com.lorvofen.wemeet.im.ui.im.chat.TalkGroupListActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.search.ui.SearchActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Host activity whose only job is to place ContactFragment in the content container.
 */
public class ContactsActivity extends AbstractMyFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // Looks for a fragment already restored into the content view and adds a new one only when
        // none exists, so recreating the activity does not stack a second list.
        Fragment fragment = fm.findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new ContactFragment();
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }


    /**
     * Fragment that does all the contact list work. It implements the raw LoaderCallbacks so one
     * callback set serves both the contact and the notification loader, with cursors cast in
     * onLoadFinished.
     */
    public static class ContactFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks {

        // views
        private TextView backButton;    // top text title previous
        private ImageView searchButton; // button for searching friend
        private ImageView addFriendButton; // add friend

        /**
         * Header rows inflated into the list header; each one opens another screen through a
         * listener set in bindClickListeners.
         */
        private LinearLayout followLayout;
        private LinearLayout phoneContactsLayout;
        private LinearLayout newInfoLayout;
        private LinearLayout talkGroupLayout;

        private TextView applyBadge;
        /**
         * Lives in the list footer and is filled by updateContactCount with the contact cursor's
         * row count.
         */
        private TextView friendsCount; // contact names count

        private LinearLayout letterLayout; // show letters
        /**
         * Floats over the list while a letter is touched and is hidden again on release or cancel.
         */
        private TextView letterHint;    // letter hint
        private ListView friendsList;
        /**
         * Header and footer are not adapter items, but they shift list positions by the header
         * count, which the touch handler and the context menu code both correct for.
         */
        private View headerView;
        private View footerView;

        // list view data
        private ContactAdapter contactAdapter;
        /**
         * Section letters in first-seen cursor order. Key and value are the same string, and the
         * key order decides the top-to-bottom order of the letter bar.
         */
        private LinkedHashMap<String, String> letterToLetter = new LinkedHashMap<String, String>();
        /**
         * Flattened rows for the adapter: a HashMap holding the letter under key "group" for each
         * new letter, followed by the User rows under it.
         */
        private List<Object> items = new ArrayList<Object>();
        /**
         * Maps each letter to the index of its section map in items plus one; rebuildContactList
         * shows how the numbers arise.
         */
        private HashMap<String, Integer> letterPositions = new HashMap<String, Integer>();

        /**
         * Passed to unregisterCallback in onPause.
         */
        private MessageServiceCallback.Stub messageListener;

        /**
         * Latest cursors from the contact and notification loaders. A replaced cursor is closed in
         * onContactCursorLoaded, and both are closed in onLoaderReset.
         */
        private Cursor contactCursor;
        private Cursor notifyCursor;

        /**
         * Built once in initServiceConnection and reused by every bind and unbind.
         */
        private Intent serviceIntent;
        private ServiceConnection serviceConnection;
        /**
         * Wraps the service binder. It is set only when the connection reports connected, so it is
         * null until then, and onPause checks for that.
         */
        private RosterAdapter serviceClient;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Binds on every resume; onPause unbinds, so the binding lasts only while the fragment
            // is resumed.
            bindCoreService();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // get fragment view
            View fragmentView = inflater.inflate(R.layout.meet_activity_contacts, container, false);
            // Keeps the application object, which the adapter later uses to build avatar URLs.
            application = (WeMeetApplication) getActivity().getApplication();

            // get views.
            letterLayout = (LinearLayout) fragmentView.findViewById(R.id.wowo_letter_layout);
            // Starts the letter bar fully transparent (zero alpha). The touch handler turns it
            // grey on press and back to this colour on release.
            letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
            backButton = (TextView) fragmentView.findViewById(R.id.meet_title_previous);
            searchButton = (ImageView) fragmentView.findViewById(R.id.meet_search);
            addFriendButton = (ImageView) fragmentView.findViewById(R.id.meet_add_friend);

            friendsList = (ListView) fragmentView.findViewById(R.id.wowo_friends);
            headerView = inflater.inflate(R.layout.meet_layout_contact_header, null, false);
            footerView = inflater.inflate(R.layout.meet_layout_contact_footer, null, false);
            // Header and footer are added as non-selectable, so taps on them never reach the item
            // click listener. The single header makes list position p match items index p - 1.
            friendsList.addHeaderView(headerView, null, false);
            friendsList.addFooterView(footerView, null, false);

            followLayout = (LinearLayout) headerView.findViewById(R.id.wowo_my_follow);
            phoneContactsLayout = (LinearLayout) headerView.findViewById(R.id.wowo_phone_contacts);
            newInfoLayout = (LinearLayout) headerView.findViewById(R.id.wowo_new_information);
            talkGroupLayout = (LinearLayout) headerView.findViewById(R.id.wowo_my_talk_group);
            applyBadge = (TextView) headerView.findViewById(R.id.wowo_newapplybinds_bubble);

            letterHint = (TextView) fragmentView.findViewById(R.id.wowo_letter_show);
            // Hidden until the letter bar is touched.
            letterHint.setVisibility(View.INVISIBLE);

            friendsCount = (TextView) footerView.findViewById(R.id.meet_friends_counts);

            // Runs after every view is found, because it also sets the adapter and starts both
            // loaders, whose results write to these views.
            bindClickListeners(); // click event handlers
            // Must run before onResume calls bindCoreService, which uses the intent and connection
            // built here.
            initServiceConnection(); // prepare the core service connection
            return fragmentView;
        }

        /**
         * update the contact counts
         */
        private void updateContactCount() {
            // Counts cursor rows, which are friends only, so letter header rows are not included.
            // Nothing is shown until the first contact cursor arrives.
            if(contactCursor != null){
                friendsCount.setText(getString(R.string.meet_contact_num, contactCursor.getCount()));
            }
        }

        /**
         * contact "A", "B", .... "Z", "#" and contact names
         */
        private synchronized void rebuildContactList() {
            // Rebuilds all three structures from scratch on each load. The cursor must arrive
            // grouped by letter, because a letter seen again later only appends users and never
            // gets a second header.
            if(contactCursor != null) {
                letterToLetter.clear();
                items.clear();
                letterPositions.clear();
                if (contactCursor.moveToFirst()) {
                    int position = 0;
                    int letters = 0;
                    do {
                        position++;
                        User item = RosterDao.readFriend(contactCursor);
                        if(!letterToLetter.containsKey(item.getLetter())) {
                            // Records the new header's 1-based place in items: position counts
                            // users so far including this one, and letters counts earlier headers.
                            // For users A1, A2, B1 the items are [A, A1, A2, B, B1], with A stored
                            // as 1 + 0 = 1 and B as 3 + 1 = 4 (index 3 plus one).
                            letterPositions.put(item.getLetter(), position + letters);
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("group", item.getLetter());
                            letterToLetter.put(item.getLetter(), item.getLetter());
                            items.add(map);
                            letters++;
                        }
                        items.add(item);
                    } while (contactCursor.moveToNext());
                }
                // Runs even for an empty cursor, which leaves the bar empty.
                buildLetterBar();
                // The adapter receives a copy of items through replaceItems. It is null only
                // before bindClickListeners has run.
                if(contactAdapter != null) {
                    contactAdapter.replaceItems(items);
                    contactAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * creates a letter view
         * @param letter the letter to show
         * @return the letter view
         */
        private TextView createLetterView(CharSequence letter) {
            LinearLayout.LayoutParams paras = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each letter view is tagged with its own text so the touch handler can find it with
            // findViewWithTag. Padding is in pixels and the text size is 13sp.
            TextView letterTT = new TextView(getActivity());
            letterTT.setTag(letter);
            letterTT.setText(letter);
            letterTT.setLayoutParams(paras);
            letterTT.setPadding(10, 0, 10, 0);
            letterTT.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            return letterTT;
        }

        /**
         * build the letter bar in the right side.
         */
        private void buildLetterBar() {
            // Old letter views are removed first. When there are no letters the bar stays empty
            // and no new touch listener is attached.
            letterLayout.removeAllViews();
            if (letterToLetter.size() > 0) {
                String[] charArray = letterToLetter.keySet().toArray(new String[0]);

                for (int i = 0; i < charArray.length; i++) {
                    String tempItem = charArray[i];
                    String itemString = letterToLetter.get(tempItem);
                    TextView tView = createLetterView(itemString);
                    letterLayout.addView(tView);
                }
                // A fresh listener is attached on each rebuild. It reads the fields at touch time,
                // so it uses the latest letters and positions.
                letterLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The touch y is in the bar's own coordinates, matching the children's
                        // getTop values.
                        int py = (int) event.getY();
                        CharSequence[] charArray = (CharSequence[])letterToLetter.values().toArray(new CharSequence[0]);
                        for (int i = 0; i < charArray.length; i++) {
                            TextView tv = (TextView) v.findViewWithTag(charArray[i]);
                            // Skips letters whose view lies wholly below or above the touch, so
                            // the first view whose vertical span contains y wins. A touch between
                            // views matches nothing and leaves the list and hint unchanged.
                            if (tv.getTop() > py) {
                                continue;
                            }
                            if (tv.getTop() + tv.getHeight() < py) {
                                continue;
                            }
                            // Worked example with B stored as 4 and one header: 4 + 1 = 5, and
                            // minus 1 gives 4. That is the list position of B's header row, since
                            // the list header sits at 0 and items start at 1.
                            int position = letterPositions.get(charArray[i]);
                            if(friendsList.getHeaderViewsCount() > 0){
                                position += friendsList.getHeaderViewsCount();
                            }
                            // Keeps the position from dropping below zero.
                            if(position > 0){
                                position--;
                            }
                            friendsList.setSelectionFromTop(position, 0);
                            letterHint.setText((CharSequence) charArray[i]);
                            letterHint.setVisibility(View.VISIBLE);
                            break;
                        }
                        // The letter matching above runs for every event, so dragging along the
                        // bar keeps scrolling. The action only changes the bar colour, and it
                        // hides the hint on up or cancel.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                letterLayout.setBackgroundColor(Color.parseColor("#606060"));
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
                                letterHint.setVisibility(View.GONE);
                                break;
                        }
                        // Consuming the event keeps the move and up events of the gesture coming
                        // to this listener.
                        return true;
                    }
                });
            }
        }

        /**
         * Listen to click events.
         */
        private void bindClickListeners() {
            addFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), FriendAddActivity.class);
                    startActivity(intent);
                }
            });

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });

            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
                    startActivity(searchIntent);
                }
            });
            // The adapter is created here. rebuildContactList only refreshes it once it exists.
            contactAdapter = new ContactAdapter(getActivity());
            friendsList.setAdapter(contactAdapter);
            friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Ids come from ContactAdapter.getItemId: a user's uid, or 0 for a letter
                    // header. So only user rows with a positive uid open the friend info screen.
                    if (id > 0) {
                        Intent intent = new IntentHelper.IntentBuilder(getActivity(), FriendInfoActivity.class)
                                .withFriendInfoId(id).build();
                        startActivity(intent);
                    }
                }
            });
            friendsList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                @Override
                public void onCreateContextMenu(ContextMenu menu, View view,
                                                ContextMenu.ContextMenuInfo menuInfo) {
                    // The menu position counts the list header, so subtracting one gives the items
                    // index.
                    int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
                    User selectedUser = (User) items.get(position-1);
                    if(selectedUser != null) {
                        getActivity().getMenuInflater().inflate(R.menu.friend_item_contextmenu, menu);
                        String usernameDisplay = User.getDisplayName(selectedUser);
                        menu.setHeaderTitle(usernameDisplay);
                    }
                }
            });

            followLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myFollowsIntent = new Intent(getActivity(), MyFollowContactsActivity.class);
                    startActivity(myFollowsIntent);
                }
            });
            phoneContactsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent phoneContactIntent = new Intent(getActivity(), PhoneContactListActivity.class);
                    startActivity(phoneContactIntent);
                }
            });
            newInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent organizeIntent = new Intent(getActivity(), OrganizeListChatActivity.class);
                    // Both group screens receive group type 1 under the same extra key.
                    organizeIntent.putExtra("com.lorvofen.wemeet.extra.group_type", 1);
                    startActivity(organizeIntent);
                }
            });
            talkGroupLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent talkgroupIntent = new Intent(getActivity(), TalkGroupListActivity.class);
                    talkgroupIntent.putExtra("com.lorvofen.wemeet.extra.group_type", 1);
                    startActivity(talkgroupIntent);
                }
            });

            // The two loader ids share these callbacks; onCreateLoader and onContactCursorLoaded
            // tell them apart by id. The loaders belong to the activity's loader manager, not this
            // fragment's.
            getActivity().getSupportLoaderManager().initLoader(4641, null, this);
            getActivity().getSupportLoaderManager().initLoader(4642, null, this);
        }

        private void initServiceConnection() {
            serviceIntent = new Intent(getActivity(), WeMeetCoreService.class);
            serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    Logger.logInfoTag("WeMeet.IM.ContactsActivity", "called ContactsActivity onServiceConnected()");
                    // Wraps the AIDL interface obtained from the binder; nothing else happens on
                    // connect.
                    serviceClient = new RosterAdapter(MessageService.Stub.asInterface(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // serviceClient is not cleared here, so it keeps the last wrapper.
                    Logger.logInfoTag("WeMeet.IM.ContactsActivity", "called onServiceDisconnected()");
                }
            };
        }


        /**
         * unBind the message service
         */
        private void unbindCoreService() {
            try {
                // unbindService throws IllegalArgumentException when this connection is not bound;
                // that case is only logged.
                getActivity().unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Logger.logErrorTag("WeMeet.IM.ContactsActivity", "Service wasn't bound!");
            }
        }

        private void bindCoreService() {
            getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // A fragment whose user-visible hint is off returns false, so a context item
            // dispatched by the activity can be handled by another fragment.
            if(!getUserVisibleHint())
                return false;

            int id = item.getItemId();
            if(id == R.id.friend_item_remark) {
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                // Same header adjustment as in the context menu listener: list position minus one
                // is the items index.
                int position = menuInfo.position - 1;
                User user = (User) items.get(position);
                if(user != null) {
                    startActivity(new IntentHelper.IntentBuilder(getActivity(), ModifyRemarkActivity.class)
                            .withFriendInfoId(user.getUid()).build());
                }
                return true;
            }
            return true;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Unregisters before unbinding, while the service interface is still reachable.
            if (serviceClient != null) {
                serviceClient.unregisterCallback(messageListener);
            }
            unbindCoreService();
            Logger.logInfo("---> contactsactivity-->onPause");
        }


        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Loader 4641 yields the contact cursor and 4642 the new-notify cursor; any other id
            // gets null.
            if(id == 4641) {
                return new ContactCursorLoader(id, getActivity());
            }else if(id == 4642){
                return new NewNotifyCursorLoader(id, getActivity());
            }
            return null;
        }



        @Override
        public void onLoadFinished(Loader loader, Object data) {
            // Both loaders land here, and the cast is needed because the callbacks use raw types.
            onContactCursorLoaded(loader, (Cursor)data);
        }


        public void onContactCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
            // A null cursor is ignored and the current cursor kept.
            if(cursor == null) {
                return;
            }
            if(loader.getId() == 4641) {
                // The old cursor is closed only after the field points at the new one. It is not
                // closed when the same cursor is delivered again, which would otherwise close the
                // live data.
                Cursor old = contactCursor;
                if(old != cursor) {
                    contactCursor = cursor;
                    if(old != null) {
                        old.close();
                    }
                }
                // The rebuild and count run even when the same cursor is redelivered, so refreshed
                // data reaches the list.
                rebuildContactList();
                updateContactCount();
            }else{
                // Any id other than 4641 is treated as the notification loader. Its cursor is
                // stored, and this class reads it again only to close it in onLoaderReset.
                Cursor old = notifyCursor;
                if(old != cursor) {
                    notifyCursor = cursor;
                    if(old != null) {
                        old.close();
                    }
                }

            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // Runs for either loader's reset and closes both cursors, but leaves the fields
            // pointing at them.
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
            if (notifyCursor != null && !notifyCursor.isClosed()) {
                notifyCursor.close();
            }
        }






        /**
         * ViewHolder
         */
        private static class ViewHolder {
            /**
             * Group rows fill only letterText, and user rows fill the other three fields, so
             * divider is null on group rows.
             */
            ImageView avatarImage;
            TextView nicknameText;
            TextView letterText;
            View divider;
        }

        /**
         * Adapter over its own list of the flattened rows: row type 0 is a User and type 1 a
         * letter header map.
         */
        private class ContactAdapter extends BaseAdapter {

            private List<Object> items = new ArrayList<Object>();
            private Context context;

            public ContactAdapter(Context context){
                this.context = context;
            }

            /**
             * Copies the elements into the adapter's own list. Callers must call
             * notifyDataSetChanged afterwards for the list to redraw.
             */
            public void replaceItems(List<Object> items) {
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
                // Header rows report id 0, which the item click listener skips.
                return getItemViewType(position) == 0 ? ((User)items.get(position)).getUid() : 0;
            }

            @Override
            public boolean isEnabled(int position) {
                // Only user rows can be clicked or selected.
                return getItemViewType(position) == 0;
            }

            @Override
            public int getItemViewType(int position) {
                // Anything that is not a non-null User, including the "group" maps, counts as type
                // 1.
                return items.get(position) != null && items.get(position) instanceof User ? 0 : 1;
            }

            @Override
            public int getViewTypeCount() {
                // Two types let the list recycle header and user rows separately, so a convertView
                // always has the layout for its type.
                return 2;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;
                int elementType = getItemViewType(position);
                // New rows inflate the layout for their type and cache their views in the holder
                // tag; recycled rows reuse that holder.
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    if(elementType == 1) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.meet_activity_friends_group, null);
                        viewHolder.letterText = (TextView) convertView.findViewById(R.id.wowo_letter);
                    }else{
                        convertView = LayoutInflater.from(context).inflate(R.layout.meet_activity_friends_item, null);
                        viewHolder.nicknameText = (TextView) convertView.findViewById(R.id.wowo_nickname); // 昵称
                        viewHolder.avatarImage = (ImageView) convertView.findViewById(R.id.ab_friend_background); // 头像
                        viewHolder.divider = (View) convertView.findViewById(R.id.wemeet_friend_line);
                    }
                    convertView.setTag(viewHolder);
                }else{
                    viewHolder = (ViewHolder)convertView.getTag();
                }

                // A row's divider is hidden when the next row has a different type, such as the
                // last user before the next letter header. It is shown between rows of the same
                // type, and row 0 keeps its recycled state.
                if (position > 0 && position < items.size()-1) {
                    int nextElementType = getItemViewType(position+1);
                    if (elementType != nextElementType) {
                        if(viewHolder.divider != null)
                            viewHolder.divider.setVisibility(View.INVISIBLE);
                    } else {
                        if(viewHolder.divider != null)
                            viewHolder.divider.setVisibility(View.VISIBLE);
                    }
                }
                // The last row always shows its divider.
                if (position == items.size() - 1) {
                    if(viewHolder.divider != null)
                        viewHolder.divider.setVisibility(View.VISIBLE);
                }

                if (position > 0 && position < items.size()-1) {
                    int nextElementType = getItemViewType(position+1);
                    if (elementType != nextElementType) {
                        if(viewHolder.divider != null)
                            viewHolder.divider.setVisibility(View.INVISIBLE);
                    } else {
                        if(viewHolder.divider != null)
                            viewHolder.divider.setVisibility(View.VISIBLE);
                    }
                }
                if (position == items.size() - 1) {
                    if(viewHolder.divider != null)
                        viewHolder.divider.setVisibility(View.VISIBLE);
                }

                if(elementType == 1) {
                    // Header rows show the letter stored under "group".
                    Map<String, String> map = (Map<String, String>) items.get(position);
                    viewHolder.letterText.setText(map.get("group"));
                }else {
                    String nickName;
                    // User rows are read from the fragment's items list, which holds the same
                    // elements as this adapter's copy after replaceItems.
                    User friend = (User) ContactFragment.this.items.get(position);
                    String url = friend.getAvatarUrl(application);
                    ImageDisplayHelper.displaySampledUserHead(getActivity(), url, viewHolder.avatarImage);
                    // The remark name wins outright. Otherwise the nickname is used, then the
                    // display username, then an empty string, with a non-empty phone-book nickname
                    // appended. For example, with no remark, nickname "Tom" and phone nickname
                    // "Tommy", the row shows "Tom(Tommy)".
                    if (friend.getRemarkName() != null && !friend.getRemarkName().equals("")) {
                        nickName = friend.getRemarkName();
                    }else {
                        if(friend.getNickname() != null && !friend.getNickname().equals("")){
                            nickName = friend.getNickname();
                        }else if(friend.getUsernameDisplay() != null){
                            nickName = friend.getUsernameDisplay();
                        }else {
                            nickName = "";
                        }

                        if (friend.getTelephoneNickname() != null && !friend.getTelephoneNickname().equals("")) {
                            nickName += "(" + friend.getTelephoneNickname() +")";
                        }
                    }
                    viewHolder.nicknameText.setText(nickName);
                }
                return convertView;
            }
        }
    }


}
