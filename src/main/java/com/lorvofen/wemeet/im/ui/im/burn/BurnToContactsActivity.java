/*
 * Shows the user's friends as an alphabetically grouped list so one can be picked to receive
 * burn-after-reading photos. A contacts loader delivers a cursor, rebuildList turns its rows into
 * letter headers and User rows for FriendsAdapter, and refreshLetterBar builds a side bar whose
 * touches scroll the list to a letter. Tapping a contact opens a confirm dialog, and confirming
 * sends either the album photos passed in "dataList" or the single photo at the taken-photo path.
 * The messaging service is bound in onResume and unbound in onPause, and sending needs it
 * connected. After a send, control returns to the main screen and the camera and album screens are
 * finished.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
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

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.base.ui.MainCameraF;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.store.RosterDao;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.im.ContactCursorLoader;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumPhoto;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能：阅后即焚联系人选择界面
 */
public class BurnToContactsActivity extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks {

    private static final String TAG = "BurnToContactsActivity";
    public static Handler handler = new Handler();

    private ListView listView;

    private AlertDialog dialog;
    private View dialogView;
    private TextView letterHint;
    private ImageView searchButton;
    private LinearLayout letterLayout;


    private Cursor cursor;
    private FriendsAdapter adapter;
    private SendPhotosTask sendTask;
    private ArrayList<AlbumPhoto> photos;
    /**
     * Letters in the order first met in the cursor; each key maps to itself, so the map acts as an
     * ordered set that drives both the header rows and the letter bar.
     */
    private LinkedHashMap<String, String> letterMap = new LinkedHashMap<String, String>();
    private String photosPath; // 拍照的照片
    private String burnTime;//阅后即焚时间

    private List<Object> contactItems = new ArrayList<Object>();

    /**
     * Maps a letter to the index in contactItems of the first contact under it, which is always
     * one past that letter's header row.
     */
    private HashMap<String, Integer> letterPositions = new HashMap<String, Integer>();

    /**
     * 接收传过来的参数
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it is already in place when the base class's
        // onCreate runs.
        super.setContentView(R.layout.meet_chat_activity_burntocontacts);
        super.onCreate(savedInstanceState);

        letterLayout = (LinearLayout) findViewById(R.id.wowo_letter_layout);
        // The bar starts fully transparent and is darkened only while a finger is down on it.
        letterLayout.setBackgroundColor((Color.parseColor("#00ffffff")));

        listView = (ListView) findViewById(R.id.wowo_friends);
        searchButton = (ImageView) findViewById(R.id.meet_burn_search_btn);
        letterHint = (TextView) findViewById(R.id.wowo_letter_show);
        letterHint.setVisibility(View.INVISIBLE);

        // When the activity is opened with an album selection, "dataList" is filled; otherwise
        // photos is null and the single photo at photosPath is sent. The search button and the
        // send button both branch on this.
        burnTime = getIntent().getStringExtra("burn_time");
        photosPath = getIntent().getStringExtra("com.lorvofen.wemeet.extra.take_photos_path");
        Bundle extras = getIntent().getExtras();
        photos = (ArrayList<AlbumPhoto>) extras.getSerializable("dataList");
        setupViews();
        // Builds the service intent and connection only; binding happens in onResume.
        initService();
    }

    /**
     * 从Cursor重建列表数据
     */
    private synchronized void rebuildList() {
        if (cursor != null) {
            letterMap.clear();
            letterPositions.clear();
            contactItems.clear();
            if (cursor.moveToFirst()) {
                int pos = 0;
                int letterCount = 0;
                do {
                    pos += 1;
                    User user = RosterDao.readFriend(cursor);
                    if (!letterMap.containsKey(user.getLetter())) {
                        // Worked example: users A1, A2, B1 give contactItems [A, A1, A2, B, B1]; A
                        // stores 0+1=1 (A1's index) and B stores 1+3=4 (B1's index).
                        letterPositions.put(user.getLetter(), letterCount + pos);
                        Map map = new HashMap();
                        map.put("group", user.getLetter());
                        letterMap.put(user.getLetter(), user.getLetter());
                        contactItems.add(map);
                        letterCount += 1;
                    }
                    contactItems.add(user);
                } while (cursor.moveToNext());
            }
            // The letter bar is rebuilt from letterMap, then the adapter receives a copy of the
            // new items and is told to redraw.
            refreshLetterBar();
            if (adapter != null) {
                adapter.setItems(contactItems);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The tag equals the text, so the bar's touch handler can find each letter view with
     * findViewWithTag.
     */
    private TextView createLetterView(CharSequence text) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView t = new TextView(this);
        t.setTag(text);
        t.setText(text);
        t.setLayoutParams(layoutParams);
        // Padding is in pixels and the text size in scaled sp.
        t.setPadding(10, 0, 10, 0);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        return t;
    }

    /**
     * 据排序分组铲平字母条
     */
    private void refreshLetterBar() {
        // Old letter views are removed first, so repeated loads never stack duplicate letters.
        letterLayout.removeAllViews();
        if (letterMap.size() > 0) {
            String[] keys = letterMap.keySet().toArray(new String[]{});
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                String value = letterMap.get(key);
                TextView t = createLetterView(value);
                letterLayout.addView(t);
            }
            // On every touch event, the letter whose vertical span contains the finger's y
            // (relative to the bar) is found, the list jumps to it and the hint shows it. When y
            // falls on the shared edge of two letters, the earlier letter wins because the loop
            // stops at the first match.
            letterLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int y = (int) event.getY();
                    int index = 0;
                    String text = "";
                    for (Iterator<String> it = letterMap.values().iterator(); it.hasNext(); ) {
                        String value = it.next();
                        TextView view = (TextView) v.findViewWithTag(value);
                        if (view.getTop() <= y && (view.getTop() + view.getHeight()) >= y) {
                            text = value;
                            // Example: B stored 4 and there are no header views, so index 4
                            // becomes 3, which is B's header row. With one list header view it is
                            // 5-1=4, the same row in ListView positions.
                            index = letterPositions.get(text);
                            if (listView.getHeaderViewsCount() > 0) {
                                index += listView.getHeaderViewsCount();
                            }
                            if (index > 0) {
                                index = index - 1;
                            }
                            listView.setSelectionFromTop(index, 0);
                            letterHint.setText(text);
                            letterHint.setVisibility(View.VISIBLE);
                            break;
                        }
                    }

                    // ACTION_DOWN darkens the bar; ACTION_UP makes it transparent again and hides
                    // the hint. Moves only get the scroll and hint update above.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            letterLayout.setBackgroundColor(Color.parseColor("#606060"));
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                            letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
                            letterHint.setVisibility(View.GONE);
                            break;
                    }
                    // Consuming the event keeps the later MOVE and UP events coming to this
                    // listener.
                    return true;
                }
            });

        }

    }

    /**
     * Sets up the friends list, the search button and the contacts loader.
     */
    private void setupViews() {
        adapter = new FriendsAdapter(this);
        listView.setAdapter(adapter);

        // Passes the same payload on to the search screen, either the album list or the
        // taken-photo path, along with the burn time.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //搜索好友
                if (photos != null) {
                    Intent intent = new Intent(BurnToContactsActivity.this, BurnSearchFriendsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("dataList", photos);
                    intent.putExtras(bundle);
                    intent.putExtra("burn_time", burnTime);
                    startActivity(intent);
                } else {
                    IntentHelper.IntentBuilder builder = new IntentHelper.IntentBuilder(
                            BurnToContactsActivity.this,
                            BurnSearchFriendsActivity.class).withTakePhotosPath(photosPath);
                    final Intent intent = builder.build();
                    intent.putExtra("burn_time", burnTime);
                    startActivity(intent);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is set in getView for contact rows only; header rows are disabled
                // through isEnabled, so clicks reach only rows that carry a User.
                User user = (User) view.getTag(R.id.msg_recent_friend);
                showForwardDialog(user);
            }
        });

        // Loader id 1 must match the id that onContactsLoaded accepts.
        getSupportLoaderManager().initLoader(1, null, this);
    }

    /**
     * 发送对话框
     *
     * @param user
     */
    public void showForwardDialog(final User user) {

        // A new view and dialog are inflated on each call, and the dialog and dialogView fields
        // are overwritten.
        dialogView = LayoutInflater.from(this).inflate(R.layout.meet_dialog_message_forward_confirm, null);
        dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        TextView nicknameText = (TextView) dialogView.findViewById(R.id.wemeet_forward_username);
        TextView cancelButton = (TextView) dialogView.findViewById(R.id.wemeet_msg_cancel);
        TextView sendButton = (TextView) dialogView.findViewById(R.id.wemeet_msg_send);
        nicknameText.setText(user.getNickname());
        bindDialogButtons(dialog, cancelButton, sendButton, user);
    }

    private void bindDialogButtons(final AlertDialog dialog,
                                   TextView cancelButton, TextView sendButton, final User user) {

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the network check, so an offline tap ends with only the
                // toast.
                dialog.dismiss();
                if (NetUtils.isNetworkConnected(BurnToContactsActivity.this)) {
                    // Any earlier send task still pending is cancelled before a new send starts.
                    if (sendTask != null) {
                        sendTask.cancel(true);
                    }
                    long uid = user.getUid();
                    // Album photos are handed straight to the service and the screen returns to
                    // main. A single taken photo instead goes through SendPhotosTask, which builds
                    // a thumbnail first and navigates back in its own onResponse.
                    if (photos != null && photos.size() > 0) {
                        sendPhotos(photos.toArray(new AlbumPhoto[photos.size()]), uid);
                        backToMain();
                    } else {
                        sendTask = new SendPhotosTask(BurnToContactsActivity.this);
                        // The uid is boxed as a Long to match how sendRequest reads it with
                        // getLongParam.
                        sendTask.execute(new Request[]{new Request()
                                .addParam("save_file", photosPath)
                                .addParam("mChatWith", Long.valueOf(uid))
                        });
                    }

                } else {
                    CachedToast.showToastText(
                            BurnToContactsActivity.this,
                            getString(R.string.meet_net_error), Toast.LENGTH_SHORT)
                            .show();
                }

            }

        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ContactCursorLoader(id, this);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw loader callback casts the data to Cursor and forwards it.
        onContactsLoaded(loader, (Cursor) data);
    }

    /**
     * Swaps in the new cursor and closes the old one only if it is a different object. The list is
     * rebuilt even when the same cursor is delivered again. Results for ids other than 1, or null
     * data, are ignored.
     */
    public void onContactsLoaded(Loader<Cursor> cursorLoader, Cursor data) {
        if (data != null) {
            if (cursorLoader.getId() == 1) {
                Cursor oldCursor = this.cursor;
                if (oldCursor != data) {
                    this.cursor = data;
                    if (oldCursor != null)
                        oldCursor.close();
                }
                rebuildList();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Closes the current cursor if still open; the field keeps the closed reference.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    private Intent serviceIntent;
    private RosterAdapter imService;
    private ServiceConnection serviceConnection;

    // Prepares the intent and connection for the core service
    protected void initService() {
        Logger.logInfo(TAG, "called Chat startXMPPService()");
        serviceIntent = new Intent(this, WeMeetCoreService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.logInfo(TAG, "called chat onServiceConnected()");
                // The binder is wrapped in a RosterAdapter; sendPhotosToUser does nothing until
                // this has run.
                imService = new RosterAdapter(MessageService.Stub.asInterface(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only logs; imService keeps its last value.
                Logger.logInfo(TAG, "called onServiceDisconnected()");
            }
        };
    }


    /**
     * unbindService throws IllegalArgumentException when the connection isn't bound, for example
     * if onPause runs before any bind succeeded. That exception is logged and swallowed.
     */
    protected void unbindCoreService() {
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            // the service wasn't bound.
            Logger.logError(TAG, "Service wasn't bound!");
        }
    }

    protected void bindCoreService() {
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinding here pairs with the bind in onResume. A pending send task is cancelled, so a
     * single-photo send that hasn't finished when the screen leaves the foreground won't go out.
     */
    @Override
    public void onPause() {
        super.onPause();
        unbindCoreService();
        if (sendTask != null) {
            sendTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bindCoreService();
    }

    /**
     * Sends the photos as burn-after-reading messages.
     *
     * @param photos the photos
     * @param mChatWith the uid of the receiving user
     */
    public void sendPhotos(AlbumPhoto[] photos, long mChatWith) {
        sendPhotosToUser(photos, mChatWith);

    }

    /**
     * Send to user.
     *
     * @param photos the photos
     * @param mChatWith the uid of the receiving user
     */
    private void sendPhotosToUser(AlbumPhoto[] photos, long mChatWith) {
        if (photos != null && imService != null) {
            if (!imService.isOnline()) {
                CachedToast.showToastResId(this, R.string.meet_net_error,
                        Toast.LENGTH_SHORT).show();
            } else {
                String[] array = new String[photos.length];
                int i = 0;
                for (AlbumPhoto atom : photos) {
                    array[i++] = atom.getThumbPath() + ":"
                            + atom.getOriginPath();
                }
                imService.sendBurnPhotoMessage(mChatWith, array, Integer.valueOf(burnTime));
            }
        }
    }

    /**
     * Back to main.
     */
    private void backToMain() {
        // Opens main page 0 with CLEAR_TOP, finishes the camera, photo-show, album-chooser and
        // recent-contacts screens still on the app's activity stack, then finishes itself.
        IntentHelper.IntentBuilder builder = new IntentHelper.IntentBuilder(this,
                MainActivity.class).withSelectedMainPage(0);
        final Intent intent = builder.build();

        app.getActivityStack().finishActivities(MainCameraF.class, CameraPhotoShowActivity.class,
                BurnAlbumChooserActivity.class, BurnToRecentContactsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * 发送图片帮助类
     */
    private class SendPhotosTask extends RequestDialogTask {

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public SendPhotosTask(Context context) {
            super(context);
            setMessage(BurnToContactsActivity.this.getString(R.string.meet_send_photo_msg));
            // The progress dialog is shown at start only if this activity's window is active.
            setShowOnStart(BurnToContactsActivity.this.getWindow().isActive());
        }

        @Override
        protected Response sendRequest(Request request) {
            long mChatWith = request.getLongParam("mChatWith");
            String originPath = request.getStringParam("save_file");
            // Requests a thumbnail with the arguments 200, 200 and 90. A null or empty result
            // falls back to the original path, so the message always has a thumbnail path.
            String thumbPath = ImageUtils.createThumbnail(originPath, 200, 200, 90);
            if (thumbPath == null || thumbPath.equals("")) {
                thumbPath = originPath;
            }
            return new Response.Builder().getResponse()
                    .addParam("save_file", originPath)
                    .addParam("save_thumb_file", thumbPath)
                    .addParam("user_gid", mChatWith);
        }

        @Override
        protected void onResponse(final Response response) {
            super.onResponse(response);
            final long mChatWith = response.getLongParam("user_gid");
            // The send is posted on another screen's handler with a 100 ms delay. backToMain runs
            // right away, so the send executes after navigation has already started.
            BurnToRecentContactsActivity.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String thumbFile = response.getStringParam("save_thumb_file");
                    String sourceFile = response.getStringParam("save_file");
                    AlbumPhoto[] arrays = new AlbumPhoto[]{
                            new AlbumPhoto(thumbFile, sourceFile)
                    };
                    sendPhotos(arrays, mChatWith);
                }
            }, 100);
            backToMain();
        }

    }

    /**
     * Holds its own copy of the mixed list: User objects are view type 0 (clickable contact rows),
     * and every other entry, including null, is type 1 (a letter header backed by a Map).
     */
    private class FriendsAdapter extends BaseAdapter {

        private List<Object> items = new ArrayList<Object>();
        private Context context;
        /**
         * Instantiates a new friends adapter.
         *
         * @param context the context
         */
        public FriendsAdapter(Context context) {
            super();
            this.context = context;
        }

        /**
         * Sets the items.
         *
         * @param items the new items
         */
        public void setItems(List<Object> items) {
            // Copies the elements, so clearing contactItems in rebuildList doesn't empty the
            // adapter until setItems is called again.
            this.items.clear();
            this.items.addAll(items);
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // Contact rows use the user's uid as their id; header rows all report 0.
            if (getItemViewType(position) == 0) {
                return ((User) items.get(position)).getUid();
            }
            return 0;
        }

        /* (non-Javadoc)
         * @see android.widget.BaseAdapter#isEnabled(int)
         */
        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, so the list never delivers clicks on them.
            return getItemViewType(position) == 0 ? true : false;
        }

        /* (non-Javadoc)
         * @see android.widget.BaseAdapter#getItemViewType(int)
         */
        @Override
        public int getItemViewType(int position) {
            return items.get(position) != null && items.get(position) instanceof User ? 0 : 1;
        }

        /* (non-Javadoc)
         * @see android.widget.BaseAdapter#getViewTypeCount()
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With two view types, a recycled convertView always comes from a row of the same
            // type, so its ViewHolder matches the fields used below.
            int type = this.getItemViewType(position);
            ViewHolder vh = null;
            if (convertView == null) {
                vh = new ViewHolder();
                if (type == 1) {
                    convertView = getLayoutInflater().inflate(R.layout.meet_activity_friends_group, null);
                    vh.letterView = (TextView) convertView.findViewById(R.id.wowo_letter);
                } else {
                    convertView = getLayoutInflater().inflate(R.layout.meet_chat_layout_burntocontacts, null);
                    vh.nicknameView = (TextView) convertView.findViewById(R.id.wowo_friend_nickname);
                    vh.avatarView = (ImageView) convertView.findViewById(R.id.wemeet_friend_avater);
                    vh.dividerView = convertView.findViewById(R.id.wemeet_friend_line);
                }
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // A contact's divider is hidden when the next row is a header, so a group's last
            // contact has no line. Otherwise it is shown, and the very last row always shows it.
            // Example: [A, a1, a2, B, b1] gives a1 visible, a2 hidden, b1 visible. Header rows
            // have no divider, which is why it is null-checked.
            if (position > 0 && position < items.size() - 1) {
                if (type != this.getItemViewType(position + 1)) {
                    if (vh.dividerView != null) {
                        vh.dividerView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (vh.dividerView != null) {
                        vh.dividerView.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (position == items.size() - 1) {
                if (vh.dividerView != null) {
                    vh.dividerView.setVisibility(View.VISIBLE);
                }
            }

            if (position > 0 && position < items.size() - 1) {
                if (type != this.getItemViewType(position + 1)) {
                    if (vh.dividerView != null) {
                        vh.dividerView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (vh.dividerView != null) {
                        vh.dividerView.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (position == items.size() - 1) {
                if (vh.dividerView != null) {
                    vh.dividerView.setVisibility(View.VISIBLE);
                }
            }

            if (type == 1) {
                Map map = (Map) items.get(position);
                vh.letterView.setText((CharSequence) map.get("group"));
            } else {
                // The user comes from the activity's contactItems, which rebuildList fills with
                // the same sequence it passes to setItems.
                User user = (User) contactItems.get(position);
                String avatarUrl = user.getAvatarUrl(app);
                ImageDisplayHelper.displaySampledUserHead(BurnToContactsActivity.this, avatarUrl, vh.avatarView);
                vh.nicknameView.setText(User.getDisplayName(user));
                // Stores the user under a separate key, so it sits alongside the ViewHolder tag
                // and the item click handler can read it.
                convertView.setTag(R.id.msg_recent_friend, user);
            }

            return convertView;
        }

    }

    /**
     * The Class ViewHolder.
     */
    public static class ViewHolder {

        /**
         * The avatar view.
         */
        ImageView avatarView;

        /**
         * The nickname view.
         */
        TextView nicknameView;

        /**
         * The divider view.
         */
        View dividerView;

        /**
         * The letter view.
         */
        TextView letterView;

    }

}
