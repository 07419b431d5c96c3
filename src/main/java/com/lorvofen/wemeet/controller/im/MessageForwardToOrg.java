/*
 * Lets the user pick a group from a loaded list and forward a message to it after confirming in a
 * dialog. onCreate reads the message id and source type from a nested bundle extra, hooks up row
 * clicks, starts a cursor loader that feeds the list adapter, and prepares a message-service
 * binding. Tapping a row opens a confirmation dialog that names the group, and pressing send
 * starts a ForwardOrgTask carrying the group and message ids. The service is bound while the
 * screen is resumed and unbound on pause, where any running forward task is also cancelled.
 */
package com.lorvofen.wemeet.controller.im;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.ForwardHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.controller.meet.ChatMemberLoader;
import com.lorvofen.wemeet.core.entity.meet.Group;
import com.lorvofen.wemeet.core.entity.net.Request;
import com.lorvofen.wemeet.core.service.WeMeetMsgService;

import java.util.ArrayList;

public class MessageForwardToOrg extends AbstractMyFragmentActivity implements LoaderCallbacks<Cursor>{

	private ListView listView;
	String fromType;
	int msgId;
	ArrayList items = new ArrayList();
	/**
	 * Holds the most recently shown confirmation dialog; the cancel and send listeners dismiss
	 * whatever this field points to at click time.
	 */
	AlertDialog dialog6;
	private View dialogView;
	ForwardHelper helper;
	/**
	 * Kept so onPause can cancel a forward that is still in progress.
	 */
	ForwardOrgTask loadTask;
	private Intent serviceIntent;
	private ServiceConnection serviceConnection;
	private GroupSelectAdapter adapter;
		
	private void showConfirmDialog(Group item) {
	
		dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_message_forward_confirm, null);
		dialog6 = new AlertDialog.Builder(this).setView(dialogView).create();
		dialog6.show();
		// Touches outside the dialog do not dismiss it, so it closes through the cancel or send
		// buttons.
		dialog6.setCanceledOnTouchOutside(false);
		
		TextView forward_username = (TextView) dialogView.findViewById(R.id.wemeet_forward_username);
		TextView cancel = (TextView) dialogView.findViewById(R.id.wemeet_msg_cancel);
		TextView send = (TextView) dialogView.findViewById(R.id.wemeet_msg_send);
		
		forward_username.setText(item.getName());
		
		cancel.setOnClickListener(new Activity1());
		send.setOnClickListener(new Activity2(item));
		
	}
	
	private void setItemClickListener() {
		listView.setOnItemClickListener(new Activity3());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_msg_to_family);
		super.onCreate(savedInstanceState);
		setTitleText(this.getString(R.string.meet_event_organize_select));
		listView = (ListView) findViewById(R.id.meet_publis_togroup_list);
		Bundle extras = new Bundle();
    	// The message id and source type arrive inside a bundle stored under "photoMessage", not
    	// as top-level intent extras.
    	extras = getIntent().getBundleExtra("photoMessage");
    	msgId = extras.getInt("msgId");
    	fromType = extras.getString("fromType");
		
		setItemClickListener();
		// The adapter must exist before initLoader runs, because loader results are handed
		// straight to it.
		initAdapterAndLoader();
        // Only builds the intent and connection here; the actual binding happens in onResume.
        initService();
	}

	private void initService() {
        serviceIntent = new Intent(this, WeMeetMsgService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.messageservice");
        // The connection's callbacks do nothing; binding with BIND_AUTO_CREATE creates the service
        // and keeps it running while this screen is resumed.
        serviceConnection = new Activity4();
	}

	private void unbindMessageService() {
        // unbindService throws IllegalArgumentException when the connection is not currently
        // bound, so the exception is swallowed to keep onPause from crashing.
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {

        }
    }

    private void bindMessageService() {
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
	private void initAdapterAndLoader() {
		adapter = new GroupSelectAdapter(this, this, null);
		listView.setAdapter(adapter);
		// This loader id must match the id checked in onCursorLoaded, or the loaded cursor is
		// ignored.
		getSupportLoaderManager().initLoader(9437193, null, this);	
	}
	

	public void onCursorLoaded(Loader<Cursor> cursorLoader, Cursor cursor) {
		if(cursorLoader.getId() == 9437193) {
            // A null cursor leaves the current list in place instead of clearing it.
            if(cursor != null) adapter.changeCursor(cursor);
        }
	}
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// The requested loader id is passed through; the third argument is 1 here, while
		// MessageForwardToTalk passes 2 to the same loader class.
		return new ChatMemberLoader(this, arg0, 1);
	}

	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
		onCursorLoaded(arg0, arg1);
		
	}

	public void onLoaderReset(Loader<Cursor> arg0) {
		// On reset the adapter drops its cursor so the list no longer reads from the old one.
		if(adapter != null) adapter.changeCursor(null);
	}
	
    public void onPause() {
        super.onPause();
        unbindMessageService();
        if (loadTask != null) {
			loadTask.cancel(true);
		}
    }

    public void onResume() {
        super.onResume();
        bindMessageService();
    }

    class Activity1 implements View.OnClickListener {

		public void onClick(View v) {
				dialog6.dismiss();
		}
    }
    
    class Activity2 implements View.OnClickListener {

    	Group item;
    	
		public Activity2(Group item) {
			super();
			this.item = item;
		}

		public void onClick(View v) {
			
			dialog6.dismiss();
			
    		// Nothing is forwarded when the application has no current user, though the dialog is
    		// already dismissed either way.
    		if (application.getUser() != null) {
    			   loadTask = new ForwardOrgTask(MessageForwardToOrg.this);
   				// Example: fromType "publicmessage", msgId 42 and group id g send two Requests,
   				// {gid: g, mid: "42"} and {fromType: "publicmessage", type: "1"}; any other or
   				// null fromType sends only the first.
   				if(fromType != null  && fromType.equals("publicmessage")) {
   						loadTask.execute(new Request().addParam("gid", item.getId())
										 			  .addParam("mid", new Integer(msgId).toString()),
										 			   new Request().addParam("fromType", "publicmessage")
										 			   				.addParam("type", "1"));
   					}else {
		   					loadTask.execute(new Request().addParam("gid", item.getId())
					 									  .addParam("mid", new Integer(msgId).toString()));
   			}
    		}
		}
    }    
    
    
    
    class Activity3 implements OnItemClickListener {

		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
			
			// arg2 is the tapped row's position, used to fetch the matching group from the
			// adapter.
			Group item = (Group)adapter.getItem(arg2);
			showConfirmDialog(item);
		}
    }
    
    
	
    class Activity4 implements ServiceConnection {

		public void onServiceConnected(ComponentName name, IBinder service) {
			
		}

		public void onServiceDisconnected(ComponentName name) {
			
		}

    }
}
