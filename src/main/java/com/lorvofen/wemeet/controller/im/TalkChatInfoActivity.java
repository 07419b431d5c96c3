/*
 * Shows and edits one group chat's settings: its name, members, latest photos, linked event,
 * new-message and pin switches, and clear, quit or dismiss actions. onCreate reads the group id,
 * loads stored settings, finds views, wires listeners and starts a loader whose member cursor
 * fills the grid. onStart loads recent photo messages and the event; onResume then reloads the
 * group and the current user's membership, redraws through refreshView and requests fresh group
 * info. Controls follow the member's role: a creator can rename and dismiss, other members get an
 * exit button. Back opens the chat screen and finishes this one.
 */
package com.lorvofen.wemeet.controller.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractFragmentActivity;
import com.lorvofen.wemeet.controller.im.chat.TalkChatActivity;
import com.lorvofen.wemeet.core.db.AdminCursorMapper;
import com.lorvofen.wemeet.core.entity.chat.AbstractMessage;
import com.lorvofen.wemeet.core.entity.event.Event;
import com.lorvofen.wemeet.core.entity.meet.Group;
import com.lorvofen.wemeet.core.entity.meet.Member;
import com.lorvofen.wemeet.core.entity.meet.Member.Role;
import com.lorvofen.wemeet.core.entity.net.Request;
import com.lorvofen.wemeet.proto.MediaMessage;
import com.lorvofen.wemeet.widget.CustomGridView;
import com.lorvofen.wemeet.widget.SlipButton;
import com.lorvofen.wemeet.widget.SlipListener;
import com.lorvofen.wemeet.widget.SquareImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TalkChatInfoActivity extends AbstractFragmentActivity implements LoaderManager.LoaderCallbacks, SlipListener{

	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	public static TalkChatInfoActivity instance = null;
	private int screenWidth = 0;
	private TextView groupNumView;
	private TextView nameView;
	private ImageView nameArrow;
	private RelativeLayout eventContent;
	private CustomGridView memberGrid;
	private LinearLayout albumLayout;
	private TextView eventInfoView;
	private RelativeLayout clearChatContent;
	private RelativeLayout photoContent;
	private RelativeLayout nameContent;
	private TextView exitButton;
	private TextView dismissButton;
	private SlipButton newMessageSwitch, topSwitch;
	/**
	 * Stored per-group settings, loaded once in onCreate and read by bindListeners for the initial
	 * switch states.
	 */
	private Map settings;
	private GroupInfoTask infoTask;
	int groupId;
	Group group;
	Event event;
	Dialog dialog8;
	Member member;
	/**
	 * Member cursor currently shown; closed here when a different cursor replaces it or when the
	 * loader resets.
	 */
	private Cursor cursor;
	private List messages;
	MemberGridAdapter memberAdapter;
	boolean loaded=false;
	private View dialogView;
	
	private void requestGroupInfo() {
		
		// Cancels the earlier task first, so a new request supersedes one still running.
		if (infoTask != null) {
			infoTask.cancel(true);
		}
		
		infoTask = new GroupInfoTask(this, this);
		infoTask.execute(new Request().addParam("group_id", groupId));	
	}
	
	final void refreshView() {
		
		// Skipped entirely when the group was not found, leaving the name views as they were.
		if (group != null) {
			if (group.getName() != null) {
				nameView.setText(group.getName());
				if(member != null) {
					if (member.getRole() ==  Role.MEMBER_ROLE_CREATOR) {
						nameArrow.setVisibility(View.VISIBLE);
					} else {
						nameArrow.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				groupNumView.setVisibility(View.GONE);
				nameView.setText(getString(R.string.meet_talk_no_set_name));
				setTitleText(getString(R.string.meet_talk_set));
			}
		}
	
		if (member != null) {
			if (member.getRole() ==  Role.MEMBER_ROLE_CREATOR) {
				nameContent.setClickable(true);
				nameContent.setOnClickListener(new NameEditClickListener(this));
			} else {
				nameContent.setClickable(false);
			}
		}
	
		// Thumbnails are added only while the strip is empty, so repeated onResume calls do not
		// append duplicates; once drawn they are not refreshed.
		if (albumLayout.getChildCount() <= 0) {
			
			if(messages != null && messages.size() > 0) {
				
				for(Iterator iterator = messages.iterator(); iterator.hasNext();) {
					AbstractMessage message = (AbstractMessage) iterator.next();
					// Each message's payload is decoded into a MediaMessage, whose local URI is
					// handed to ImageLoader for display.
					MediaMessage mess = MediaMessage.getMessage(message.getMessage());
					SquareImageView photo = createAlbumPhoto();
					albumLayout.addView(photo);
					ImageLoader.getInstance().displayImage(mess.getLocalUriString(),photo);
				}
			
				 } else {
					 // With no photo messages a single placeholder tile is shown.
					 SquareImageView photo = createAlbumPhoto();
					 photo.setBackgroundResource(R.drawable.meet_group_photo_album);
					 albumLayout.addView(photo);
			}
		}
	
		// Creators see the dismiss button; every other role sees the exit button. With no member
		// record both keep their layout state.
		if (member != null) {
			if (member.getRole() ==  Role.MEMBER_ROLE_CREATOR) {
				dismissButton.setVisibility(View.VISIBLE);
				exitButton.setVisibility(View.GONE);
			} else {
				dismissButton.setVisibility(View.GONE);
				exitButton.setVisibility(View.VISIBLE);

			}
		}
	
		if (event != null) {
			eventInfoView.setText(event.getTitle());
		} else {
			eventInfoView.setText(R.string.meet_no_event);
		}	
	}
	
	private void bindListeners() {
		// The ids 1 and 2 passed here come back in onSwitchChanged to tell the two switches apart.
		newMessageSwitch.setListener(1, this);
		// Example: no stored value gives checked; stored "0" gives Integer.valueOf("0") != 0,
		// false, so unchecked; "1" gives checked. The pin switch works the same way but defaults
		// to off.
		newMessageSwitch.setChecked(settings == null || settings.get("group_set_new_msg") == null ? true: Integer.valueOf((String)settings.get("group_set_new_msg")) != 0);	
		topSwitch.setListener(2, this);
		topSwitch.setChecked(settings == null || settings.get("group_set_top") == null ? false : Integer.valueOf((String)settings.get("group_set_top")) != 0);	
		memberGrid.setOnItemClickListener(new MemberItemClickListener(this));
		memberGrid.setOnItemLongClickListener(new MemberItemLongClickListener(this));
		clearChatContent.setOnClickListener(new ClearChatClickListener(this));
		eventContent.setOnClickListener(new EventClickListener(this));
		exitButton.setOnClickListener(new ExitClickListener(this));
		dismissButton.setOnClickListener(new DismissClickListener(this));
		photoContent.setOnClickListener(new PhotoAlbumClickListener(this));
		titleView.setOnClickListener(new TitleClickListener(this));
	}

	final void openChat() {
		Intent chatIntent = new IntentBuilder(this, TalkChatActivity.class).putGroupId(groupId).build();
		// The group id is also set as the intent's data URI, besides the extra.
		chatIntent.setData(Uri.parse(String.valueOf(groupId) ) );
		startActivity(chatIntent);
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
		// Finishes after launching the chat, so this screen is not left on the back stack.
		finish();
	}
	
	private void initMemberGrid() {
		memberAdapter = new MemberGridAdapter(this, this);
		memberGrid.setAdapter(memberAdapter);
		Bundle bundle = new Bundle();
		bundle.putInt("gid", groupId);
		// Loader id 1 and the "gid" bundle entry are exactly what onCreateLoader expects.
		getSupportLoaderManager().initLoader(1, bundle, TalkChatInfoActivity.this);
	}
	
	private void updateMembers() {
		List userList = new ArrayList();
		
		if (cursor != null) {
		
			userList.clear();
			
			// An empty cursor leaves userList empty; the adapter still receives it, which clears
			// the grid.
			if (cursor.moveToFirst()) {
				do {
					Member member = AdminCursorMapper.toMember(cursor);
					userList.add(member);
				
				} while (cursor.moveToNext());
				
			}
	
			if (memberAdapter != null) {
				memberAdapter.setMembers(userList);
				memberAdapter.notifyDataSetChanged();
			}
			
		}
	}
	
	/**
	 * Must run after showActionDialog has inflated the quit layout into dialogView, since the
	 * buttons are looked up there.
	 */
	private void showQuitDialog() {
		TextView quit = (TextView) dialogView.findViewById(R.id.wowo_dialog_quit_group);
		TextView cancel = (TextView) dialogView.findViewById(R.id.wowo_dialog_cancel);

		quit.setOnClickListener(new QuitConfirmListener(this));
		cancel.setOnClickListener(new QuitCancelListener(this));
		
	}
	
	private void showClearDialog() {
		TextView clear = (TextView) dialogView.findViewById(R.id.wowo_dialog_clear_chat);
		TextView cancel = (TextView) dialogView.findViewById(R.id.wowo_dialog_cancel);
		
		clear.setOnClickListener(new ClearConfirmListener(this));
		cancel.setOnClickListener(new ClearCancelListener(this));
	}
	
	private void showDismissDialog() {
		
		TextView dismiss = (TextView) dialogView.findViewById(R.id.wowo_dialog_dismiss_group);
		TextView cancel = (TextView) dialogView.findViewById(R.id.wowo_dialog_cancel);
		
		dismiss.setOnClickListener(new DismissConfirmListener(this));
		cancel.setOnClickListener(new DismissCancelListener(this));
	}
	
	private SquareImageView createAlbumPhoto() {
		 SquareImageView photo = new SquareImageView(this);
		 // Each tile is a fifth of the screen width wide, and -2 is WRAP_CONTENT for the height;
		 // e.g. a 1080 px screen gives 216 px tiles plus the right margin.
		 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.screenWidth/5, -2);
		 params.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.meet_margin_eight), 0);
		 photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		 photo.setLayoutParams(params);
		 return photo;
	 }
	
	public void findViews() {
		nameView = (TextView) findViewById(R.id.meet_talk_name);
		nameContent = (RelativeLayout) findViewById(R.id.meet_talk_name_content);
		nameArrow = (ImageView) findViewById(R.id.meet_arrow_talk_name);
		eventContent = (RelativeLayout) findViewById(R.id.meet_talk_event_content);
		memberGrid = (CustomGridView) findViewById(R.id.meet_talk_mumber_gridview);
		albumLayout = (LinearLayout) findViewById(R.id.meet_talk_photo_album);
		photoContent = (RelativeLayout) findViewById(R.id.meet_talk_photo_content);
		eventInfoView = (TextView) findViewById(R.id.meet_talk_event_info);
		clearChatContent = (RelativeLayout) findViewById(R.id.clear_chat_message);
		exitButton = (TextView) findViewById(R.id.talk_exit);
		dismissButton = (TextView) findViewById(R.id.talk_dismiss);
		newMessageSwitch = (SlipButton) findViewById(R.id.set_chat_new_message);
		topSwitch = (SlipButton) findViewById(R.id.set_chat_to_top); 
		groupNumView = (TextView) findViewById(R.id.wemeet_group_num);
	}

	@Override
	public void onSwitchChanged(int id, boolean switchState) {
		  if (switchState) {
			  switch (id) {
			  case 1:
				  application.getDaoManager().getSettingDao().saveSetting(application.getUser().getUid(), groupId, "group_set_new_msg", "1",1);
				  break;
			  case 2:
				  application.getDaoManager().getSettingDao().saveSetting(application.getUser().getUid(), groupId, "group_set_top", "1",1);
				  break;
			  }
		  } else {
			  switch (id) {
			  case 1:
				  application.getDaoManager().getSettingDao().saveSetting(application.getUser().getUid(), groupId, "group_set_new_msg", "0",1);
				  break;
			  case 2:
				  application.getDaoManager().getSettingDao().saveSetting(application.getUser().getUid(), groupId, "group_set_top", "0",1);
				  break;
			  }
		  }
	}
	
	public void onCursorLoaded(Loader<Cursor> cursorLoader, Cursor cursor) {
		if (cursor != null) {
			// The old cursor is closed only after the new one is stored, so the field never points
			// at a closed cursor.
			Cursor tempCursor = this.cursor;
			
			// When the same cursor is delivered again it is neither replaced nor closed.
			if (tempCursor != cursor) {
				this.cursor = cursor;
			}
			
			if (tempCursor != null && tempCursor != cursor) {
				tempCursor.close();
			}
			
			// The grid is refreshed only for a non-null cursor.
			updateMembers();
		}
	}
	
	// 1: dismiss the talk, 2: clear the chat, 3: quit the talk
	public void showActionDialog(int type) {

		// The dialog is shown first, and its window content is then replaced with the inflated
		// layout; for a type other than 1 to 3, dialogView keeps its previous value.
		dialog8 = new AlertDialog.Builder(this).create();
		dialog8.show();
		if (type == 1) {
			dialogView = View.inflate(getApplicationContext(), R.layout.layout_dismiss_talk_dialog, null);
			showDismissDialog();
		}else if (type == 2) {
			dialogView = View.inflate(getApplicationContext(), R.layout.layout_clear_talk_chat_dialog, null);
			showClearDialog();		
		}else if (type == 3) {
			dialogView = View.inflate(getApplicationContext(),R.layout.layout_quit_talk_dialog, null);
			showQuitDialog();
		}
		dialog8.getWindow().setContentView(dialogView);
		if (this != null) {
			Display display = getWindowManager().getDefaultDisplay();
			WindowManager.LayoutParams lp = dialog8.getWindow().getAttributes();
			// Widens the dialog window to the full display width.
			lp.width = (int) display.getWidth();
			dialog8.getWindow().setAttributes(lp);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_talk_chat_info);
		super.onCreate(savedInstanceState);
		instance = this;
		// Must be set before any album tile is created, since tile width derives from it.
		screenWidth = application.getScreenWidth();	
		setTitleText(getString(R.string.meet_talk_set));
		
		// Defaults to 0 when the extra is absent.
		groupId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.groupchat", 0);
		settings = application.getDaoManager().getSettingDao().getSettings(application.getUser().getUid(), groupId, 1);
		// Views must be found before bindListeners, which attaches listeners to them.
		findViews();
		bindListeners();
		initMemberGrid();
	}
	
	public Loader onCreateLoader(int arg0, Bundle arg1) {
		
		Loader loader = null;
		
		if (arg0 == 1) {
			// Only loader id 1 is built, reading the group id from the bundle; any other id
			// returns null.
			loader = new GroupMemberLoader(arg0,arg1.getInt("gid"), this);
		}
		
		return loader;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {		 
		 boolean state;
			 
			 // Back is consumed and routed through openChat instead of the default handling.
			 if (keyCode == KeyEvent.KEYCODE_BACK){
				 openChat();
			 
				 state = true;
				 
			 } else {
				 state = super.onKeyDown(keyCode, event);
			 } 
		 
		 return state;
	}
	
	public void onLoadFinished(Loader arg0, Object arg1) {
		onCursorLoaded((Loader<Cursor>) arg0, (Cursor) arg1);
	}

	public void onLoaderReset(Loader arg0) {
		// Closes the held cursor on loader reset unless it is already closed.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	protected void onPause() {
		super.onPause();
		if(infoTask != null) infoTask.cancel(true);
	}

	protected void onResume() {
		super.onResume();
		
		// The group is reloaded only for a positive id, but the member lookup below runs
		// regardless.
		if(groupId>0) {
			group = application.getDaoManager().getGroupDao().getGroup(groupId);
		}
		
		member = application.getDaoManager().getGroupDao().getMember(application.getUser().getUid(), groupId);
		// Redraws with the freshly read group and member before the network request starts.
		refreshView();
		requestGroupInfo();
	}
	
	protected void onStart() {
		super.onStart();
		// Loaded in onStart, which runs before onResume calls refreshView, so the photos and the
		// event are ready for it; 3 is passed as the count of latest photos.
		messages = application.getDaoManager().getMessageDao().getLatestPhotoMessages(application.getUser().getUid(), groupId, 3);
		event = application.getDaoManager().getGroupDao().getEvent(groupId);
	}
}
