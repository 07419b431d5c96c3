/*
 * Lets the user pick a talk from a loaded list and forward a message to it after a confirmation
 * dialog. onCreate takes the message id and source type from the "photoMessage" bundle extra,
 * wires row clicks, and starts a cursor loader whose results fill a TalkSelectAdapter. A row tap
 * shows a dialog naming the chosen entry; send runs a ForwardTalkTask with the entry id and
 * message id. The message service is bound in onResume and unbound in onPause, which also cancels
 * any forward still running.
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

public class MessageForwardToTalk extends AbstractMyFragmentActivity implements LoaderCallbacks<Cursor>{

	private ListView listView;
	String fromType;
	int msgId;
	ArrayList items = new ArrayList();
	/**
	 * Always refers to the latest confirmation dialog, which the cancel and send listeners
	 * dismiss.
	 */
	AlertDialog dialog7;
	private View dialogView;
	ForwardHelper helper;
	/**
	 * Retained so onPause can cancel a forward still running.
	 */
	ForwardTalkTask loadTask;
	private Intent serviceIntent;
	private ServiceConnection serviceConnection;
	private TalkSelectAdapter adapter;
		
	private void showConfirmDialog(Group item) {
	
		dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_message_forward_confirm, null);
		dialog7 = new AlertDialog.Builder(this).setView(dialogView).create();
		dialog7.show();
		// Outside touches are ignored, leaving the two buttons to close the dialog.
		dialog7.setCanceledOnTouchOutside(false);
		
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
    	// Both values come from a nested bundle under "photoMessage"; fromType is read here but
    	// every send below uses the same single request.
    	extras = getIntent().getBundleExtra("photoMessage");
    	msgId = extras.getInt("msgId");
    	fromType = extras.getString("fromType");
		
		setItemClickListener();
		// Creates the adapter before initLoader, since loader results go directly into it.
		initAdapterAndLoader();
        initService();
	}

	private void initService() {
        serviceIntent = new Intent(this, WeMeetMsgService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.messageservice");
        // Empty callbacks; the BIND_AUTO_CREATE binding in onResume creates and holds the service
        // while the screen is visible.
        serviceConnection = new Activity4();
	}

	private void unbindMessageService() {
        // Unbinding a connection that is not bound throws IllegalArgumentException; it is ignored
        // so pausing never fails here.
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {

        }
    }

    private void bindMessageService() {
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
	private void initAdapterAndLoader() {
		adapter = new TalkSelectAdapter(this, this, null);
		listView.setAdapter(adapter);
		// Same id onCursorLoaded checks; a mismatch would leave the list empty.
		getSupportLoaderManager().initLoader(9437193, null, this);	
	}
	

	public void onCursorLoaded(Loader<Cursor> cursorLoader, Cursor cursor) {
		if(cursorLoader.getId() == 9437193) {
            // A null cursor keeps the previous rows instead of emptying the list.
            if(cursor != null) adapter.changeCursor(cursor);
        }
	}
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Third argument 2, where MessageForwardToOrg passes 1 to the same loader class.
		return new ChatMemberLoader(this, arg0, 2);
	}

	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
		onCursorLoaded(arg0, arg1);
		
	}

	public void onLoaderReset(Loader<Cursor> arg0) {
		// Detaches the cursor from the adapter when the loader resets.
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
				dialog7.dismiss();
		}
    }
    
    class Activity2 implements View.OnClickListener {

    	Group item;
    	
		public Activity2(Group item) {
			super();
			this.item = item;
		}

		public void onClick(View v) {
			dialog7.dismiss();
			
    		// Skips forwarding when there is no current user; the dialog closes regardless.
    		if (application.getUser() != null) {
    			 loadTask = new ForwardTalkTask(MessageForwardToTalk.this);
    			 // Example: entry id t and msgId 42 produce one Request {gid: t, mid: "42"}.
    			 loadTask.execute(new Request().addParam("gid", item.getId())
																		.addParam("mid", new Integer(msgId).toString()));
    		}
    			
		}
    }    
    
    
    
    class Activity3 implements OnItemClickListener {

		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
			
			// arg2 is the tapped position, used to read the corresponding Group from the adapter.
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
