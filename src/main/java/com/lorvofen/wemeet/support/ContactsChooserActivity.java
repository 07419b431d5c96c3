/*
 * Hosts a contact list fragment that shows the user's friends grouped under letter headers. It
 * adds a side letter strip for fast scrolling and a header row of shortcuts to the new friends,
 * family, organization and talk-group screens. Two loaders feed it: the contact cursor becomes a
 * flat list of letter-group maps and User objects behind ContactAdapter, and the notify cursor
 * drives the new-friends count bubble. While resumed, the fragment binds to the core message
 * service and wraps the binder in a RosterAdapter. Tapping a contact opens its profile, and a long
 * press offers a menu for editing its remark.
 */
package com.lorvofen.wemeet.support;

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
import android.view.MenuInflater;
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
import com.lorvofen.wemeet.base.ui.account.FriendInfoActivity;
import com.lorvofen.wemeet.base.ui.account.FriendsNewActivity;
import com.lorvofen.wemeet.base.ui.account.ModifyRemarkActivity;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.story.core.entity.message.Notify;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.NotifyStore;
import com.lorvofen.wemeet.im.core.store.RosterDao;
import com.lorvofen.wemeet.im.ui.AbstractFragment;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.FamilyListChatActivity;
import com.lorvofen.wemeet.im.ui.NewNotifyCursorLoader;
import com.lorvofen.wemeet.im.ui.OrganizeListChatActivity;
import com.lorvofen.wemeet.im.ui.im.ContactCursorLoader;
import com.lorvofen.wemeet.im.ui.im.MessageServiceCallback;
import com.lorvofen.wemeet.im.ui.im.chat.TalkGroupListActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactsChooserActivity extends AbstractMyFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // The fragment is added only when none is attached yet, so on recreation the one restored
        // by the FragmentManager is reused instead of a second one being stacked on top.
        Fragment fragment = fm.findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new ContactFragment();
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /**
     * Loader callbacks for two loaders: id 4641 yields the contact cursor and id 4642 the notify
     * cursor; both arrive through swapCursor, which keeps one open cursor of each kind.
     */
    public static class ContactFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks {

        private Cursor contactCursor;
        private Cursor notifyCursor;
        private ListView friendsList;
        /**
         * Letters seen in the current contact cursor, in first-seen order; they drive both the
         * group headers and the order of views in the side letter strip.
         */
        private LinkedHashMap<String, String> letterNames = new LinkedHashMap<String, String>();
        /**
         * Flat rows behind the list in display order: a map with key "group" for each letter
         * header, followed by that letter's User rows.
         */
        private List<Object> listItems = new ArrayList<Object>();
        /**
         * Maps each letter to the listItems index of its first contact, one past the letter's
         * header; the strip's touch handler turns this into a ListView row.
         */
        private HashMap<String, Integer> letterPositions = new HashMap<String, Integer>();

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            // Both loaders created here produce a Cursor, so the cast holds for every delivery.
            swapCursor(loader, (Cursor) data);
        }

        /**
         * Resets the bubbles, then scans every notify row; only type 5 rows change the display, so
         * without one the new-friends bubble stays hidden, and with several the last one with a
         * positive count sets the text.
         */
        private void processNotifies() {
            hideBubbles();
            if (notifyCursor.moveToFirst() && !notifyCursor.isClosed()) {
                do {
                    Notify notify = NotifyStore.fromCursor(notifyCursor);
                    Logger.logInfo("-->" + notify.getType() + "-->" + notify.getNum());
                    switch (notify.getType()) {
                        case 5: {
                            showNotifyCount(notify.getNum());
                            break;
                        }
                    }
                } while (notifyCursor.moveToNext());
            }
        }

        /**
         * Shows the bubble for positive counts only and caps the text at 99, so 7 shows "7" and
         * 150 shows "99"; zero or a negative count leaves it as hideBubbles set it.
         */
        private void showNotifyCount(int num) {
            if (num > 0) {
                newFriendsBubble.setVisibility(View.VISIBLE);
                if (num <= 99 && num > 0) {
                    newFriendsBubble.setText(String.valueOf(num));
                } else {
                    newFriendsBubble.setText(String.valueOf(99));
                }
            }
        }

        /**
         * Both bubbles start hidden on each notify pass; only the new-friends bubble can be shown
         * again, by showNotifyCount.
         */
        private void hideBubbles() {
            newFriendsBubble.setVisibility(View.GONE);
            applyBindsBubble.setVisibility(View.GONE);
        }

        /**
         * Header row added to friendsList as its one header view; because of it, ListView
         * positions are one higher than listItems indexes.
         */
        private View headerView;
        private LinearLayout newFriendsLayout;
        private LinearLayout organizeChatLayout, familyChatLayout, talkGroupLayout;
        private LinearLayout letterLayout;
        private TextView newFriendsBubble, applyBindsBubble;
        private ContactAdapter contactAdapter;
        /**
         * Overlay that shows the letter currently under the finger in the side strip.
         */
        private TextView letterPopup;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

         /**
          * Binding here and unbinding in onPause ties the service connection to the resumed state;
          * serviceIntent must already have been set by onCreateView.
          */
         @Override
        public void onResume() {
            super.onResume();
            bindCoreService();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Views must be found before initListeners, which wires them and starts the loaders,
            // and initService must run before onResume binds with its intent.
            final View fragmentView = inflater.inflate(R.layout.meet_activity_contacts, container, false);
            application = (WeMeetApplication) getActivity().getApplication();
            letterLayout = (LinearLayout) fragmentView.findViewById(R.id.wowo_letter_layout);
            // The strip starts fully transparent and only darkens while it is being touched.
            letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
            friendsList = (ListView) fragmentView.findViewById(R.id.wowo_friends);
            headerView = inflater.inflate(R.layout.meet_layout_contact_chooser_header, null, false);
            // The header is added as not selectable, so taps on it produce no item click.
            friendsList.addHeaderView(headerView, null, false);
            newFriendsLayout = (LinearLayout) headerView.findViewById(R.id.wowo_new_friends);
            familyChatLayout = (LinearLayout) headerView.findViewById(R.id.wowo_my_family);
            organizeChatLayout = (LinearLayout) headerView.findViewById(R.id.wowo_new_information);
            talkGroupLayout = (LinearLayout) headerView.findViewById(R.id.wowo_my_talk_group);
            newFriendsBubble = (TextView) headerView.findViewById(R.id.wowo_newfriends_bubble);
            applyBindsBubble = (TextView) headerView.findViewById(R.id.wowo_newapplybinds_bubble);
            letterPopup = (TextView) fragmentView.findViewById(R.id.wowo_letter_show);
            letterPopup.setVisibility(View.INVISIBLE);
            initListeners();
            initService();
            return fragmentView;
        }

        /**
         * Rebuilds listItems, letterNames and letterPositions from the whole contact cursor, then
         * refreshes the letter strip and hands a copy of the rows to the adapter.
         */
        private synchronized void buildContactList() {
            int index = 0;
            // A null cursor leaves the previous list and strip unchanged.
            if (contactCursor != null) {
                letterNames.clear();
                letterPositions.clear();
                listItems.clear();
                if (contactCursor.moveToFirst()) {
                    int i = 0;
                    do {
                        i++;
                        User user = RosterDao.readFriend(contactCursor);
                        // A group header is inserted before the first contact of each letter
                        if (!letterNames.containsKey(user.getLetter())) {
                            // i counts contacts from 1 and index counts headers already inserted,
                            // so i + index is the listItems slot this contact will take. Example:
                            // two A contacts then one B: A's header goes to 0 and the first A
                            // contact to 1 (stored 1); the B contact has i=3, index=1, so B is
                            // stored as 4, with its header at 3 and the contact at 4.
                            letterPositions.put(user.getLetter(), i + index);
                            HashMap<String, String> group = new HashMap<String, String>();
                            group.put("group", user.getLetter());
                            letterNames.put(user.getLetter(), user.getLetter());
                            listItems.add(group);
                            index++;
                        }
                        listItems.add(user);
                    } while (contactCursor.moveToNext());
                }
                // The strip is rebuilt from letterNames before the adapter is refreshed.
                buildLetterIndex();
                if (contactAdapter != null) {
                    // setItems copies the rows, so the adapter keeps its own list until the next
                    // rebuild clears and refills listItems.
                    contactAdapter.setItems(listItems);
                    contactAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Each letter view is tagged with its letter so the strip's touch handler can find it with
         * findViewWithTag.
         */
        private TextView createLetterView(final CharSequence letter) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView letterView = new TextView(getActivity());
            letterView.setTag(letter);
            letterView.setText(letter);
            letterView.setLayoutParams(params);
            letterView.setPadding(10, 0, 10, 0);
            letterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            return letterView;
        }

        /**
         * Recreates one letter view per known letter, in first-seen order, and installs a touch
         * handler on the strip; with no letters the strip is left empty.
         */
        private void buildLetterIndex() {
            letterLayout.removeAllViews();
            if (letterNames.size() > 0) {
                String[] letters = letterNames.keySet().toArray(new String[0]);
                for (int i = 0; i < letters.length; i++) {
                    String letter = letters[i];
                    TextView letterView = createLetterView(letterNames.get(letter));
                    letterLayout.addView(letterView);
                }
                letterLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Every touch event, moves included, is hit-tested against each letter
                        // view's vertical span, so dragging along the strip keeps the list
                        // following the finger.
                        int y = (int) event.getY();
                        PROCESS:
                        for (String letter : letterNames.values()) {
                            TextView letterView = (TextView) v.findViewWithTag(letter);
                            if (letterView.getTop() <= y && letterView.getTop() + letterView.getHeight() >= y) {
                                // Worked through with the example above: B stored at 4, plus one
                                // header view gives 5, minus one gives row 4, which is B's group
                                // header, so the list scrolls with that header at the top.
                                int position = letterPositions.get(letter);
                                if (friendsList.getHeaderViewsCount() > 0) {
                                    position = position + friendsList.getHeaderViewsCount();
                                }
                                // The minus one backs up from the first contact to its letter
                                // header; position 0 is left as is.
                                friendsList.setSelectionFromTop(position > 0 ? position - 1 : position, 0);
                                letterPopup.setText(letter);
                                letterPopup.setVisibility(View.VISIBLE);
                                break PROCESS;
                            }
                        }
                        // Background and popup follow the gesture: dark while pressed, then
                        // transparent with the popup hidden again on lift or cancel.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                letterLayout.setBackgroundColor(Color.parseColor("#606060"));
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
                                letterPopup.setVisibility(View.GONE);
                                break;
                        }
                        // Returning true keeps the strip receiving the rest of the gesture.
                        return true;
                    }
                });
            }
        }

        /**
         * Attaches the adapter, the item-click and context-menu handlers and the header shortcuts,
         * then starts both loaders with this fragment as their callbacks.
         */
        private void initListeners() {
            contactAdapter = new ContactAdapter(getActivity());
            friendsList.setAdapter(contactAdapter);
            AdapterView.OnItemClickListener l = new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Group header rows report id 0 through getItemId and are also disabled, so
                    // only contact rows with a positive uid open the profile.
                    if (id > 0) {
                        Intent userInfoIntent = new IntentHelper.IntentBuilder(getActivity(),
                                FriendInfoActivity.class).withFriendInfoId(id).build();
                        startActivity(userInfoIntent);

                    }
                }
            };
            friendsList.setOnItemClickListener(l);
            friendsList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    // Subtracting one turns the ListView position, which counts the header view,
                    // into a listItems index.
                    int position = info.position - 1;
                    User buddy = (User) listItems.get(position);
                    if (buddy != null) {
                        MenuInflater inflater = getActivity().getMenuInflater();
                        inflater.inflate(R.menu.friend_item_contextmenu, menu);
                        menu.setHeaderTitle(User.getDisplayName(buddy));
                    }
                }
            });

            // The family, organization and talk-group shortcuts each pass group type 1 in the same
            // extra; the new-friends shortcut passes no extra.
            familyChatLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), FamilyListChatActivity.class);
                    intent.putExtra("com.lorvofen.wemeet.extra.group_type", 1);
                    startActivity(intent);
                }
            });

            organizeChatLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), OrganizeListChatActivity.class);
                    intent.putExtra("com.lorvofen.wemeet.extra.group_type", 1);
                    startActivity(intent);
                }
            });

            newFriendsLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), FriendsNewActivity.class);
                    startActivity(intent);
                }
            });

            talkGroupLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), TalkGroupListActivity.class);
                    intent.putExtra("com.lorvofen.wemeet.extra.group_type", 1);
                    startActivity(intent);
                }
            });

            // Ids 4641 and 4642 are matched again in onCreateLoader and swapCursor to tell the
            // contact and notify cursors apart.
            getActivity().getSupportLoaderManager().initLoader(4641, null, this);
            getActivity().getSupportLoaderManager().initLoader(4642, null, this);
        }

        /**
         * Wrapper around the bound message service; null until the first connection is made.
         */
        private RosterAdapter coreClient;

        private Intent serviceIntent;
        private ServiceConnection serviceConnection;

        /**
         * Only prepares the intent and the connection; binding happens in onResume.
         */
        private void initService() {
            serviceIntent = new Intent(getActivity(), WeMeetCoreService.class);
            serviceIntent.setAction("com.lorvofen.wemeet.service.msg");

            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Logger.logInfoTag("WeMeet.IM.ContactsActivity", "called ContactsActivity onServiceConnected()");
                    // Each new connection replaces coreClient with a fresh wrapper around the
                    // binder.
                    coreClient = new RosterAdapter(MessageService.Stub.asInterface(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Logger.logInfoTag("WeMeet.IM.ContactsActivity", "called onServiceDisconnected()");
                }
            };

        }

        /**
         * unbindService throws IllegalArgumentException when the connection is not bound; that
         * case is logged and ignored.
         */
        private void unbindCoreService() {
            try {
                getActivity().unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Logger.logErrorTag("WeMeet.IM.ContactsActivity", "Service wasn't bound!");
            }
        }

        private void bindCoreService() {
            // BIND_AUTO_CREATE starts the service if it is not already running.
            getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        /**
         * Acts only while this fragment is visible; when hidden it returns false so the menu event
         * can be offered elsewhere, and while visible every item is reported as handled.
         */
        @Override
        public boolean onContextItemSelected(MenuItem item) {
            if (getUserVisibleHint()) {
                if (item.getItemId() == R.id.friend_item_remark) {

                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    // Same header offset as in the context-menu listener.
                    int position = info.position - 1;
                    User buddy = (User) listItems.get(position);
                    if (buddy != null) {
                        Intent intent = new IntentHelper.IntentBuilder(getActivity(), ModifyRemarkActivity.class)
                                .withFriendInfoId(buddy.getUid()).build();
                        startActivity(intent);

                    }
                }

                return true;
            }
            return false;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onPause() {
            super.onPause();
            // The message callback is unregistered through coreClient before unbinding, while the
            // wrapped service is still connected.
            if (coreClient != null) {
                coreClient.unregisterCallback(messageListener);
            }
            unbindCoreService();
        }

        private MessageServiceCallback.Stub messageListener;

        /**
         * Any id other than the two loader ids yields null.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (id == 4641) {
                return new ContactCursorLoader(id, getActivity());
            } else if (id == 4642) {
                return new NewNotifyCursorLoader(id, getActivity());
            } else {
                return null;
            }
        }

        /**
         * Replaces the stored cursor of the loader's kind, closes the one it replaces and rebuilds
         * the matching view. Redelivering the same cursor skips the close but still rebuilds; null
         * data is ignored, and any id other than 4641 is handled as the notify loader.
         */
        public void swapCursor(Loader<Cursor> loader, Cursor data) {
            if (data != null) {
                if (loader.getId() == 4641) {
                    if (contactCursor != data) {
                        Cursor oldCursor = contactCursor;
                        contactCursor = data;
                        if (oldCursor != null) {
                            oldCursor.close();
                        }
                    }
                    buildContactList();
                } else {
                    if (notifyCursor != data) {
                        Cursor oldCursor = notifyCursor;
                        notifyCursor = data;
                        if (oldCursor != null) {
                            oldCursor.close();
                        }
                    }
                    processNotifies();
                }
            }
        }

        /**
         * A reset of either loader closes both stored cursors; the fields keep them until
         * swapCursor replaces them.
         */
        @Override
        public void onLoaderReset(Loader loader) {
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
            if (notifyCursor != null && !notifyCursor.isClosed()) {
                notifyCursor.close();
            }
        }

        /**
         * Group rows fill only labelView; contact rows fill the other three.
         */
        private static class ContactViewHolder {
            ImageView avatarView;
            TextView labelView;
            TextView nicknameView;
            View dividerView;
        }

        /**
         * Rows are of two kinds: type 0 for User objects and type 1 for anything else, which here
         * means the letter header maps.
         */
        private class ContactAdapter extends BaseAdapter {
            private List<Object> items = new ArrayList<Object>();
            private Context context;

            public ContactAdapter(Context context) {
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
                // Contacts use their uid as row id; header rows get 0.
                return getItemViewType(position) == 0 ? ((User) items.get(position)).getUid() : 0;
            }

            @Override
            public boolean isEnabled(int position) {
                // Header rows cannot be clicked.
                return getItemViewType(position) == 0;
            }

            @Override
            public int getItemViewType(int i) {
                return items.get(i) == null || !(items.get(i) instanceof User) ? 1 : 0;
            }

            @Override
            public int getViewTypeCount() {
                // Two view types let ListView recycle header and contact layouts separately, so a
                // recycled view always matches the row's type.
                return 2;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                int type = getItemViewType(i);
                ContactViewHolder holder;
                if (view == null) {
                    holder = new ContactViewHolder();
                    if (type == 1) {
                        view = LayoutInflater.from(context).inflate(R.layout.meet_activity_friends_group, null);
                        holder.labelView = (TextView) view.findViewById(R.id.wowo_letter);
                    } else {
                        view = LayoutInflater.from(context).inflate(R.layout.meet_activity_friends_item, null);
                        holder.nicknameView = (TextView) view.findViewById(R.id.wowo_nickname);
                        holder.avatarView = (ImageView) view.findViewById(R.id.ab_friend_background);
                        holder.dividerView = view.findViewById(R.id.wemeet_friend_line);
                    }
                    view.setTag(holder);
                } else {
                    holder = (ContactViewHolder) view.getTag();
                }

                // A contact's divider is hidden when the next row is a header, shown when the next
                // row is another contact, and always shown on the last row.
                if (i > 0 && i < items.size() - 1) {
                    int nextType = getItemViewType(i + 1);
                    if (type != nextType) {
                        if (holder.dividerView != null) {
                            holder.dividerView.setVisibility(View.GONE);
                        }
                    } else {
                        if (holder.dividerView != null) {
                            holder.dividerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                if (i == items.size() - 1) {
                    if (holder.dividerView != null) {
                        holder.dividerView.setVisibility(View.VISIBLE);
                    }
                }
                if (i > 0 && i < items.size() - 1) {
                    int nextType = getItemViewType(i + 1);
                    if (type != nextType) {
                        if (holder.dividerView != null) {
                            holder.dividerView.setVisibility(View.GONE);
                        }
                    } else {
                        if (holder.dividerView != null) {
                            holder.dividerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                if (i == items.size() - 1) {
                    if (holder.dividerView != null) {
                        holder.dividerView.setVisibility(View.VISIBLE);
                    }
                }
                // Header rows show the letter stored under "group"; contact rows show the rounded
                // avatar and the display name.
                if (type == 1) {
                    Map<String, String> map = (Map<String, String>) items.get(i);
                    holder.labelView.setText(map.get("group"));
                } else {

                    final User user = (User) listItems.get(i);
                    final String fullUrl = user.getAvatarUrl(application);
                    ImageDisplayHelper.displaySampledUserHeadRound(getActivity(), fullUrl, holder.avatarView);
                    holder.nicknameView.setText(User.getDisplayName(user));

                }
                return view;
            }
        }

    }

}
