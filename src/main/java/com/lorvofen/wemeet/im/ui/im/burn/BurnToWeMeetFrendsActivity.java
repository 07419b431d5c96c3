/*
 * Lets the user send a captured or forwarded photo or video to their own story (the story check
 * box), to any number of friends (the uids in sendUsers), and to at most one external share
 * platform. Two loaders feed the screen. Loader 4610 fills the recent-contacts list in the header,
 * and loader 1 fills the friend list, which is grouped by letter. A tap in either list toggles a
 * uid in sendUsers, and both adapters read that list. The send button picks background
 * RequestDialogTasks based on whether the story is checked, whether sendUsers is empty, and on
 * isForward and isEdited; those tasks insert story feeds, forward media, make thumbnails and send
 * to friends through the bound core service. When a share platform is chosen, some tasks only set
 * nextAction, and onActivityResult or the publish-finished broadcast does the navigation later.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.AbstractCursorLoader;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.base.camera.view.EffectBean;
import com.lorvofen.wemeet.base.scrawl.ScrawlPicActivity;
import com.lorvofen.wemeet.base.scrawl.ScrawlVideoActivity;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.base.ui.MainCameraF;
import com.lorvofen.wemeet.base.ui.account.FriendAddActivity;
import com.lorvofen.wemeet.base.ui.account.ModifyRemarkActivity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.RecentMessage;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.RosterDao;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.im.ContactCursorLoader;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumPhoto;
import com.lorvofen.wemeet.im.util.DayStamp;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.PreferenceUtils;
import com.lorvofen.wemeet.im.widget.CircularImage;
import com.lorvofen.wemeet.im.widget.CustomListView;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.preference.ActivityStack;
import com.lorvofen.wemeet.story.core.api.ChannelApi;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.story.MediaItem;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;
import com.lorvofen.wemeet.story.core.service.EffectVideoMuxQueueService;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.utils.ShareUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.umeng.socialize.Config;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BurnToWeMeetFrendsActivity extends
		AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks {

	/**
	 * Cursor adapter for the recent list in the header, created in setupRecentList.
	 * refreshContacts and the friend-list click listener call it without a null check, so
	 * setupRecentList must have run before either of them fires.
	 */
	private RecentChatFriendAdapter recentChatAdapter;
	 
	private Cursor                  unusedCursor;
	
	/**
	 * Wraps the MessageService binder. It is set only in onServiceConnected and stays null until
	 * the first bind completes; sendTextToUser and sendPhotosToUser return early while it is null,
	 * but sendToSelectedFriends calls it directly.
	 */
	private RosterAdapter coreServiceBinder;

	private Intent serviceIntent;

	private ServiceConnection serviceConnection;

	/**
	 * Together with isForward, this picks one of three send paths: forwarded and unedited (reuse
	 * mediaItem), forwarded and edited, or new capture (neither flag set).
	 */
	private boolean isEdited;
	private SaveImageTask saveImageTask;
	private SaveVideoTask saveVideoTask;
	private ImageSendTask imageSendTask;
	private StoryMediaSaveTask storyMediaSaveTask;
	private MediaSaveTask mediaSaveTask;
	private boolean isForward;
	private MediaItem mediaItem;
	private TextView sendButton;
	private String imagePath;
	private String burnTime;
	private ArrayList<AlbumPhoto> albumPhotos;
	private CheckBox storyCheckBox;
	private CircularImage avatarView;
	private RelativeLayout storyCheckRow;
	private boolean isVoice;
	private StoryPublishResultTask publishTask;
	private StoryPublishTask storyPublishTask;
	private StoryFeedTask storyFeedTask;
	/**
	 * Read from the media_type extra and 0 when absent; 1 selects the video paths (SaveVideoTask,
	 * MediaItem type 1), and any other value takes the image paths.
	 */
	private int mediaType;
	private String feedId;
	private ActivityStack preference;
	private CheckBox qqCheckBox;
	private CheckBox qzoneCheckBox;
	private CheckBox weixinCheckBox;
	private CheckBox circleCheckBox;
	private CheckBox weiboCheckBox;
	/**
	 * Platform key last saved under "share_platforms", restored into the five check boxes by
	 * restoreShareSelection.
	 */
	private String sharePlatform;
	private boolean isEffect;
	private EffectBean effectBean;
	private BurnToWeMeetFrendsBroadcastReceiver publishReceiver;
	/**
	 * Cached from hasShareSelection when the send button is pressed; tasks read it later, both in
	 * sendRequest on the background thread and in their callbacks, to choose between deferring
	 * navigation and leaving at once.
	 */
	private boolean isShareSelected;
	/**
	 * Code set by a task when navigation must wait for sharing; onActivityResult and the
	 * publish-finished receiver switch on it. The default 0 matches no case, so nothing happens,
	 * and no shown code resets it after use.
	 */
	private int nextAction;
	private Cursor contactCursor;
	private Cursor otherCursor;
	private LinearLayout letterLayout;
	private ListView friendListView;
	private FriendListAdapter friendAdapter;
	private TextView letterHint;
	private View headerView;
	private View footerView;
	private RelativeLayout addMoreFriendsLayout;
	private CustomListView recentContactsList;
	private TextView recentFriendsTitle;
	private View recentFriendsLine;
	private View myStoryLine;
	 
	/**
	 * Insertion-ordered map from each letter to itself, filled in cursor order, so the side strip
	 * shows letters in the order the contacts arrive.
	 */
	private LinkedHashMap<String, String> letterIndex = new LinkedHashMap<String, String>();

	/**
	 * Flat row list for the friend list: a HashMap with key "group" marks a letter header and is
	 * followed by the User objects for that letter; indexes match FriendListAdapter positions.
	 */
	private List<Object> contactItems = new ArrayList<Object>(); 

	/**
	 * Maps each letter to the index of its header row in contactItems plus one; see the worked
	 * example in refreshContacts.
	 */
	private HashMap<String, Integer> letterPositions = new HashMap<String, Integer>();
	/**
	 * Selected friend uids as boxed Longs. It is toggled by both lists, drives row highlighting in
	 * both adapters, and the delayed send runnables read it after the user presses send.
	 */
	private List<Long> sendUsers = new ArrayList<Long>();
	/**
	 * Mirrors the story row's toggle and starts true, matching the box checked in onCreate.
	 * Clicking the box itself does not update this field.
	 */
	boolean storyChecked = true;
	/**
	 * True when DayStamp reports the "share_time" stamp as today; when false, onCreate pre-checks
	 * the circle share box.
	 */
	private boolean hasShareTime = false;

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// Both loaders created in onCreateLoader produce cursors, so the raw data is cast and
		// routed by loader id.
		handleLoaderResult(loader, (Cursor) data);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Binds on every resume; onPause unbinds, so the binder is valid only while the activity
		// is in the foreground.
		bindCoreService();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_meet_burn_towemeetfriends);
		super.onCreate(savedInstanceState);

		sendButton = (TextView) findViewById(R.id.wowo_message_sure);
		letterLayout = (LinearLayout) this
				.findViewById(R.id.wowo_letter_layout);
		// The letter strip is transparent at rest; its touch listener turns it gray on ACTION_DOWN
		// and back to transparent on ACTION_UP.
		letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
		friendListView = (ListView) this.findViewById(R.id.wowo_friends);
		feedId = getIntent().getStringExtra(
				"com.lorvofen.wemeet.extra.view.feed_id");
		letterHint = (TextView) this.findViewById(R.id.wowo_letter_show);
		letterHint.setVisibility(View.INVISIBLE);
		
		// The header and footer are added here, before setupContactList calls setAdapter, because
		// ListView on older platform versions rejects addHeaderView after an adapter is set. The
		// header adds one to every adapter position in the list.
		headerView = LayoutInflater.from(this).inflate(R.layout.layout_burn_recentcontacts_head, null, false);
		footerView = LayoutInflater.from(this).inflate(R.layout.layout_meet_add_more_friends, null, false);
		
		friendListView.addHeaderView(headerView);
		friendListView.addFooterView(footerView);
		addMoreFriendsLayout = (RelativeLayout) footerView.findViewById(R.id.meet_add_more_friends_rela);
		
		recentContactsList = (CustomListView) headerView.findViewById(R.id.meet_burn_torecentcontacts_list);
		recentFriendsTitle = (TextView) headerView.findViewById(R.id.wemeet_recent_friends);
		recentFriendsLine = headerView.findViewById(R.id.wemeet_recent_friends_line);
		myStoryLine = headerView.findViewById(R.id.meet_mine_story_line);
		storyCheckBox = (CheckBox) headerView.findViewById(R.id.meet_mystory_checkbox); 
		avatarView = (CircularImage) headerView.findViewById(R.id.meet_story_login_avater);
		storyCheckRow = (RelativeLayout) headerView.findViewById(R.id.meet_mystory_checkbox_rela);
		
		qqCheckBox = (CheckBox) headerView.findViewById(R.id.share_qq);
		qzoneCheckBox = (CheckBox) headerView.findViewById(R.id.share_qzone);
		weixinCheckBox = (CheckBox) headerView.findViewById(R.id.share_weixin);
		circleCheckBox = (CheckBox) headerView
				.findViewById(R.id.share_cof);
		weiboCheckBox = (CheckBox) headerView.findViewById(R.id.share_weibo);
		isVoice = getIntent().getBooleanExtra("voice", true);
		burnTime = getIntent().getStringExtra("burn_time");
		isForward = getIntent().getBooleanExtra(
				"com.lorvofen.wemeet.extra.is_forward", false);
		isEdited = getIntent().getBooleanExtra(
				"com.lorvofen.wemeet.extra.is_edited", false);
		isEffect = getIntent().getBooleanExtra(
				"com.lorvofen.wemeet.extra.is_effect", false);
		effectBean = (EffectBean) getIntent().getSerializableExtra(
				"com.lorvofen.wemeet.extra.effect_bean");
		// The non-short-circuit & evaluates both booleans, which has no side effects here. A
		// forwarded, unedited item must carry the take_photos MediaItem extra, because
		// getOriginalLocalUri is called on it without a null check.
		if ((isEdited == false) & isForward) {
			mediaItem = (MediaItem) getIntent().getSerializableExtra(
					"com.lorvofen.wemeet.extra.take_photos");
			imagePath = mediaItem.getOriginalLocalUri();
		} else {
			imagePath = getIntent().getStringExtra("com.lorvofen.wemeet.extra.take_photos_path");
		}
		Logger.logInfo("Imagepath----------------"
				+ imagePath);
		preference = ActivityStack.getInstance(app);
		mediaType = getIntent().getIntExtra("com.lorvofen.wemeet.extra.media_type",
				 0);
		// getExtras() is dereferenced directly, so the launching intent must carry extras.
		albumPhotos = (ArrayList<AlbumPhoto>) getIntent().getExtras()
				.getSerializable("dataList");
		// Requires a logged-in user, because getLoginUser() is dereferenced here.
		ImageDisplayHelper.displaySampledUserHeadRound(this,app.getLoginUser().getAvatarUrl(app), avatarView);
		Logger.logInfo("mBurnTime---->>>"
				+ burnTime + mediaItem);
		// The story starts checked, so updateShareState below leaves the share boxes clickable and
		// the send button enabled.
		storyCheckBox.setChecked(true);
		storyCheckBox
				.setBackgroundResource(R.drawable.phone_contacts_pitchup);
		sharePlatform = (String) PreferenceUtils.loadBurnTimeValue(this, 
				"share_platforms", "");
		hasShareTime = DayStamp.isToday(this,"share_time");
		// The order matters. restoreShareSelection runs before bindShareCheckListeners, so
		// restoring one box does not fire the exclusion listeners. The circle pre-check at the end
		// runs after the listeners exist, so it clears the others. Example: saved "share2qq" and
		// no stamp today gives qq checked, then circle checked, and circle's listener unchecks qq.
		restoreShareSelection();
		bindShareCheckListeners();
		updateShareState();
		if (!hasShareTime) {
			circleCheckBox.setChecked(true);
		} 
		// Checking the story re-applies the saved platform; unchecking it lets updateShareState
		// clear and disable all share boxes. This listener is attached after the initial
		// setChecked(true), so that call does not trigger it.
		storyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					storyCheckBox
							.setBackgroundResource(R.drawable.phone_contacts_pitchup);
					restoreShareSelection();
					updateShareState();
				} else {
					storyCheckBox
							.setBackgroundResource(R.drawable.meet_group_select_normal);
					updateShareState();
				}
			}
		});
		 // The row click flips storyChecked and pushes it into the box. If the value changes, the
		 // box listener runs first, and then the platform is restored and the state updated again.
		 storyCheckRow.setOnClickListener(new View.OnClickListener() {
			 @Override
             public void onClick(View v) {
				 storyChecked = !storyChecked;
				 storyCheckBox.setChecked(storyChecked);
				 restoreShareSelection();
				 updateShareState();
			 }
		 });
		setupContactList();
		setupService();
		registerPublishReceiver();
		setupRecentList();
	}
	
	/**
	 * Maps the saved key to its one box; the keys must match those written by saveShareSelection.
	 * A non-empty key that matches none changes nothing, and null or empty unchecks all five
	 * boxes.
	 */
	private void restoreShareSelection() {
		if (sharePlatform != null && !sharePlatform.equals("")) {
			if ("share2qq".equals(sharePlatform)) {
				qqCheckBox.setChecked(true);
			} else if ("share2qzone".equals(sharePlatform)) {
				qzoneCheckBox.setChecked(true);
			} else if ("share2weixin".equals(sharePlatform)) {
				weixinCheckBox.setChecked(true);
			} else if ("share2cirlce".equals(sharePlatform)) {
				circleCheckBox.setChecked(true);
			} else if ("share2weibo".equals(sharePlatform)) {
				weiboCheckBox.setChecked(true);
			}
		} else {
			qzoneCheckBox.setChecked(false);
			qqCheckBox.setChecked(false);
			circleCheckBox.setChecked(false);
			weiboCheckBox.setChecked(false);
			weixinCheckBox.setChecked(false);
		}
	}

	/**
	 * The five listeners make the share boxes behave like a radio group: checking one unchecks the
	 * other four. Unchecking a box touches no other box, so having no box checked is allowed.
	 */
	private void bindShareCheckListeners() {
		qqCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					qzoneCheckBox.setChecked(false);
					weixinCheckBox.setChecked(false);
					circleCheckBox.setChecked(false);
					weiboCheckBox.setChecked(false);
				}
			}
		});
		qzoneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					qqCheckBox.setChecked(false);
					weixinCheckBox.setChecked(false);
					circleCheckBox.setChecked(false);
					weiboCheckBox.setChecked(false);
				}
			}
		});
		weiboCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					qzoneCheckBox.setChecked(false);
					weixinCheckBox.setChecked(false);
					circleCheckBox.setChecked(false);
					qqCheckBox.setChecked(false);
				}
			}
		});
		weixinCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							qzoneCheckBox.setChecked(false);
							qqCheckBox.setChecked(false);
							circleCheckBox.setChecked(false);
							weiboCheckBox.setChecked(false);
						}
					}
				});
		circleCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							qzoneCheckBox.setChecked(false);
							weixinCheckBox.setChecked(false);
							qqCheckBox.setChecked(false);
							weiboCheckBox.setChecked(false);
						}
					}
				});
	}

	 
	/**
	 * Rebuilds contactItems from contactCursor and inserts a group map before the first user of
	 * each new letter. It assumes the cursor is sorted by letter: a letter seen again later gets
	 * no second header, because letterIndex already holds it. A null cursor leaves all state
	 * untouched.
	 */
	private synchronized void refreshContacts()
	    {
	        if (contactCursor != null)
	        {
	            letterIndex.clear();
	            letterPositions.clear();
	            contactItems.clear();

	            if (contactCursor.moveToFirst())
	            {
	                int currentLine = 0;

	                do
	                {
	                	// currentLine counts users read so far, starting at 1, and
	                	// letterIndex.size() counts headers already inserted; their sum is the new
	                	// header's index plus one. Example: users A1, A2, B1 give A→1 (index 0)
	                	// and B→3+1=4, with contactItems [A-hdr, A1, A2, B-hdr, B1], where the B
	                	// header sits at index 3.
	                	currentLine++;
	                	 
	                    User user = RosterDao.readFriend(contactCursor);
	                    
	                    if (!letterIndex.containsKey(user.getLetter()))
	                    {
	                        letterPositions.put(user.getLetter(), currentLine + letterIndex.size());

	                        HashMap<String, Object> group = new HashMap<String, Object>();
	                        group.put("group", user.getLetter());

	                        letterIndex.put(user.getLetter(), user.getLetter());
	                        contactItems.add(group);
	                    }

	                    contactItems.add(user);
	                }
	                while (contactCursor.moveToNext());
	            }
	            
	            // Runs even when the cursor is empty, which only empties the strip.
	            rebuildLetterIndex();
	            
	            // setItems copies contactItems into the adapter's own list, so both adapters
	            // redraw after the rebuild.
	            if (friendAdapter != null)
	            {
	                friendAdapter.setItems(contactItems);
	                friendAdapter.notifyDataSetChanged();
	                recentChatAdapter.notifyDataSetChanged();
	            }
	        }
	    }


	    /**
	     * Each letter view is tagged with its letter so the touch handler can find it with
	     * findViewWithTag.
	     */
	    private TextView createLetterView(CharSequence str)
	    {
	        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	        TextView mTextView = new TextView(this);
	        mTextView.setTag(str);
	        mTextView.setText(str);
	        mTextView.setLayoutParams(linearParams);
	        mTextView.setPadding(10, 0, 10, 0);

	        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

	        return mTextView;
	    }

	    /**
	     * Clears the strip, adds one view per letter, and attaches the scroll-by-touch listener;
	     * the listener is attached only when at least one letter exists.
	     */
	    private void rebuildLetterIndex()
	    {
	        letterLayout.removeAllViews();

	        if (letterIndex.size() > 0)
	        {
	            String[] strLetters = letterIndex.keySet().toArray(new String[0]);

	            for (int i = 0; i < strLetters.length; i++)
	            {
	                String letter = strLetters[i];

	                TextView tv = createLetterView(letterIndex.get(letter));
	                letterLayout.addView(tv);
	            }

	            letterLayout.setOnTouchListener(new View.OnTouchListener()
	            {

	                @Override
	                public boolean onTouch(View v, MotionEvent event)
	                {
	                    // Hit-tests the touch Y (relative to the strip) against each letter view's
	                    // top and height; the first view that spans it wins.
	                    int touchY = (int) event.getY();

	                    for (String letter : letterIndex.values())
	                    {
	                        TextView letterView = (TextView) v.findViewWithTag(letter);

	                        if (letterView.getTop() <= touchY && letterView.getTop() + letterView.getHeight() >= touchY)
	                        {
	                            // Converts the stored value to a ListView position by adding the
	                            // header count and subtracting one. Example: B stored as 4, plus 1
	                            // header, minus 1, gives 4, the B header row beneath the list
	                            // header.
	                            int position = letterPositions.get(letter);
	                            if (friendListView.getHeaderViewsCount() > 0)
	                            {
	                                position += friendListView.getHeaderViewsCount();
	                            }
	                            if (position > 0)
	                            {
	                                position = position - 1;
	                            }
	                            friendListView.setSelectionFromTop(position, 0);
	                            letterHint.setText(letter);
	                            letterHint.setVisibility(View.VISIBLE);
	                            break;
	                        }
	                    }

	                    // ACTION_MOVE only scrolls, through the loop above; returning true
	                    // consumes the touch so later move and up events keep arriving.
	                    switch (event.getAction())
	                    {
	                    case MotionEvent.ACTION_DOWN:
	                        letterLayout.setBackgroundColor(Color.parseColor("#606060"));
	                        break;
	                    case MotionEvent.ACTION_UP:
	                        letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
	                        letterHint.setVisibility(View.GONE);
	                        break;
	                    }
	                    return true;
	                }
	            });
	        }
	    }

	    /**
	     * The recent title, its divider and the story divider are shown or hidden together, driven
	     * by whether the recent cursor has any rows.
	     */
	    private void setRecentVisible(boolean visible)
	    {
	            
	    	recentFriendsTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
	    	recentFriendsLine.setVisibility(visible ? View.VISIBLE : View.GONE);
	    	myStoryLine.setVisibility(visible ? View.VISIBLE:View.GONE);
	    }
	
	/**
	 * The share boxes are usable only while the story is checked; unchecking it clears and
	 * disables them. Send is enabled when the story is checked or at least one friend is chosen.
	 * Example: story off and sendUsers empty gives a disabled button with the contact color.
	 */
	public void updateShareState() {
		if(storyCheckBox.isChecked()){ 
			weixinCheckBox.setClickable(true);
			qqCheckBox.setClickable(true);
			qzoneCheckBox.setClickable(true);
			circleCheckBox.setClickable(true);
			weiboCheckBox.setClickable(true);
		}else{
			qqCheckBox.setChecked(false);
			qzoneCheckBox.setChecked(false);
			weixinCheckBox.setChecked(false);
			circleCheckBox.setChecked(false);
			weiboCheckBox.setChecked(false);
			qqCheckBox.setClickable(false);
			qzoneCheckBox.setClickable(false);
			weixinCheckBox.setClickable(false);
			circleCheckBox.setClickable(false);
			weiboCheckBox.setClickable(false);
			
		}		
		if (!(sendUsers.size() > 0) && !(storyCheckBox.isChecked()))  {
			sendButton.setEnabled(false);
			sendButton.setTextColor(getResources().getColor(
					R.color.meet_contact_color));
		} else {
			sendButton.setEnabled(true);
			sendButton.setTextColor(getResources().getColor(
					R.color.meet_talk_blue));
		}
	}
	private void setupContactList()
    {
        friendAdapter = new FriendListAdapter(this);

        friendListView.setAdapter(friendAdapter);

        friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only user rows carry this tag, set in getView. Group rows are disabled, and the
                // header and footer views have no such tag, so a null tag returns early.
                User user = (User) view.getTag(R.id.phone_contact_id);
                if (user == null)
                {
                    return;
                }

                // contains(long) autoboxes to Long; remove is given Long.valueOf so that the
                // remove(Object) overload removes by value rather than by index.
                if (sendUsers.contains(user.getUid()))
                {
                    sendUsers.remove(Long.valueOf(user.getUid()));
                }
                else
                {
                    sendUsers.add(Long.valueOf(user.getUid()));
                }

                // Selection is shared, so both lists redraw to update their highlighting.
                friendAdapter.notifyDataSetChanged();
                recentChatAdapter.notifyDataSetChanged();
                
                updateShareState();
            }

        });

        addMoreFriendsLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(BurnToWeMeetFrendsActivity.this, FriendAddActivity.class);
				startActivity(intent);
			}
		});
        
        // Loader id 1 gets a ContactCursorLoader from onCreateLoader, as does any id other than
        // 4610.
        getSupportLoaderManager().initLoader(1, null, this);

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Without a network, only a toast is shown; no task is cancelled or started.
                if (NetUtils.isNetworkAvailable(BurnToWeMeetFrendsActivity.this)) {
                    isShareSelected = hasShareSelection();
                    if (isShareSelected) {
                        Config.IsToastTip = false;
                        // The app for the chosen platform must be installed: the WEIXIN check
                        // covers the weixin and circle boxes, and the QQ check covers the qq and
                        // qzone boxes. A missing app shows a toast and returns before any task is
                        // touched.
                        if ((weixinCheckBox.isChecked() || circleCheckBox.isChecked())
        						&& !UMShareAPI
        								.get(BurnToWeMeetFrendsActivity.this)
        								.isInstall(BurnToWeMeetFrendsActivity.this,
        										SHARE_MEDIA.WEIXIN)) {
        					Toast.makeText(BurnToWeMeetFrendsActivity.this,R.string.weixin_not_install, Toast.LENGTH_SHORT).show();
        					return;
        				} else if ((qqCheckBox.isChecked() ||qzoneCheckBox.isChecked())	&& !UMShareAPI.get(
        								BurnToWeMeetFrendsActivity.this).isInstall(
        								BurnToWeMeetFrendsActivity.this, 
        								SHARE_MEDIA.QQ)) {
        					Toast.makeText(BurnToWeMeetFrendsActivity.this,R.string.QQ_not_install,Toast.LENGTH_SHORT).show();
        					return;
        				} else if(weiboCheckBox.isChecked() && !UMShareAPI.get(BurnToWeMeetFrendsActivity.this).isInstall(
									BurnToWeMeetFrendsActivity.this,
									SHARE_MEDIA.SINA)){
        					Toast.makeText(BurnToWeMeetFrendsActivity.this,R.string.weibo_not_install,Toast.LENGTH_SHORT).show();
							return;
        				}else{
        					Toast.makeText(BurnToWeMeetFrendsActivity.this, "发布成功后跳转到分享页面", Toast.LENGTH_SHORT)
        							.show();
        				}
					} else {
						// With no platform chosen, the saved key is cleared and today is stamped.
						// On the next launch restoreShareSelection then unchecks all boxes, and
						// the circle box is not pre-checked.
						PreferenceUtils.saveBurnTimeValue(
								BurnToWeMeetFrendsActivity.this,
								"share_platforms", "");
						DayStamp.saveToday(BurnToWeMeetFrendsActivity.this,"share_time");
                    }
                    // Any of these tasks left from an earlier press is cancelled before new ones
                    // are created and stored in the same fields.
                    if (mediaSaveTask != null) {
                    	mediaSaveTask.cancel(true);
					}
                    if (imageSendTask != null) {
                    	imageSendTask.cancel(true);
					}
                    if (publishTask != null){
                    	publishTask.cancel(true);
                    }
                    if (storyFeedTask != null){
                    	storyFeedTask.cancel(true);
                    }
                    if (saveImageTask != null){
                    	saveImageTask.cancel(true);
                    }
                    if (saveVideoTask != null){
                    	saveVideoTask.cancel(true);
                    }
                    // Three branches: story and friends, story only, and friends only. Story off
                    // with no friends starts nothing, which matches the disabled button.
                    // Integer.valueOf(burnTime) needs a numeric burn_time extra.
                    if (storyCheckBox.isChecked() && sendUsers.size() > 0) {
    					boolean isNotEditBurnPhotoOrVideo = isForward & (isEdited == false);
    					if (isNotEditBurnPhotoOrVideo) {
    						// Forwarded, unedited media is forwarded in the background while
    						// sendToSelectedFriends sends to each friend at once on this thread;
    						// that call may finish the activity.
    						mediaSaveTask = new MediaSaveTask(BurnToWeMeetFrendsActivity.this);
    						mediaSaveTask.execute(new Request().addParam("media_item", mediaItem).addParam("feed_id", feedId));
    					    sendToSelectedFriends(isEdited);
    					} else if (isForward && isEdited) {
    						// Forwarded and edited: a story feed is inserted for the edited file,
    						// and ImageSendTask builds a thumbnail and sends it to the friends as
    						// a photo.
    						storyFeedTask = new StoryFeedTask(BurnToWeMeetFrendsActivity.this);
    						storyFeedTask.execute(new Request().addParam("login_user", app.getLoginUser())
    								.addParam("story_imgpath", imagePath)
    								.addParam("story_ttl", Integer.valueOf(burnTime))
    								.addParam("media_type", mediaType));
    						imageSendTask = new ImageSendTask(
    								BurnToWeMeetFrendsActivity.this);
    						imageSendTask.execute(new Request().addParam(
    										"save_file", imagePath));
    					} else { 
    						// New capture: the story feed is inserted, and the file is sent to
    						// friends as a video when mediaType is 1 and as an image otherwise.
    						storyFeedTask = new StoryFeedTask(BurnToWeMeetFrendsActivity.this);
    						storyFeedTask.execute(new Request().addParam("login_user", app.getLoginUser())
    								.addParam("story_imgpath", imagePath)
    								.addParam("story_ttl", Integer.valueOf(burnTime))
    								.addParam("media_type", mediaType));

    						if (mediaType == 1) {
    							saveVideoTask = new SaveVideoTask(BurnToWeMeetFrendsActivity.this);
    							saveVideoTask.execute(new Request().addParam("save_file",imagePath));
    						} else {
    							saveImageTask = new SaveImageTask(BurnToWeMeetFrendsActivity.this);
    							saveImageTask.execute(new Request().addParam("save_file",imagePath));
    						}
    					}
    				} else if (storyCheckBox.isChecked() && !(sendUsers.size() > 0)) {
    					boolean isNotEditBurnPhotoOrVideo = isForward & (isEdited == false);
    					if (isNotEditBurnPhotoOrVideo) {
    						Logger.logInfoTag("WeMeet.BurnToWeMeetFrendsActivity","before-------------");
    						storyMediaSaveTask = new StoryMediaSaveTask(
    								BurnToWeMeetFrendsActivity.this);
    						storyMediaSaveTask.execute(new Request().addParam(
    										"media_item", mediaItem).addParam(
    										"feed_id", feedId));
    						Logger.logInfoTag("WeMeet.BurnToWeMeetFrendsActivity","after-------------");

    					} else if (isForward && isEdited) {
    						storyPublishTask = new StoryPublishTask(BurnToWeMeetFrendsActivity.this);
    						storyPublishTask.execute(new Request().addParam("login_user", app.getLoginUser())
    								.addParam("story_imgpath", imagePath)
    								.addParam("story_ttl", Integer.valueOf(burnTime))
    								.addParam("media_type", mediaType));
    					} else {
    						publishTask = new StoryPublishResultTask(BurnToWeMeetFrendsActivity.this);
    						publishTask.execute(new Request().addParam("login_user", app.getLoginUser())
    								.addParam("story_imgpath", imagePath)
    								.addParam("story_ttl", Integer.valueOf(burnTime))
    								.addParam("media_type", mediaType));
    					}
    				} else if(!storyCheckBox.isChecked() && sendUsers.size() > 0){
    					// Friends only: the same three sub-cases as above, without any story task.
    					boolean isNotEditBurnPhotoOrVideo = isForward & (isEdited == false);
    					if (isNotEditBurnPhotoOrVideo) {
    						sendToSelectedFriends(isEdited);
    					} else if (isForward && isEdited) {
    						imageSendTask = new ImageSendTask(
    								BurnToWeMeetFrendsActivity.this);
    						imageSendTask.execute(new Request().addParam(
    										"save_file", imagePath));
    					} else {
    						if (mediaType == 1) {
    							saveVideoTask = new SaveVideoTask(
    									BurnToWeMeetFrendsActivity.this);
    							saveVideoTask.execute(new Request().addParam(
    											"save_file", imagePath));
    						} else {
    							saveImageTask = new SaveImageTask(
    									BurnToWeMeetFrendsActivity.this);
    							saveImageTask.execute(new Request().addParam(
    											"save_file", imagePath));
    						}
    					}
    				}
                }else{
                	CachedToast.showToastText(
                        	BurnToWeMeetFrendsActivity.this,getString(R.string.meet_net_error), 
                            Toast.LENGTH_SHORT).show();
                }
			 
            }
        });
		 
    }

	 

	 
	    private void setupRecentList()
	    {
	        recentChatAdapter = new RecentChatFriendAdapter(this, null);
	        recentContactsList.setAdapter(recentChatAdapter);
	        recentContactsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {

	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	            {
	                RecentMessage message = (RecentMessage) view.getTag(R.id.msg_recent_friend);  
	                if (sendUsers.contains(message.getFromUser().getUid()))
	                {
	                    sendUsers.remove(Long.valueOf(message.getFromUser().getUid()));
	                }
	                else
	                {
	                    sendUsers.add(Long.valueOf(message.getFromUser().getUid()));
	                }

	                recentChatAdapter.notifyDataSetChanged();
	                friendAdapter.notifyDataSetChanged();
	                updateShareState();
	            }
	        });

	        getSupportLoaderManager().initLoader(4610, null, this);
	    }
	    
	    
	private void setupService() {
		serviceIntent = new Intent(this, WeMeetCoreService.class);
		serviceIntent.setAction("com.lorvofen.wemeet.service.msg");

		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Logger.logInfoTag("WeMeet.BurnToWeMeetFrendsActivity",
						"called ContactsActivity onServiceConnected()");

		        // The binder interface is wrapped in a RosterAdapter; every send method below goes
		        // through this wrapper.
		        coreServiceBinder = new RosterAdapter(MessageService.Stub.asInterface(service));
		        
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.logInfoTag("WeMeet.BurnToWeMeetFrendsActivity",
						"called onServiceDisconnected()");
			}
		};
	}

	private void unbindCoreService() {
		try {
			// unbindService throws IllegalArgumentException when the connection is not bound, for
			// example if no bind happened before onPause; that case is caught and logged.
			unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			Logger.logErrorTag("WeMeet.BurnToWeMeetFrendsActivity",
					"Service wasn't bound!");
		}
	}

	private void bindCoreService() {
		// BIND_AUTO_CREATE creates the service if it is not running; the connection object is
		// built once in setupService.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	 
	@Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.friend_item_remark)
        {
            // 获取对应ListView中的item
            int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position - 1;
            // Subtracting one removes the list header from the menu position. The row must be a
            // user, because a group row's map would fail the cast.
            User user = (User) contactItems.get(position);
            if (user != null)
            {
                startActivity(new IntentBuilder(this, ModifyRemarkActivity.class)
                        .withFriendInfoId(user.getUid()).build());
            }
        }
        return true;
    }
	 
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is caught here.
			unregisterReceiver(publishReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only saveImageTask and publishTask are cancelled on pause; the other tasks keep running.
		unbindCoreService();
		if (saveImageTask != null){
        	saveImageTask.cancel(true);
        }
		if (publishTask != null){
        	publishTask.cancel(true);
        }
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Id 4610 gets the recent-contacts loader for the login user; every other id gets a
		// ContactCursorLoader.
		if (id == 4610) {
			return new RecentFriendCursorLoader(id, app.getLoginUser().getUid(),
					this);
		} else{
			 return new ContactCursorLoader(id, this);
		} 
	}

	
	 /**
	  * A null cursor is ignored. For ids 1 and "other", a new cursor replaces the held one and the
	  * old one is closed; the same cursor delivered again is kept, and for id 1 the list is still
	  * rebuilt.
	  */
	 public void handleLoaderResult(Loader<Cursor> loader, Cursor cursor)
	    {
	        if (cursor != null)
	        {
	            if (loader.getId() == 1)
	            {
	                // 联系人列表
	                if (contactCursor != cursor)
	                {
	                    Cursor oldCursor = contactCursor;
	                    contactCursor = cursor;

	                    if (oldCursor != null)
	                    {
	                        oldCursor.close();
	                    }
	                }

	                refreshContacts();
	            }
	            else if (loader.getId() == 4610)
	            {
	            	// CursorAdapter.changeCursor closes the previous cursor itself, so this branch
	            	// keeps no field of its own.
	            	recentChatAdapter.changeCursor(cursor);
	            	
	            	if (cursor.getCount() <= 0)
                    {
                        setRecentVisible(false);
                    }
                    else
                    {
                        // 最近联系人
                        setRecentVisible(true);
                    }
	            }
	            else
	            {
	                if (otherCursor != cursor)
	                {
	                    Cursor oldCursor = otherCursor;
	                    otherCursor = cursor;

	                    if (oldCursor != null)
	                    {
	                        oldCursor.close();
	                    }
	                }
	            }
	        }
	    }

	    @Override
	    public void onLoaderReset(Loader loader)
	    {
	        // Closes the cursors this activity holds; the recent cursor belongs to
	        // recentChatAdapter and is not closed here.
	        if (contactCursor != null && !contactCursor.isClosed())
	        {
	            contactCursor.close();
	        }

	        if (otherCursor != null && !otherCursor.isClosed())
	        {
	            otherCursor.close();
	        }

	        if (unusedCursor != null && !unusedCursor.isClosed())
	        {
	            unusedCursor.close();
	        }
	    }
	
	/**
	 * Sends mediaItem to each selected friend. Type 0 sends "thumb:original", for example
	 * "/a/t.jpg:/a/o.jpg", and the string starts with ":" when there is no thumbnail. Type 1 sends
	 * the original uri, and other types send nothing. It then starts any chosen share. Weibo or
	 * qzone defer finishing through nextAction 18; otherwise the editor screens and this activity
	 * finish at once.
	 */
	private void sendToSelectedFriends(boolean isEdited) {
		for (int i = 0; i < sendUsers.size(); i++) {
			if (mediaItem.getType() == 0) {
				String oringinImagePath = "";
				if (mediaItem.getThumbLocalUri() != null) {
					oringinImagePath = oringinImagePath
							+ mediaItem.getThumbLocalUri();
				}
				oringinImagePath = oringinImagePath + ":"
						+ mediaItem.getOriginalLocalUri();
				coreServiceBinder.sendVideoWithCaption(sendUsers.get(i), oringinImagePath,
						mediaItem.getTimeLength(), feedId,mediaItem.getImageFkey());
			} else if (mediaItem.getType() == 1) {
				String oringinVideoPath = mediaItem.getOriginalLocalUri();
				coreServiceBinder.sendBurnVideoWithCaption(sendUsers.get(i), oringinVideoPath,
						mediaItem.getTimeLength(), feedId,mediaItem.getImageFkey());
			}
		}
		ScrawlVideoActivity.muted = false;
		
        saveShareSelection();
       
		if (weiboCheckBox.isChecked() || qzoneCheckBox.isChecked()) {
			nextAction = 18;
		} else {
			preference.finishActivities(ScrawlVideoActivity.class,
					ScrawlPicActivity.class);
			finish();
		}	
	}

	/**
	 * Takes the first checked box in a fixed order (the exclusion listeners allow at most one),
	 * saves its key, stamps today and starts the share through ShareUtils. With no box checked,
	 * nothing is saved or shared. The local variable shadows the field, which is not updated.
	 */
	private void saveShareSelection() {
		String sharePlatform = "";
		if(qqCheckBox.isChecked()){
			sharePlatform = "share2qq";
		}else if(qzoneCheckBox.isChecked()){
			sharePlatform = "share2qzone";
		}else if(weixinCheckBox.isChecked()){
			sharePlatform = "share2weixin";
		}else if(circleCheckBox.isChecked()){
			sharePlatform = "share2cirlce";
		}else if(weiboCheckBox.isChecked()){
			sharePlatform = "share2weibo";
		}
		if(!sharePlatform.equals("")){
			PreferenceUtils.saveBurnTimeValue(
					BurnToWeMeetFrendsActivity.this,
					"share_platforms", sharePlatform);
			DayStamp.saveToday(BurnToWeMeetFrendsActivity.this, "share_time");
			ShareUtils.shareToPlatform(this, getString(R.string.share_media_title), getString(R.string.share_media_content), sharePlatform);
		}
	}
	private boolean hasShareSelection(){
		if(qqCheckBox.isChecked()||qzoneCheckBox.isChecked()||weixinCheckBox.isChecked()||circleCheckBox.isChecked()||weiboCheckBox.isChecked()){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Used by SaveVideoTask with the media path as the text. Offline shows a toast and sends
	 * nothing from here. A null text or an unbound service returns silently, and burnTime must
	 * parse as an integer.
	 */
	public void sendTextToUser(String text, long toUser) {
		if (text == null || coreServiceBinder == null) {
			return;
		}

		if (!coreServiceBinder.isOnline()) {
			CachedToast.showToastResId(this,
					R.string.meet_toast_stored_offline,
					Toast.LENGTH_SHORT).show();
		} else {
			coreServiceBinder.sendBurnVideoMessage(toUser, text,
					 Integer.valueOf(burnTime));
		}
	}
	
	public void sendPhotos(AlbumPhoto[] photos, long toUser) {
		sendPhotosToUser(photos,  toUser);
	}

	/**
	 * Each photo becomes "thumbPath:originPath", for example "/t/1.jpg:/o/1.jpg", and all of them
	 * go in one sendBurnPhotoMessage call with the parsed burn time.
	 */
	private void sendPhotosToUser(AlbumPhoto[] photos, long toUser) {

		if (photos == null || coreServiceBinder == null) {
			return;
		}

		if (!coreServiceBinder.isOnline()) {
			CachedToast.showToastResId(this,
					R.string.meet_net_error,
					Toast.LENGTH_SHORT).show();
		} else {
			String[] strPhotos = new String[photos.length];
			int i = 0;
			for (AlbumPhoto item : photos) {
				strPhotos[i] = item.getThumbPath() + ":"
						+ item.getOriginPath();
				i++;
			}
			coreServiceBinder.sendBurnPhotoMessage(toUser, strPhotos,
					Integer.valueOf(burnTime));
		}
	}
	
	/**
	 * Finishes the camera, preview and album chooser activities through the app's activity stack,
	 * then opens MainActivity on page 0 with CLEAR_TOP and the effect reset, and finishes this
	 * activity.
	 */
	private void goToMainCamera() {
		Intent intent = new IntentBuilder(BurnToWeMeetFrendsActivity.this,
				MainActivity.class)
				.withSelectedMainPage(0)
				.withResetEffect(true).build();
		app.getActivityStack().finishActivities(MainCameraF.class, 
				CameraPhotoShowActivity.class,BurnAlbumChooserActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		if (needCheckConnect) {
		}
		finish();

	}
	
	private void goToMainStory() {
		// Same as goToMainCamera but opens main page 2, the story page.
		Intent intent = new IntentBuilder(BurnToWeMeetFrendsActivity.this,
				MainActivity.class)
				.withSelectedMainPage(2)
				.withResetEffect(true).build();
		app.getActivityStack().finishActivities(MainCameraF.class, 
				CameraPhotoShowActivity.class,BurnAlbumChooserActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Registers the publish-finished receiver once per creation and reuses the instance if it
	 * already exists; onDestroy unregisters it.
	 */
	private void registerPublishReceiver() {
		if (publishReceiver == null) {
			publishReceiver = new BurnToWeMeetFrendsBroadcastReceiver();
		}
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.lorvofen.wemeet.action_publish_finished");
			registerReceiver(publishReceiver, filter);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to UMShareAPI first so its share callbacks complete, then performs the
		// navigation recorded in nextAction.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		// continue with the action deferred until sharing returned
		switch (nextAction) {
		case 5:
			goToMainCamera();
			break;
		case 6:
			goToMainStory();
			break;
		case 7:
			goToMainStory();
			break;
		case 17:
			goToMainCamera();
			break;
		case 18:
			preference.finishActivities(ScrawlVideoActivity.class,
					ScrawlPicActivity.class);
			finish();
			break;
		default:
			break;
		}
	}

	public class BurnToWeMeetFrendsBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without an image_fkey only logs. With a key, any open task dialogs are
			// hidden, and codes 5, 6, 7 and 17 navigate unless weibo or qzone is checked, then
			// start the saved share. Code 18 is not handled here.
			if (intent.getAction().equals("com.lorvofen.wemeet.action_publish_finished")) {
				String imageFkey = intent.getStringExtra("com.lorvofen.wemeet.extra.image_fkey");
				if (imageFkey != null) {
					if (publishTask != null) {
						publishTask.hideDialog();
					}
					if (saveImageTask != null) {
						saveImageTask.hideDialog();
					}
					if (saveVideoTask != null) {
						saveVideoTask.hideDialog();
					}
					if (storyPublishTask != null) {
						storyPublishTask.hideDialog();
					}
					switch (nextAction) {
					case 5:
						if (!weiboCheckBox.isChecked() && !qzoneCheckBox.isChecked()) {
							goToMainCamera();
						}
						saveShareSelection();
						break;
					case 6:
						if (!weiboCheckBox.isChecked() && !qzoneCheckBox.isChecked()) {
							goToMainStory();
						}
						saveShareSelection();
						break;
					case 7:
						if (!weiboCheckBox.isChecked() && !qzoneCheckBox.isChecked()) {
							goToMainStory();
						}
						saveShareSelection();
						break;
					case 17:
						if (!weiboCheckBox.isChecked() && !qzoneCheckBox.isChecked()) {
							goToMainCamera();
						}
						saveShareSelection();
						break;
					default:
						break;
					}
					Log.i("BurnToWeMeetFrends", "the fkey is =========" + imageFkey);
				} else {
					Log.i("BurnToWeMeetFrends", "the fkey is =========");
				}
			}
		}
	}

	/**
	 * Forwards mediaItem to the given feed on the background thread and returns it in the
	 * response; the callback only clears the muted flag.
	 */
	public class MediaSaveTask extends RequestDialogTask {

		public MediaSaveTask(Context context) {
			super(context);
			setMessage(getString(R.string.meet_send_msg));
			// The progress dialog is shown at start only if the window is active at construction
			// time.
			setShowOnStart(getWindow().isActive());
		}

		@Override
		protected Response sendRequest(Request request) {
			ChannelApi api = new ChannelApi(context);
			MediaItem item = (MediaItem) request
					.getObjectParam("media_item");
			api.forwardMedia(item,
					request.getStringParam("feed_id"));
			return new Response.Builder().getResponse().addParam("item", item);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			ScrawlVideoActivity.muted = false;
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}
	}

	/**
	 * Forwards the media for the story-only path. The callback starts the share and finishes
	 * unless weibo or qzone is checked; in that case nextAction 18 waits for onActivityResult.
	 */
	public class StoryMediaSaveTask extends RequestDialogTask {

		public StoryMediaSaveTask(Context context) {
			super(context);
			setMessage(getString(R.string.meet_send_msg));
			setShowOnStart(getWindow().isActive());
		}

		@Override
		protected Response sendRequest(Request request) {
			ChannelApi api = new ChannelApi(context);
			api.forwardMedia((MediaItem) request.getObjectParam("media_item"),
					request.getStringParam("feed_id"));
			return new Response.Builder().getResponse();
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			saveShareSelection();
			ScrawlVideoActivity.muted = false;
			if (qzoneCheckBox.isChecked()||weiboCheckBox.isChecked()) {
				nextAction = 18;
			}else{
				preference.finishActivities(ScrawlVideoActivity.class,
						ScrawlPicActivity.class);
				finish();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}
	}

	/**
	 * Builds a thumbnail of the file and sends it with the original as one photo to each friend. A
	 * null or empty thumbnail path falls back to the original file.
	 */
	private class ImageSendTask extends RequestDialogTask {

		public ImageSendTask(Context context) {
			super(context);
			setMessage(getString(R.string.meet_send_msg));
			setShowOnStart(getWindow().isActive());
		}

		@Override
		protected Response sendRequest(Request request) {

			String mImagePath = request
					.getStringParam("save_file");

			String lastImagePath = ImageUtils.createThumbnail(mImagePath, 200,
					200, 90);
			if (lastImagePath == null || "".equals(lastImagePath)) {
				lastImagePath = mImagePath;
			}
			return new Response.Builder().getResponse()
					.addParam("save_file", mImagePath)
					.addParam("save_thumb_file", lastImagePath);
		}

		@Override
		protected void onResponse(final Response response) {
			super.onResponse(response);
			 

			// The send is posted with a one-second delay on
			// BurnToRecentContactsActivity.mainHandler, so it runs after this activity may already
			// have finished and reads sendUsers at that time.
			BurnToRecentContactsActivity.mainHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					for (int i = 0; i < sendUsers.size(); i++) {
						sendPhotos(
								new AlbumPhoto[] { new AlbumPhoto(response
										.getStringParam("save_thumb_file"),
										response.getStringParam("save_file")) },
								sendUsers.get(i));
					} 
				}
			}, 1000);

 
			// Without sharing, goToMainCamera finishes the activity and the else branch below
			// finishes again. With sharing, nextAction 17 is replaced: qzone or weibo sets 18 and
			// waits, and any other platform finishes at once.
			if(isShareSelected){
				nextAction = 17;
			}else{
				goToMainCamera();
			}
			if (isShareSelected) {
				hideDialog();
				saveShareSelection();
				if (qzoneCheckBox.isChecked()||weiboCheckBox.isChecked()) {
					nextAction = 18;
				}else{
					preference.finishActivities(
							ScrawlVideoActivity.class,
							ScrawlPicActivity.class);
					finish();
				}
			}else{
				preference.finishActivities(
						ScrawlVideoActivity.class,
						ScrawlPicActivity.class);
				finish();
				
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}
	}

	/**
	 * Same thumbnail step as ImageSendTask. The callback posts the delayed per-friend photo send,
	 * then either records nextAction 17 for a pending share or goes straight to the camera page.
	 */
	private class SaveImageTask extends RequestDialogTask {

		public SaveImageTask(Context context) {
			super(context);
			setMessage(getString(R.string.meet_send_msg));
			setShowOnStart(getWindow().isActive());
		}

		@Override
		protected Response sendRequest(Request request) {

			String mImagePath = request
					.getStringParam("save_file");

			String lastImagePath = ImageUtils.createThumbnail(mImagePath, 200,
					200, 90);
			if (lastImagePath == null || "".equals(lastImagePath)) {
				lastImagePath = mImagePath;
			}
			return new Response.Builder().getResponse()
					.addParam("save_file", mImagePath)
					.addParam("save_thumb_file", lastImagePath)
					.addParam("isShow", isShareSelected);
		}

		@Override
		protected void onResponse(final Response response) {
			super.onResponse(response);
			 

			BurnToRecentContactsActivity.mainHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					for (int i = 0; i < sendUsers.size(); i++) {
						sendPhotos(
								new AlbumPhoto[] { new AlbumPhoto(response
										.getStringParam("save_thumb_file"),
										response.getStringParam("save_file")) },
								sendUsers.get(i));
					}

				}
			}, 1000);

			ScrawlVideoActivity.muted = false;
			 
			if(isShareSelected){
				nextAction = 17;
			}else{
				goToMainCamera();
			}
			
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}
	}

	/**
	 * Builds a local story Feed on the background thread: the running time serves as creation
	 * time, update time and feed id; direction is 2, status is 0, and the media item is set to
	 * type 1 when media_type is 1. The story_ttl value becomes the item's time length. With
	 * isEffect, insertFeedSyncOnly is used; otherwise insertFeedSync.
	 */
	private class StoryFeedTask extends RequestDialogTask {

		public StoryFeedTask(Context context) {
			super(context);
			setMessage(getString(R.string.meet_send_msg));
			setShowOnStart(getWindow().isActive());
		}

		@Override
		protected Response sendRequest(Request request) {
			String mImagePath = request
					.getStringParam("story_imgpath");
			Logger.logInfo("path--->>>"
					+ mImagePath);
			int mMediatype = request
					.getIntParam("story_ttl");
			User mLoginUser = (User) request
					.getObjectParam("login_user");
			int mMediaType = request.getIntParam("media_type");
			final Feed newFeed = new Feed();
			newFeed.setCreated_at(app.getRunningTime());
			newFeed.setUpdated_at(app.getRunningTime());
			newFeed.setFeedId(String.valueOf(app.getRunningTime()));
			newFeed.setDirection(2);
			newFeed.setAuthor(StoryUser.copy(mLoginUser));
			newFeed.setStatus(0);
			MediaItem item = new MediaItem();
			item.setOriginLocalUri(mImagePath);
			if (mMediaType == 1) {
				item.setType(1);
			}
			item.setTimeLength(mMediatype);
			newFeed.setMedia(item);

			// save

			Logger.logInfo("newFeed----->>>>"
					+ newFeed);
			if (isEffect) {
				app.getStoryCore().getSyncDao().insertFeedSyncOnly(
						app.getLoginUser().getUid(), newFeed);
			} else {
				app.getStoryCore().getSyncDao().insertFeedSync(
						app.getLoginUser().getUid(), newFeed);
			}
			// No response is built, so onResponse receives null.
			return null;

		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			 
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}
	}
	 
	/**
	 * Builds the same Feed as StoryFeedTask. For effects, each effect bitmap is copied as a
	 * mutable ARGB_8888 bitmap into effectBean, the bean is queued for muxing, and the video
	 * insert is used. A true result with sharing sets nextAction 6 for video or 7 for a photo;
	 * without sharing it goes to the story page. A false result only clears the muted flag.
	 */
	private class StoryPublishResultTask extends RequestDialogTask {

		public StoryPublishResultTask(Context context) {
			super(context);
			setMessage(getString(R.string.meet_send_msg));
			setShowOnStart(getWindow().isActive());
		}

		@Override
		protected Response sendRequest(Request request) {
			String mImagePath = request
					.getStringParam("story_imgpath");
			Logger.logInfo("path--->>>"
					+ mImagePath);
			int mMediatype = request
					.getIntParam("story_ttl");
			User mLoginUser = (User) request
					.getObjectParam("login_user");
			int mMediaType = request.getIntParam("media_type");
			final Feed newFeed = new Feed();
			newFeed.setCreated_at(app.getRunningTime());
			newFeed.setUpdated_at(app.getRunningTime());
			newFeed.setFeedId(String.valueOf(app
					.getRunningTime()));
			newFeed.setDirection(2);
			newFeed.setAuthor(StoryUser.copy(mLoginUser));
			newFeed.setStatus(0);
			MediaItem item = new MediaItem();
			item.setOriginLocalUri(mImagePath);
			if (mMediaType == 1) {
				item.setType(1);
			}
			item.setTimeLength(mMediatype);
			newFeed.setMedia(item);

			// save

			Logger.logInfo("newFeed----->>>>"
					+ newFeed);

			boolean result;
			if (isEffect) {
				List<Bitmap> bitmaps = new ArrayList<Bitmap>();
				for (Bitmap effectBitmap : app.getEffectBitmaps()) {
					bitmaps.add(effectBitmap.copy(Bitmap.Config.ARGB_8888, true));
				}
				effectBean.setBitmaps(bitmaps);
				EffectVideoMuxQueueService.enqueue(effectBean);
				result = app.getStoryCore().getSyncDao()
						.insertFeedSyncForVideo(app.getLoginUser().getUid(), newFeed);
			} else {
				result = app.getStoryCore().getSyncDao()
						.insertFeedSync(app.getLoginUser().getUid(), newFeed);
			}

			return new Response.Builder().getResponse()
					.addParam("result", result).addParam("media_item", item)
					.addParam("isShow", isShareSelected);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			
			MediaItem item = (MediaItem) response.getObjectParam("media_item");
			if (response.getBooleanParam("result")) {
				if (isShareSelected && item.getType() == 1) {
					nextAction = 6;
				} else if (isShareSelected
						&& item.getType() == 0) {
					nextAction = 7;
				} else {
					goToMainStory();
				}

			}
			ScrawlVideoActivity.muted = false;
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}
	}

	
	/**
	 * Inserts the Feed with insertFeedSync whatever isEffect is. The callback then starts the
	 * share and defers on qzone or weibo, or finishes the editor screens and this activity.
	 */
	private class StoryPublishTask extends RequestDialogTask {

		public StoryPublishTask(Context context) {
			super(context);
			setMessage(getString(R.string.meet_send_msg));
			setShowOnStart(getWindow().isActive());
		}

		@Override
		protected Response sendRequest(Request request) {
			String mImagePath = request
					.getStringParam("story_imgpath");
			Logger.logInfo("path--->>>"
					+ mImagePath);
			int mMediatype = request
					.getIntParam("story_ttl");
			User mLoginUser = (User) request
					.getObjectParam("login_user");
			int mMediaType = request.getIntParam("media_type");

			final Feed newFeed = new Feed();
			newFeed.setCreated_at(app.getRunningTime());
			newFeed.setUpdated_at(app.getRunningTime());
			newFeed.setFeedId(String.valueOf(app
					.getRunningTime()));
			newFeed.setDirection(2);
			newFeed.setAuthor(StoryUser.copy(mLoginUser));
			newFeed.setStatus(0);
			MediaItem item = new MediaItem();
			item.setOriginLocalUri(mImagePath);
			if (mMediaType == 1) {
				item.setType(1);
			}
			item.setTimeLength(mMediatype);
			newFeed.setMedia(item);

			// save
			app.getStoryCore()
					.getSyncDao()
					.insertFeedSync(app.getLoginUser().getUid(),
							newFeed);

			return new Response.Builder().getResponse().addParam("isShow",
					isShareSelected);
		}

		@Override
		protected void onResponse(Response response) { 
			super.onResponse(response);
			if (isShareSelected) {
				hideDialog();
				saveShareSelection();
				if (qzoneCheckBox.isChecked()||weiboCheckBox.isChecked()) {
					nextAction = 18;
				}else{
					preference.finishActivities(
							ScrawlVideoActivity.class,
							ScrawlPicActivity.class);
					finish();
				}
			}else{
				preference.finishActivities(
						ScrawlVideoActivity.class,
						ScrawlPicActivity.class);
				finish();
				
			}
			
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}
	}

	/**
	 * sendRequest only wraps the path in a MediaItem. For effects, the callback gives copied
	 * bitmaps and the sendUsers list to effectBean, queues it and starts the mux service with the
	 * queue-start action. Otherwise each friend gets the path through sendTextToUser after one
	 * second. A success toast follows either way, and then nextAction 5 or the camera page.
	 */
	private class SaveVideoTask extends RequestDialogTask {

		public SaveVideoTask(Context context) {
			super(context);
			setMessage(getString(R.string.meet_send_msg));
			setShowOnStart(getWindow().isActive());
		}

		@Override
		protected Response sendRequest(Request request) {
			String mImagePath = request
					.getStringParam("save_file");

			MediaItem item = new MediaItem();
			item.setOriginLocalUri(mImagePath);
			return new Response.Builder().getResponse()
					.addParam("media_item_path",item.getOriginalLocalUri())
					.addParam("media_item", item)
					.addParam("isShow", isShareSelected);
		}

		@Override
		protected void onResponse(final Response response) {
			if (isEffect) {
				List<Bitmap> bitmaps = new ArrayList<Bitmap>();
				for (Bitmap effectBitmap : app.getEffectBitmaps()) {
					bitmaps.add(effectBitmap.copy(Bitmap.Config.ARGB_8888, true));
				}
				effectBean.setBitmaps(bitmaps);
				effectBean.setSendUsers(sendUsers);
				EffectVideoMuxQueueService.enqueue(effectBean);
				Intent coreService = new Intent(context,
						EffectVideoMuxQueueService.class);
				coreService
						.setAction("com.lorvofen.wemeet.effect.action.queue.start");
				context.startService(coreService);
			} else {
				BurnToRecentContactsActivity.mainHandler.postDelayed(
						new Runnable() {
							@Override
							public void run() {
								for (int i = 0; i < sendUsers.size(); i++) {
									sendTextToUser(
											response.getStringParam("media_item_path"),
											sendUsers.get(i));
								}
							}
						}, 1000);
			}
			CachedToast.showToastText(
					BurnToWeMeetFrendsActivity.this,
					getString(R.string.video_send_succeed),
					Toast.LENGTH_SHORT).show();

			ScrawlVideoActivity.muted = false;
			if(isShareSelected){
				nextAction = 5;
			}else{
				goToMainCamera();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}
	}
	 
	/**
	 * Loads the recent contacts for the given user id on a background thread, or returns null when
	 * nobody is logged in.
	 */
	public static class RecentFriendCursorLoader extends AbstractCursorLoader
    {
        private int  loaderId;

        private long userId;

        private final Loader<Cursor>.ForceLoadContentObserver contentObserver;

        public RecentFriendCursorLoader(int loaderId, long userId, Context context)
        {
            super(context);
            this.loaderId = loaderId;
            this.userId = userId;
            contentObserver = new ForceLoadContentObserver();
        }

        @Override
        public int getId()
        {
            // Returns the id passed in, so handleLoaderResult can route this loader's cursor by
            // 4610.
            return loaderId;
        }

        @Override
        protected Cursor onLoadInBackground()
        {
            return loadCursor();
        }

        protected Cursor loadCursor()
        {
            Cursor cursor = null;

            if (app.getLoginUser() != null)
            {
                cursor = app.getCoreClient().getRosterStore().queryRecentContacts(userId);

                if (cursor != null)
                {
                    // getCount() is called on the background thread so the cursor's rows are
                    // filled before delivery; the registered ForceLoadContentObserver reloads the
                    // loader when the data changes.
                    cursor.getCount();
                    cursor.registerContentObserver(contentObserver);
                }
            }

            return cursor;
        }
    }
	
	    /**
	     * One holder type serves both lists. Recent rows use headImage, recentNickname and
	     * backgroundImage; friend rows use nicknameText, avatarImage, backgroundImage and
	     * lineView; group rows use only letterText.
	     */
	    private static class ViewHolder
	    {
	    	ImageView headImage;
	        TextView recentNickname;
	        ImageView backgroundImage;
	        
	         TextView nicknameText;
	         TextView letterText;
	         ImageView avatarImage;
	         View lineView;
	    }

	    public class RecentChatFriendAdapter extends CursorAdapter
	    {

	        public RecentChatFriendAdapter(Context context, Cursor cursor)
	        {
	            super(context, cursor);
	        }

	        @Override
	        public void bindView(View view, Context context, Cursor cursor)
	        {
	            // Each bind reads the row into a RecentMessage, highlights it when the sender's
	            // uid is in sendUsers, and tags the view with the message for the click listener.
	            RecentMessage recentMessage = readRecentMessage(cursor);

	            ViewHolder viewHolder = (ViewHolder) view.getTag();

	            ImageDisplayHelper.displaySampledUserHeadAlt(mContext,
	                    recentMessage.getFromUser().getAvatarUrl(app), viewHolder.headImage);
	            
	            viewHolder.recentNickname.setText(User.getDisplayName(recentMessage.getFromUser()));
	            
	            if (sendUsers.contains(recentMessage.getFromUser().getUid()))
	            {
	            	viewHolder.backgroundImage.setBackgroundResource(R.drawable.phone_contacts_pitchup);
	            }
	            else
	            {
	            	viewHolder.backgroundImage
						.setBackgroundResource(R.drawable.meet_group_select_normal);
	            }
	             
	            view.setTag(R.id.msg_recent_friend, recentMessage);
	        }

	        @Override
	        public View newView(Context context, Cursor cursor, ViewGroup parent)
	        {
	            View view = LayoutInflater.from(mContext).inflate(
	                    R.layout.meet_layout_burn_towemeetfriends_item, null);
	            ViewHolder viewHolder = new ViewHolder();
	            viewHolder.headImage = (ImageView) view.findViewById(R.id.set_friend_headimg);
	            viewHolder.recentNickname = (TextView) view.findViewById(R.id.wowo_wemeet_nickname);
	            viewHolder.backgroundImage = (ImageView) view.findViewById(R.id.set_friend_background);
	            view.setTag(viewHolder);
	            return view;
	        }
	        
	        private RecentMessage readRecentMessage(Cursor cursor)
	        {
	            RecentMessage recentMessage = new RecentMessage();

	            if (cursor != null)
	            {
	                User user = new User();
	                // Only the uid, telephone, remark name, nickname, avatar and type columns are
	                // read; the rest of RecentMessage keeps its defaults.
	                user.setUid(cursor.getLong(cursor.getColumnIndex("friend_uid")));
	                user.setTelephone(cursor.getString(cursor.getColumnIndex("telephone")));
	                user.setRemarkName(cursor.getString(cursor.getColumnIndex("roster_remark_name")));
	                user.setNickname(cursor.getString(cursor.getColumnIndex("u_nickname")));
	                user.setAvatar(cursor.getString(cursor.getColumnIndex("u_avatar")));

	                recentMessage.setFromUser(user);
	                recentMessage.setType(cursor.getInt(cursor.getColumnIndex("type")));
	            }

	            return recentMessage;
	        }
	        
	        
	    }
	    
	    /**
	     * Two view types: 0 for a User row and 1 for anything else, which in practice is a group
	     * map. setItems copies the list, so later changes to contactItems reach the adapter only
	     * through another setItems call.
	     */
	    private class FriendListAdapter extends BaseAdapter
	    {
	        private List<Object> items = new ArrayList<Object>();

	        private Context context;

	        public FriendListAdapter(Context context)
	        {
	            this.context = context;
	        }

	        public void setItems(List<Object> items)
	        {
	            this.items.clear();
	            this.items.addAll(items);
	        }

	        @Override
	        public int getCount()
	        {
	            return items != null ? items.size() : 0;
	        }

	        @Override
	        public Object getItem(int position)
	        {
	            return items != null ? items.get(position) : null;
	        }

	        @Override
	        public long getItemId(int position)
	        {
	            // A user row returns its uid as the id; group rows return 0.
	            return getItemViewType(position) == 0 ? ((User) items.get(position)).getUid() : 0;
	        }

	        @Override
	        public boolean isEnabled(int position)
	        {
	            // Group rows are disabled, so the list does not deliver clicks for them.
	            return getItemViewType(position) == 0;
	        }

	        @Override
	        public int getItemViewType(int position)
	        {
	            return items.get(position) == null || !(items.get(position) instanceof User) ? 1 : 0;
	        }

	        @Override
	        public int getViewTypeCount()
	        {
	            return 2;
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent)
	        {
	            ViewHolder viewHolder = null;
	            int itemViewType = getItemViewType(position);

	            if (convertView == null)
	            {
	                viewHolder = new ViewHolder();

	                if (itemViewType == 1)
	                {
	                    convertView = getLayoutInflater().inflate(
	                            R.layout.meet_activity_friends_group, null);
	                    viewHolder.letterText = (TextView) convertView.findViewById(R.id.wowo_letter);
	                }
	                else
	                {
	                    convertView = getLayoutInflater().inflate(
	                            R.layout.meet_layout_burn_towemeetfriends_item, null);
	                    viewHolder.nicknameText = (TextView) convertView
	                            .findViewById(R.id.wowo_wemeet_nickname);
	                    viewHolder.avatarImage = (ImageView) convertView
	                            .findViewById(R.id.set_friend_headimg);
	                    viewHolder.backgroundImage = (ImageView) convertView
	                            .findViewById(R.id.set_friend_background);
	                    viewHolder.lineView = convertView.findViewById(R.id.my_line);
	                }

	                convertView.setTag(viewHolder);
	            }
	            else
	            {
	                viewHolder = (ViewHolder) convertView.getTag();
	            }

	            // A user row's divider is hidden when the next row is a header and shown
	            // otherwise, and the last row always shows it. Example: in [A-hdr, A1, A2, B-hdr,
	            // B1], A1 shows the line, A2 hides it and B1 shows it.
	            if (position > 0 && position < items.size() - 1)
	            {
	                if (itemViewType != getItemViewType(position + 1))
	                {
	                    if (viewHolder.lineView != null)
	                    {
	                        viewHolder.lineView.setVisibility(View.GONE);
	                    }
	                }
	                else if (viewHolder.lineView != null)
	                {
	                    viewHolder.lineView.setVisibility(View.VISIBLE);
	                }

	            }

	            if (position == items.size() - 1 && viewHolder.lineView != null)
	            {
	                viewHolder.lineView.setVisibility(View.VISIBLE);
	            }

	            if (itemViewType == 1)
	            {
	                @SuppressWarnings("unchecked")
	                Map<String, Object> item = (Map<String, Object>) items.get(position);
	                viewHolder.letterText.setText((CharSequence) item.get("group"));
	            }
	            else
	            {
	                User user = (User) items.get(position);
	                String avatarUrl = user.getAvatarUrl(app);
					ImageDisplayHelper.displaySampledUserHead(BurnToWeMeetFrendsActivity.this,
							avatarUrl, viewHolder.avatarImage);
			        if (sendUsers.contains(user.getUid()))
		            {
			        	viewHolder.backgroundImage.setBackgroundResource(R.drawable.phone_contacts_pitchup);
		            }
		            else
		            {
		            	viewHolder.backgroundImage
							.setBackgroundResource(R.drawable.meet_group_select_normal);
		            }
	                
	                viewHolder.nicknameText.setText(User.getDisplayName(user));
	                // Tags the row with its User so the item click listener can toggle the uid.
	                convertView.setTag(R.id.phone_contact_id, user);
	            }

	            return convertView;
	        }

	    }
   
}
