package com.lorvofen.wemeet.controller;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.im.ContactsFragment;
import com.lorvofen.wemeet.controller.im.MessageFragment;
import com.lorvofen.wemeet.controller.meet.MeetFragment;
import com.lorvofen.wemeet.controller.account.AccountInfoFragment;
import com.lorvofen.wemeet.core.data.NotifyCursorParser;
import com.lorvofen.wemeet.core.entity.Notify;
import com.lorvofen.wemeet.core.service.WeMeetMsgService;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.MemoryUtils;

import java.util.ArrayList;

/**
 * Tab host with four tabs (message, contacts, meet, mine) paged by a ViewPager, with unread badges
 * fed by two loaders.
 */
public class MainActivity extends AbstractMyFragmentActivity
  implements LoaderManager.LoaderCallbacks
{
  private ArrayList tabViews = new ArrayList();

  private TabHost tabHost;

  private TabWidget tabWidget;

  private int defaultPage = 0;
  private ViewPager viewPager;

  private FragmentTabAdapter tabAdapter;

  private View addFriendsView;

  /**
   * Read before initDefaultPage runs, so this is 0 until onCreate or onNewIntent sets it.
   */
  int currentPage = this.defaultPage;
  private ImageView friendButton;
  private LayoutInflater inflater;
  AlertDialog addFriendsDialog;
  private static Cursor notifyCursor;
  private static Cursor msgCountCursor;

  private View createTabView(String title, int drawableId)
  {
    View view = this.inflater.inflate(R.layout.layout_tabwidget_item, null);

    TextView titleText = (TextView)view.findViewById(R.id.wowo_title);

    ImageView iconImg = (ImageView)view.findViewById(R.id.wowo_img);

    titleText.setText(title);
    iconImg.setBackgroundResource(drawableId);
    this.tabViews.add(view);
    return view;
  }
  final void requestMsgReload(int entityType)
  {
    Intent localIntent = new Intent(this, WeMeetMsgService.class);
    localIntent.setAction("com.lorvofen.wemeet.service.msg.reload.event");
    localIntent.putExtra("my_uid", this.application.getUser().getUid());
    localIntent.putExtra("type", entityType);
    startService(localIntent);
  }
  
  /**
   * The first run ever opens the meet tab (index 2) and records that it was shown; later runs open
   * tab 0.
   */
  private void initDefaultPage() {
	    SharedPreferences shared = getSharedPreferences("app_experience", MODE_PRIVATE);
	    boolean old = shared.getBoolean("isNavWeMeet", false);
	    if(!old){
	    	defaultPage = 2;
	    	SharedPreferences.Editor edit = shared.edit();
			edit.putBoolean("isNavWeMeet", true);
			edit.commit();
	    }else{
	    	defaultPage=0;
	    }
	    
	  }
  
  private void highlightCurrentTab() {
	Logger.debug("--> stand page:" + currentPage + "--> default:"+defaultPage );
    // currentPage indexes tabWidget children, so it must stay within 0..3.
    TextView title = (TextView)this.tabWidget.getChildAt(this.currentPage).findViewById(R.id.wowo_title);
    title.setTextColor(Color.parseColor("#f18e1d"));

    if (this.currentPage == 0) {
      ImageView selImg = (ImageView)this.tabWidget
        .getChildAt(this.currentPage).findViewById(R.id.wowo_img);
      selImg.setBackgroundResource(R.drawable.message_two);
    }
    // The application stores the page counted from 1, so tab 0 becomes 1.
    this.application.setCurrentPage(this.currentPage + 1);

    this.tabHost.setCurrentTab(this.currentPage);
  }

  public void onLoaderResult(Loader loader, Cursor cursor)
  {

    if (cursor != null) {
      int i = loader.getId();
      // 8192 is the notify-count loader and 8193 the message-count loader, matching the ids in
      // onCreate.
      if (i == 8192)
      {
        // The new cursor is kept and the previous one closed, so only one cursor per loader stays
        // open.
        Cursor oldCursor = notifyCursor;
        if (oldCursor != cursor) {
          notifyCursor = cursor;
        }
        if ((oldCursor != null) && (!oldCursor.isClosed())) {
          oldCursor.close();
        }
        updateNotifyBadges();
      }
      else if (i == 8193)
      {
        Cursor oldCursor = msgCountCursor;
        if (oldCursor != cursor) {
          msgCountCursor = cursor;
        }
        if ((oldCursor != null) && (!oldCursor.isClosed())) {
          oldCursor.close();
        }
        updateMsgBadge();
      }
    }
  }

  public void showAddFriendsDialog()
  {
    this.addFriendsView = LayoutInflater.from(this).inflate(R.layout.layout_addfriends_dialog, null);

    this.addFriendsDialog = new AlertDialog.Builder(this).setView(this.addFriendsView).create();

    this.addFriendsDialog.show();
    this.addFriendsDialog.setCanceledOnTouchOutside(true);
    
    RelativeLayout add_friends_id_layout = 
    		(RelativeLayout)this.addFriendsDialog.findViewById(R.id.meet_add_friends);
    RelativeLayout sweep_qrcode_id_layout = 
    		(RelativeLayout)this.addFriendsDialog.findViewById(R.id.meet_sweep_qrcode);
    RelativeLayout create_event_id_layout = 
    		(RelativeLayout)this.addFriendsDialog.findViewById(R.id.meet_event_create);
    RelativeLayout create_multitalk_id_layout = 
    		(RelativeLayout)this.addFriendsDialog.findViewById(R.id.meet_talk_create);
    add_friends_id_layout.setOnClickListener(new AddFriendClickListener(this));
    sweep_qrcode_id_layout.setOnClickListener(new ScanQrClickListener(this));
    create_event_id_layout.setOnClickListener(new CreateEventClickListener(this));
    create_multitalk_id_layout.setOnClickListener(new CreateTalkClickListener(this));
    
  }

  /**
   * Type 2 sets the badge on tab 1, type 3 on tab 2, type 4 on tab 3; other types are skipped.
   */
  public void updateNotifyBadges()
  {
    if (notifyCursor != null) {
      if ((notifyCursor.moveToFirst()) && (!notifyCursor.isClosed())) {
        do {
          Notify notify = (Notify)NotifyCursorParser.parse(notifyCursor);
          if (notify.getType() == 2) {
            if (notify.getNum() > 0) {
              ((TextView)this.tabWidget.getChildAt(1).findViewById(R.id.wemeet_unread_message)).setVisibility(0);
              // Counts of 99 and above show as "99", e.g. 150 shows "99".
              if (notify.getNum() < 99) {
                ((TextView)this.tabWidget.getChildAt(1).findViewById(R.id.wemeet_unread_message)).setText(String.valueOf(notify.getNum()));
              }
              else {
                ((TextView)this.tabWidget.getChildAt(1).findViewById(R.id.wemeet_unread_message)).setText("99");
              }
            }
            else
            {
              ((TextView)this.tabWidget.getChildAt(1).findViewById(R.id.wemeet_unread_message)).setVisibility(4);
            } } else if (notify.getType() == 3) {
            if (notify.getNum() > 0) {
              ((TextView)this.tabWidget.getChildAt(2).findViewById(R.id.wemeet_unread_message)).setVisibility(0);
              if (notify.getNum() < 99) {
                ((TextView)this.tabWidget.getChildAt(2).findViewById(R.id.wemeet_unread_message)).setText(String.valueOf(notify.getNum()));
              } else {
                ((TextView)this.tabWidget.getChildAt(2).findViewById(R.id.wemeet_unread_message)).setText("99");
              }
            }
            else
            {
              ((TextView)this.tabWidget.getChildAt(2).findViewById(R.id.wemeet_unread_message)).setVisibility(4);
            } } else if (notify.getType() != 4) {
            // Any other type skips to the next row; types 2 and 3 reach the tab 3 code only
            // through this else chain.
            continue;
          }
          if (notify.getNum() > 0) {
            ((TextView)this.tabWidget.getChildAt(3).findViewById(R.id.wemeet_unread_message)).setVisibility(0);
            if (notify.getNum() < 99) {
              ((TextView)this.tabWidget.getChildAt(3).findViewById(R.id.wemeet_unread_message)).setText(String.valueOf(notify.getNum()));
            } else {
              ((TextView)this.tabWidget.getChildAt(3).findViewById(R.id.wemeet_unread_message)).setText("99");
            }
          }
          else
          {
            ((TextView)this.tabWidget.getChildAt(3).findViewById(R.id.wemeet_unread_message)).setVisibility(4);
          }
        }
        while (notifyCursor.moveToNext());
      }
    }
  }

  /**
   * Only the first row is read; its count drives the badge on tab 0 with the same 99 cap.
   */
  public void updateMsgBadge() {
    
    Logger.debug("---> receive msg num");
    if ((msgCountCursor != null) && (!msgCountCursor.isClosed()) && 
      (msgCountCursor.moveToFirst())) {
      Notify notify = (Notify)NotifyCursorParser.parse(msgCountCursor);
      if (notify.getNum() > 0) {
        ((TextView)this.tabWidget.getChildAt(0).findViewById(R.id.wemeet_unread_message)).setVisibility(0);
        if (notify.getNum() < 99) {
          ((TextView)this.tabWidget.getChildAt(0).findViewById(R.id.wemeet_unread_message)).setText(String.valueOf(notify.getNum()));
        }
        else {
          ((TextView)this.tabWidget.getChildAt(0).findViewById(R.id.wemeet_unread_message)).setText("99");
        }
      }
      else
      {
        ((TextView)this.tabWidget.getChildAt(0).findViewById(R.id.wemeet_unread_message)).setVisibility(4);
      }
    }
  }

  public boolean dispatchKeyEvent(KeyEvent event) {
    return super.dispatchKeyEvent(event);
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.layout_main);
    this.friendButton = ((ImageView)findViewById(R.id.wowo_friend_btn));
    this.inflater = LayoutInflater.from(this);
    this.tabHost = ((TabHost)findViewById(android.R.id.tabhost));
    this.tabWidget = ((TabWidget)findViewById(android.R.id.tabs));
    this.tabHost.setup();

    this.viewPager = ((ViewPager)findViewById(R.id.wowo_pager));
    // Keeps all four tab pages alive, so switching tabs does not rebuild the fragments.
    this.viewPager.setOffscreenPageLimit(4);

    // Loaders start before the tabs exist; a result arriving early would hit tabWidget children
    // that are not there yet.
    getSupportLoaderManager().initLoader(8192, null, this);
    getSupportLoaderManager().initLoader(8193, null, this);
    this.tabAdapter = new FragmentTabAdapter(this, this, this.tabHost, this.viewPager);

    this.tabAdapter.addTab(
      this.tabHost.newTabSpec("message").setIndicator(
      createTabView(getString(R.string.wowo_message), R.drawable.message_one)), 
      MessageFragment.class, null);

    this.tabAdapter.addTab(
      this.tabHost.newTabSpec("contacts").setIndicator(
      createTabView(getString(R.string.wowo_address_list), R.drawable.contacts_one)), 
      ContactsFragment.class, null);
    
    this.tabAdapter.addTab(
    	      this.tabHost.newTabSpec("sns_meet").setIndicator(
    	      createTabView(getString(R.string.wowo_wemeet), R.drawable.meet_one)), 
    	      MeetFragment.class, null);

    this.tabAdapter.addTab(
      this.tabHost.newTabSpec("mine").setIndicator(
      createTabView(getString(R.string.wowo_my), R.drawable.mine_one)), 
      AccountInfoFragment.class, null);
    
    // Restores the tab saved in onSaveInstanceState, though onResume then switches to currentPage.
    if (savedInstanceState != null)
      this.tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));

    this.friendButton.setOnClickListener(new FriendButtonClickListener(this));
    
    initDefaultPage();
    
    // An explicit page in the intent overrides the default page.
    this.currentPage = getIntent().getIntExtra("com.lorvofen.wemeet.extra.selectedMainPage", this.defaultPage);
    Logger.debug("-->build mode:" + Build.MODEL);
	Logger.debug("max memory:" + MemoryUtils.getMaxMemory() + "-->" + Runtime.getRuntime().maxMemory());
  }

  public Loader onCreateLoader(int id, Bundle args)
  {
    // Any id other than 8193 gets the notify-count loader.
    if (id == 8193)
    {
      return new MsgCountLoader(id, this);
    }

    return new NotifyCountLoader(id, this);
  }

  protected void onDestroy() {
    super.onDestroy();
  }

  public void onLoadFinished(Loader loader, Object data) {
    onLoaderResult(loader, (Cursor)data);
  }

  /**
   * Both static cursors are closed whichever loader resets.
   */
  public void onLoaderReset(Loader loader)
  {
    if ((msgCountCursor != null) && (!msgCountCursor.isClosed()))
      msgCountCursor.close();

    if ((notifyCursor != null) && (!notifyCursor.isClosed()))
      notifyCursor.close();
  }

  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    initDefaultPage();
    // Sets the page only; the switch happens in onResume via highlightCurrentTab.
    this.currentPage = intent.getIntExtra("com.lorvofen.wemeet.extra.selectedMainPage", this.defaultPage);
  }

  protected void onResume() {
    super.onResume();
    highlightCurrentTab();
  }

  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("tab", this.tabHost.getCurrentTabTag());
  }
}
