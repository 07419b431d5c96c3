/*
 * Shows the user's friends as an alphabetical list with letter headers and a touchable letter bar,
 * lets the user toggle friends on and off, and forwards one message to the chosen friends. The
 * message is identified by msgId and fromType from the launching intent's "photoMessage" bundle.
 * Loader 1 delivers the friend cursor, and rebuildListItems turns it into a mixed header/user list
 * for FriendAdapter plus a letter-to-position map for the letter bar. The header rows open the
 * family, organize and talk-group forward screens with the same bundle. The core service is bound
 * in onResume and unbound in onPause, and ForwardTask waits on the activity's monitor until
 * onServiceConnected has set coreClient before it asks that client to forward.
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
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.account.ModifyRemarkActivity;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.RosterDao;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息转发listitem页面
 */
public class MessageForwardActivity extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Only one forward runs at a time: a new confirm cancels the previous task, and onPause
     * cancels it too.
     */
    private ForwardTask forwardTask;
    
    /**
     * Insertion-ordered set of the section letters, in the order the cursor first yields them;
     * keys and values are the same string, and this order drives the letter bar.
     */
    private LinkedHashMap<String, String> letterLabels = new LinkedHashMap<String, String>();
    /**
     * Adapter source: a map with key "group" placed before the first user of each letter, followed
     * by that letter's User objects.
     */
    private List<Object> listItems = new ArrayList<Object>();
    /**
     * Maps a letter to its header's index in listItems plus one, e.g. 1 for the first letter; the
     * letter bar turns this into a ListView position.
     */
    private HashMap<String, Integer> letterPositions = new HashMap<String, Integer>();
    private TextView letterHint;

    private FriendAdapter friendAdapter;
    private ListView friendList;
    private View headerView;
    private TextView sureButton;
    private RelativeLayout publishFamilyButton,publishOrgButton,publishTalkButton;

    private int msgId; 
    private String fromType;
    
    /**
     * Uids toggled on by tapping rows; their order here becomes the order of the joined friendUid
     * parameter.
     */
    private List<Long> selectedUids = new ArrayList<Long>();
    
    private Cursor contactCursor;
    private Cursor groupCursor;
    private LinearLayout letterLayout;

    private Intent serviceIntent;
    private ServiceConnection serviceConnection;
    /**
     * Set by onServiceConnected and read by ForwardTask, both under the activity's monitor.
     */
    private RosterAdapter coreClient;

    /**
     * For header rows only groupTitle is filled; for user rows only the nickname, avatar and
     * selection background views are filled.
     */
    public static class ViewHolder {
		TextView groupTitle;
        TextView nicknameView;
        ImageView avatarView;
        ImageView backgroundView;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.meet_activity_message_forward);

        super.onCreate(savedInstanceState);
        sureButton = (TextView) findViewById(R.id.wowo_message_sure);
        letterLayout=(LinearLayout) findViewById(R.id.wowo_letter_layout);
        letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
        LayoutInflater inflater = LayoutInflater.from(this);
        
        friendList = (ListView) findViewById(R.id.wowo_friends);

        letterHint = (TextView) findViewById(R.id.wowo_letter_show);//字母提示
        letterHint.setVisibility(View.INVISIBLE);

        headerView = inflater.inflate(R.layout.meet_chat_layout_publish_wemeet_contants, null, false);
        // Added as a non-selectable list header, so it takes ListView position 0 and every adapter
        // position is shifted by one.
        friendList.addHeaderView(headerView, null, false);
        publishFamilyButton= (RelativeLayout) headerView.findViewById(R.id.meet_publish_to_family);
        publishOrgButton= (RelativeLayout) headerView.findViewById(R.id.meet_publish_to_organize);
        publishTalkButton= (RelativeLayout) headerView.findViewById(R.id.meet_publish_to_talkgroup);
        
        // bindListeners also sets the adapter and starts the loaders, and it needs the header
        // buttons found above to attach their listeners.
        bindListeners();
        initServiceConnection();
        
        Bundle bundle = new Bundle();
		// The launcher must supply a "photoMessage" bundle carrying msgId and fromType; they are
		// read once here and reused by every forward path.
		bundle = this.getIntent().getBundleExtra("photoMessage");
		msgId = bundle.getInt("msgId");
		fromType= bundle.getString("fromType");
    }
    /**
     * Synchronized on the activity, the same monitor ForwardTask waits on. Rebuilds labels,
     * positions and items from the whole friend cursor in one pass, then redraws the letter bar
     * and pushes a copy to the adapter. It does nothing until a friend cursor has arrived. A
     * letter gets a header only the first time it is seen, so the rows are grouped correctly only
     * when the cursor is ordered by letter.
     */
    private synchronized void rebuildListItems() {
        if (contactCursor != null) {
            letterLabels.clear();
            letterPositions.clear();
            listItems.clear();

            if (contactCursor.moveToFirst()) {
                int i = 0;
                int groupCount = 0;
                do {
                    // i counts users from 1 and groupCount counts headers already added, so i +
                    // groupCount is the new header's index plus one: with three A users, the B
                    // header sits at index 4 and is stored as 5.
                    i++;
                    User user = RosterDao.readFriend(contactCursor);
                    if (!letterLabels.containsKey(user.getLetter())) {
                        letterPositions.put(user.getLetter(), i + groupCount);
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.put("group", user.getLetter());
                        letterLabels.put(user.getLetter(), user.getLetter());
                        listItems.add(item);//加入
                        groupCount++;
                    }
                    listItems.add(user);
                }while (contactCursor.moveToNext());
            }
            refreshLetterBar();

            if(friendAdapter != null) {
                friendAdapter.setItems(listItems);
                friendAdapter.notifyDataSetChanged();
            }
            
        }
    }

    /**
     * Builds one 13sp letter cell tagged with its own text, so the touch handler can find it with
     * findViewWithTag.
     */
    private TextView createLetterView(CharSequence letter) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView letterView = new TextView(this);
        letterView.setTag(letter);
        letterView.setText(letter);
        letterView.setLayoutParams(layoutParams);
        letterView.setPadding(10, 0, 10, 0);
        letterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        return letterView;
    }
    /**
     * Replaces the letter bar cells with one per known letter, and installs the touch handler only
     * when at least one letter exists.
     */
    private void refreshLetterBar() {
        letterLayout.removeAllViews();
        if(letterLabels.size() >0) {
            String[] abcIndex = letterLabels.keySet().toArray(new String[]{});
            for (int i = 0; i < abcIndex.length; i++) {
                String key = abcIndex[i];
                String value = letterLabels.get(key);
                TextView view = createLetterView(value);
                letterLayout.addView(view);
            }

            letterLayout.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    // The touch Y is relative to the bar, the same frame as each cell's getTop, so
                    // the loop finds the cell whose vertical span contains the finger.
                    int index = (int) event.getY();
                    for (String lb : letterLabels.values())
                    {
                        TextView letterView = (TextView) v.findViewWithTag(lb);
                        if (letterView.getTop() <= index && letterView.getTop() + letterView.getHeight() >= index)
                        {
                            int newIndex=letterPositions.get(lb);
                            // Adding the header view count and subtracting one turns the stored
                            // value into the ListView position of the letter's header: for the B
                            // header at index 4, stored as 5, 5 + 1 - 1 gives position 5, which is
                            // adapter index 4 after the header view.
                            if(friendList.getHeaderViewsCount()>0) {
                                newIndex+=friendList.getHeaderViewsCount();
                            }
                            if(newIndex>0) {
                                newIndex-=1;
                            }
                            friendList.setSelectionFromTop(newIndex, 0);
                            letterHint.setText(lb);

                            letterHint.setVisibility(View.VISIBLE);
                            break;
                        }

                    }
                    // The bar darkens on press and turns transparent with the hint hidden on
                    // release; move events only scroll the list.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            letterLayout.setBackgroundColor(Color.parseColor("#606060"));
                            break;
                        case MotionEvent.ACTION_UP:
                            letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
                            letterHint.setVisibility(View.GONE);
                            break;
                    }

                    // Returning true keeps the following move and up events coming to this
                    // handler.
                    return true;
                }
            });
        }
    }


    private void bindListeners() {
    	friendAdapter = new FriendAdapter(this);
        friendList.setAdapter(friendAdapter);
        friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	
            	// getView stores the row's User under this tag; header rows are disabled, so only
            	// user rows reach this handler.
            	User user = (User) view.getTag(R.id.phone_contact_id);
            	
            	// Tapping toggles membership; the uid is boxed as a Long to match the stored
            	// elements.
            	if (selectedUids.contains(user.getUid()) ) {	//已经在选中列表中，去除
            		selectedUids.remove(Long.valueOf(user.getUid()));
                }else{							//未选择，加入
                	selectedUids.add(Long.valueOf(user.getUid()));
                }
            	friendAdapter.notifyDataSetChanged();
            	
            }
        });
        
        // Each of the three header rows hands the same msgId/fromType bundle, under
        // "photoMessage", to its own forward screen.
        publishFamilyButton.setOnClickListener(new View.OnClickListener(){
        	
        	@Override
			public void onClick(View v) {
        		Bundle bundle = new Bundle();
        		bundle.putInt("msgId", msgId);
        		bundle.putString("fromType", fromType);
        		Intent intent = new Intent(MessageForwardActivity.this, MessageForwardToFamily.class);
        		intent.putExtra("photoMessage",bundle);
        		startActivity(intent);
        	}
        });

        publishOrgButton.setOnClickListener(new View.OnClickListener(){
        	
        	@Override
			public void onClick(View v) {
        		Bundle bundle = new Bundle();
        		bundle.putInt("msgId", msgId);
        		bundle.putString("fromType", fromType);
        		Intent intent = new Intent(MessageForwardActivity.this, MessageForwardToOrg.class);
        		intent.putExtra("photoMessage", bundle);
        		startActivity(intent);
        	}
        });

        publishTalkButton.setOnClickListener(new View.OnClickListener(){
        	
        	@Override
			public void onClick(View v) {
        		Bundle bundle = new Bundle();
        		bundle.putInt("msgId", msgId);
        		bundle.putString("fromType", fromType);
        		Intent intent = new Intent(MessageForwardActivity.this, MessageForwardToTalk.class);
        		intent.putExtra("photoMessage", bundle);
        		startActivity(intent);
        	}
        });
        // Confirm needs at least one selected friend and an available network before it starts a
        // forward; otherwise it shows a toast.
        sureButton.setOnClickListener(new View.OnClickListener() {	//确认转发


            @Override
            public void onClick(View v) {
                String option = "";
                if (selectedUids.size()>0) {
                    // Joins the uids into a comma-separated list without brackets or spaces, e.g.
                    // [12, 34] becomes "12,34".
                    option = selectedUids.toString().replace("[", "").replace("]", "").replace(" ", "").replace(",", ",");
                    if (NetUtils.isNetworkAvailable(MessageForwardActivity.this)) {
                        if (option.length() > 0) {
                            if (forwardTask != null) {
                            	forwardTask.cancel(true);
                            }
                            forwardTask = new ForwardTask(MessageForwardActivity.this);
                            forwardTask.execute(new Request().addParam("friendUid", option).addParam("msgId", msgId).addParam("from_type", fromType));
                        }
                    } else {
                        CachedToast.showToastText(MessageForwardActivity.this, getString(R.string.meet_net_error), Toast.LENGTH_SHORT).show();
                    }
                }else{//没有选择一个联系人
                	CachedToast.showToastText(MessageForwardActivity.this,getString(R.string.meet_chat_group_no_select_contacts), Toast.LENGTH_SHORT).show();
                	return;
                }
                
            }
		});

        // Loader ids matter: onCursorLoaded treats id 1 as the friend list and any other id as
        // groups.
        getSupportLoaderManager().initLoader(1, null, this);//好友
        getSupportLoaderManager().initLoader(2, null, this);//群
    }

    /**
     * Only builds the intent and callbacks; the binding itself happens in onResume.
     */
    private void initServiceConnection() {
        serviceIntent=new Intent(this, WeMeetCoreService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.logInfoTag("WeMeet.PublishToWeMeetContacts","called ContactsActivity onServiceConnected()");
                // Publishes the client under the activity's monitor and wakes any ForwardTask
                // blocked in sendRequest.
                synchronized (MessageForwardActivity.this) {
                    coreClient = new RosterAdapter(MessageService.Stub.asInterface(service));
                    MessageForwardActivity.this.notifyAll();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.logInfoTag("WeMeet.PublishToWeMeetContacts","called onServiceDisconnected()");
            }
        };
    }

    private void unbindCoreService() {
        // unbindService throws IllegalArgumentException when nothing is bound, and that case is
        // only logged.
        try{
            unbindService(serviceConnection);
        }catch (IllegalArgumentException e){
            Logger.logErrorTag("WeMeet.PublishToWeMeetContacts","Service wasn't bound!");
        }
    }

    private void bindCoreService() {
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.friend_item_remark:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // Subtracts one for the list header view to get the index into listItems.
                int index = info.position - 1;
                User user = (User)listItems.get(index);

                if(user != null) {
                    this.startActivity(new IntentBuilder(this, ModifyRemarkActivity.class)
                            .withFriendInfoId(user.getUid())
                            .build());
                }

                break;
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
        // Unbinding here pairs with the bind in onResume, and any pending forward is cancelled as
        // the screen leaves the foreground.
        unbindCoreService();
        if (forwardTask != null) {
        	forwardTask.cancel(true);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        bindCoreService();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Passes the loader id through to ContactCursorLoader, so the same callback serves both id
        // 1 and id 2.
        return new ContactCursorLoader(id, this);
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {

        // A null cursor is ignored. Otherwise the new cursor replaces the one held for its loader,
        // and the old one is closed unless the loader delivered the same object again. Only friend
        // results rebuild the list; group cursors are just kept.
        if(cursor != null ) {
            if(loader.getId() == 1) {
                Cursor oldCursor = this.contactCursor;
                if(oldCursor != cursor) {
                    this.contactCursor = cursor;
                    if(oldCursor != null) {
                        oldCursor.close();
                    }
                }
                rebuildListItems();

            } else {
                Cursor oldCursor = this.groupCursor;
                if(oldCursor != cursor) {
                    this.groupCursor = cursor;
                    if(oldCursor != null) {
                        oldCursor.close();
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Closes whichever held cursors are still open.
        if(this.contactCursor != null && !this.contactCursor.isClosed()) {
            this.contactCursor.close();
        }
        if(this.groupCursor != null && !this.groupCursor.isClosed()) {
            this.groupCursor.close();
        }

    }
    /**
     * Runs the forward request with a wait dialog shown from the start; the result goes to
     * onResponse.
     */
    public class ForwardTask extends RequestDialogTask {
        public ForwardTask(Context context) {
            super(context);
            setShowOnStart(true);//设置是否等待对话框
        }

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        @Override
        protected Response sendRequest(Request request) {
            // Reads back the parameters that the confirm handler put into the request.
            String uid = request.getStringParam("friendUid");
            String from_type = request.getStringParam("from_type");
            int msgId = request.getIntParam("msgId");

            // Forwarding is attempted only for a non-empty uid list and a positive msgId; in every
            // case the base sendRequest supplies the returned Response.
            if (uid.length() > 0 && msgId > 0) {
                RosterAdapter client;
                synchronized (MessageForwardActivity.this) {
                    // Blocks until onServiceConnected sets coreClient, and the loop re-checks
                    // after each wake-up. If the waiting thread is interrupted, the flag is
                    // restored and null is returned without forwarding.
                    while (coreClient == null) {
                        try {
                            MessageForwardActivity.this.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return null;
                        }
                    }
                    // Copies the client under the lock, so the forward call runs without holding
                    // the activity's monitor and rebuildListItems is not blocked meanwhile.
                    client = coreClient;
                }
                client.forwardToUsers(uid,from_type,msgId);
            }
            return super.sendRequest(request);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            // After the base handling, shows a success toast, closes this screen and also finishes
            // any MessageForwardRecentActivity on the app's activity stack.
            CachedToast.showToastResId(context,R.string.meet_chat_repost_photo_success,Toast.LENGTH_SHORT).show();
            MessageForwardActivity.this.finish();//转发成功，本页面finish
            MessageForwardActivity.this.app.getActivityStack().finishActivities(new Class[]{MessageForwardRecentActivity.class});//"最近"页面finish
        }
        
    }

    /**
     * Serves two row types: 0 for User rows, which are clickable and report their uid as item id,
     * and 1 for letter header maps, which are disabled and report id 0.
     */
    private class FriendAdapter extends BaseAdapter {

        private List<Object> items = new ArrayList<Object>();
        
        private Context context;

        public FriendAdapter(Context ctx) {
            this.context = ctx;
        }
        public void setItems(List<Object> items) {
            // Copies the given list, so the activity can clear and rebuild listItems without
            // changing the adapter's data before the next setItems.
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
            return getItemViewType(position) == 0 ? ((User) items.get(position)).getUid() : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Any item that is not a User, including null, counts as a header row.
            return items.get(position) != null && items.get(position) instanceof User ?  0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView hands back recycled views only for the same view type, so a holder built
            // for one type is reused only for that type.
            int type = getItemViewType(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                if(type == 1) {
                    convertView = getLayoutInflater().inflate(R.layout.meet_activity_friends_group, null);
                    holder.groupTitle = (TextView) convertView.findViewById(R.id.wowo_letter);
                }else{
                    convertView = getLayoutInflater().inflate(R.layout.meet_chat_layout_publish_to_wemeet_item, null);
                    holder.nicknameView = (TextView) convertView.findViewById(R.id.wowo_wemeet_nickname);
                    holder.avatarView= (ImageView) convertView.findViewById(R.id.set_friend_headimg);
                    holder.backgroundView= (ImageView) convertView.findViewById(R.id.set_friend_background);
                }
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if(type == 1) {
                Map item = (Map) items.get(position);
                holder.groupTitle.setText((CharSequence) item.get("group"));
            }else{
                User user = (User) items.get(position);

                String url=user.getAvatarUrl(MessageForwardActivity.this.app);
                ImageDisplayHelper.displaySampledUserHead(MessageForwardActivity.this,url,holder.avatarView);
                // Selection is redrawn from selectedUids on every bind, which is why the click
                // handler only needs to call notifyDataSetChanged.
                if (selectedUids.contains(user.getUid()) ) {	//已经在选中列表中,选中
                	holder.backgroundView.setBackgroundResource(R.drawable.phone_contacts_pitchup);
            	}else{//没选中
            		holder.backgroundView.setBackgroundResource(R.drawable.meet_group_select_normal);
            	}
                holder.nicknameView.setText(User.getDisplayName(user));
                // Stores the User on the row for the click handler, under its own key, apart from
                // the ViewHolder kept in the default tag.
                convertView.setTag(R.id.phone_contact_id, user);
            }
            return convertView;
        }
    }
}
