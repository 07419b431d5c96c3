/*
 * Lets the user send a friend request, with an editable greeting, to the user whose id arrives in
 * the launching intent. The screen binds to the core messaging service while resumed and keeps a
 * RosterAdapter once the bind completes. A tap on the add button checks the id and the service's
 * online state, then runs an AddFriendTask. That task saves the apply record locally, forwards the
 * roster entry through the service, and closes the screen when it succeeds.
 */
package com.lorvofen.wemeet.base.ui.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorvofen.wemeet.MapDialogTask;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.HashMap;
import java.util.Map;

public class FriendVerifyActivity extends AbstractMyActivity {
   private static Handler mainHandler = new Handler();
   private Intent serviceIntent;
   private ServiceConnection serviceConnection;
   private RosterAdapter coreServiceClient;
   private EditText friendInfoInput;
   private String applyMessage;
   private Button addButton;
   private AddFriendTask addTask;
   private long friendId;

   @Override
   protected void onCreate(Bundle savedInstanceState) {

      setContentView(R.layout.meet_activity_friend_veriy);
      super.onCreate(savedInstanceState);
      setDragEdge(SwipeBackLayout.DragEdge.LEFT);
      setTitleText(getString(R.string.meet_add_friend_verify));
      setTitleColor(R.drawable.text_back_selector_green);
      setBackButtonIcon(R.drawable.back_selector_green);

      // A missing extra yields 0, which isFriendIdValid later rejects, so a tap then only shows
      // the invalid-friend toast.
      friendId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
      initServiceConnection();
      friendInfoInput = (EditText) findViewById(R.id.add_friend_info);
      // The greeting is built from the logged-in user's nickname and kept in applyMessage as the
      // fallback text for the request.
      applyMessage = getString(R.string.meet_apply_friend_msg, application.getLoginUser().getNickname());
      friendInfoInput.setText(applyMessage);
      // Input filters apply to later edits, so the prefilled greeting set just above is not cut to
      // 16 characters; only what the user types is limited.
      friendInfoInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
      addButton = (Button) findViewById(R.id.wowo_search_add);
      addButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View view) {
            // The id check runs before the online check, so an invalid id always gives the
            // invalid-friend toast, whatever the connection state.
            if (!isFriendIdValid()) {
               return;
            }

            // coreServiceClient is set only in onServiceConnected, so a tap before the bind
            // completes after onResume is treated as offline.
            if (coreServiceClient != null && coreServiceClient.isOnline()) {
               // Cancelling the earlier task before starting a new one keeps addTask pointing at
               // the latest request, which onPause relies on to cancel it.
               if (addTask != null) {
                  addTask.cancel(true);
               }

               addTask = new AddFriendTask(FriendVerifyActivity.this, mainHandler);
               addTask.execute(new String[0]);
            } else {
               CachedToast.showToastText(FriendVerifyActivity.this, getString(R.string.meet_toast_stored_offline),
                       0).show();
            }
         }
      });
   }

   /**
    * Ids of 10000 or less are rejected with a toast: for example 0, the default for a missing
    * extra, fails, while 10001 passes.
    */
   private boolean isFriendIdValid() {
      boolean valid = true;
      if (friendId <= 10000) {
         CachedToast.showToastResId(FriendVerifyActivity.this, R.string.meet_invalid_friend, 0).show();
         valid = false;
      }

      return valid;
   }


   @Override
   protected void onPause() {
      super.onPause();
      // The bind from onResume is released here and any running add task is cancelled, so no work
      // continues while the screen is paused.
      unbindCoreService();

      if (addTask != null) {
         addTask.cancel(true);
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      // The bind is made on every resume, paired with the unbind in onPause; coreServiceClient
      // stays null until the first connection arrives.
      bindCoreService();
   }

   /**
    * Builds the intent and connection once in onCreate so each bind and unbind pass the same
    * ServiceConnection object, which unbindService requires.
    */
   private void initServiceConnection() {
      serviceIntent = new Intent(this, WeMeetCoreService.class);
      serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
      serviceConnection = new ServiceConnection() {

         @Override
         public void onServiceConnected(ComponentName name, IBinder service) {
            coreServiceClient = new RosterAdapter(MessageService.Stub.asInterface(service));
         }

         @Override
         public void onServiceDisconnected(ComponentName name) {
            Logger.logInfoTag("WeMeet.Account.FriendVerifyActivity", "called onServiceDisconnected()");
         }
      };
   }

   private void unbindCoreService() {
      // unbindService throws IllegalArgumentException for a connection that is not bound; it is
      // caught and logged so onPause cannot crash.
      try {
         unbindService(serviceConnection);
      } catch (IllegalArgumentException ex) {
         Logger.logErrorTag("WeMeet.Account.FriendVerifyActivity", "Service wasn't bound!");
      }
   }

   private void bindCoreService() {
      bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
   }


   /**
    * Async task that saves the request locally, sends it through the service, and reports the
    * outcome in a map with friend_uid and success keys.
    */
   private class AddFriendTask extends MapDialogTask {

      @Override
      protected Object doInBackground(Object[] params) {
         // The string arguments passed to execute are forwarded unchanged to request, which reads
         // nothing from them and takes all its data from the activity's fields.
         return request((String[]) params);
      }

      @Override
      protected void onPostExecute(Object o) {
         onComplete((Map<String, Object>) o);
      }

      public AddFriendTask(Context context, Handler handler) {
         super(context, handler);
         setShowOnStart(true);
      }

      @Override
      protected Map<String, Object> request(String... params) {
         // Only when the local save succeeds is the contact update sent to the service; the
         // outcome is returned in the map so onComplete reports success only then.
         boolean success = application.getCoreClient().getApplyDao().updateApplyStatusAndDirection(
                 application.getLoginUser().getUid(), friendId, 1, 1, 2, true);
         if (success) {
            // The text currently in the input box, which may be the user's edit of the greeting,
            // is sent as the request message.
            if (friendInfoInput.getText().toString() != null) {
               coreServiceClient.addRosterEntry(Long.valueOf(friendId), application.getLoginUser().getNickname(),
                       application.getLoginUser().getAvatar(),
                       friendInfoInput.getText().toString(),
                       "");
            } else {
               coreServiceClient.addRosterEntry(Long.valueOf(friendId), application.getLoginUser().getNickname(),
                       application.getLoginUser().getAvatar(),
                       applyMessage, "");

            }

         }
         // The map is built whether or not the save worked, so onComplete always receives data and
         // decides by the success flag.
         Map<String, Object> data = new HashMap<String, Object>();
         data.put("friend_uid", friendId);
         data.put("success", success);
         return data;
      }

      @Override
      protected void onComplete(Map data) {
         super.onComplete(data);
         // With a null map or a false flag only the base handling runs: no toast is shown and the
         // screen stays open.
         if (data == null || !Boolean.TRUE.equals(data.get("success"))) {
            return;
         }
         CachedToast.showToastText(FriendVerifyActivity.this, getString(R.string.meet_send_verify_success),
                 0).show();
         // Finishing after a successful save returns the user to the previous screen.
         FriendVerifyActivity.this.finish();

      }

   }

}
