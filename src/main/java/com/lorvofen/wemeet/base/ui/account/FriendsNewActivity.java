/*
 * Shows the list of friend applications and lets the user answer them. A cursor loader feeds
 * NewFriendsListAdapter, which draws each row by apply type, direction and status and attaches the
 * ApplyUser to the row for clicks. An incoming request is approved with ApproveFriendTask. That
 * task adds a roster entry through the bound core service, then waits on a shared lock until the
 * service's onRefresh callback signals it or 20 seconds pass. A local-contact row opens a confirm
 * dialog that runs SendVerifyTask. The service is bound with a callback registered in onResume and
 * unbound in onPause, and both hooks reset the unread count shortly after.
 */
package com.lorvofen.wemeet.base.ui.account;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.entity.account.ApplyUser;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.UserMessage;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.im.MessageServiceCallback;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class FriendsNewActivity extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks {
   private Intent serviceIntent;
   private ServiceConnection serviceConnection;
   private MessageServiceCallback.Stub responseCallback;
   private RosterAdapter coreServiceClient;
   private ListView friendsListView;
   private NewFriendsListAdapter friendsAdapter;
   private ApproveFriendTask approveTask;
   private ImageView addFriendsButton;
   private RelativeLayout addFromContactsLayout;
   /**
    * Created on the main thread, so the delayed unread-count updates posted in onResume and
    * onPause run there.
    */
   private Handler handler = new Handler();

   @Override
   public void onLoadFinished(Loader loader, Object data) {
      // The loader callbacks are declared raw, so the loader and its data arrive untyped and are
      // cast to the cursor types made by onCreateLoader.
      changeListCursor((Loader<Cursor>) loader, (Cursor) data);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {

      super.setContentView(R.layout.meet_activity_newfriends);
      // onCreate only wires views, the service callback and connection, and clicks; the adapter
      // and loader are started in onResume through initAdapter.
      super.onCreate(savedInstanceState);

      super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
      setTitleTextColor(R.drawable.text_back_selector_purple);
      setTitleIcon(R.drawable.back_selector_purple);

      friendsListView = (ListView) findViewById(R.id.wowo_listViewnewfrieds);
      addFriendsButton = (ImageView) findViewById(R.id.wowo_add_friends);
      addFromContactsLayout = (RelativeLayout) findViewById(R.id.wemeet_addfriend_from_contacts);

      initResponseCallback();
      initServiceConnection();
      bindClickListeners();
   }

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      return new FriendsNewCursorLoader(this);
   }

   public void changeListCursor(Loader<Cursor> loader, Cursor data) {
      // A null result is ignored and the adapter keeps its current rows. Otherwise
      // CursorAdapter.changeCursor swaps in the new cursor and closes the old one.
      if (data != null) {
         friendsAdapter.changeCursor(data);
      }
   }

   @Override
   public void onLoaderReset(Loader loader) {
      if (friendsAdapter != null) {
         // swapCursor, unlike changeCursor, does not close the old cursor, leaving it to the
         // loader that is resetting it.
         friendsAdapter.swapCursor(null);
      }
   }

   /**
    * Monitor shared by ApproveFriendTask.sendRequest, which waits on it, and onApproveResult,
    * which sets the flag and notifies under it.
    */
   private Object lock = new Object();

   public void bindClickListeners() {
      addFriendsButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent intent = new Intent(FriendsNewActivity.this, FriendAddActivity.class);
            startActivity(intent);
         }
      });

      addFromContactsLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent intent = new Intent(FriendsNewActivity.this, PhoneContactListActivity.class);
            startActivity(intent);
         }
      });
   }

   @Override
   public void onPause() {
      super.onPause();
      unbindCoreService();

      if (approveTask != null) {
         approveTask.cancel(true);
      }
      // 100 ms after pausing, the unread count of recent entries of type 5 is updated for the
      // logged-in user, the same update onResume schedules.
      handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            app.getCoreClient().getMessageDao().updateRecentUnreadCountByType(5, app.getLoginUser().getUid(),
                    true);
         }
      }, 100);
   }

   @Override
   public void onResume() {
      super.onResume();
      bindCoreService();
      // A fresh adapter is made on each resume. initLoader reuses loader 0 once it exists and
      // passes its latest cursor back through onLoadFinished.
      initAdapter();

      handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            app.getCoreClient().getMessageDao().updateRecentUnreadCountByType(5, app.getLoginUser().getUid(),
                    true);
         }
      }, 100);
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
   }

   private void initServiceConnection() {
      serviceIntent = new Intent(this, WeMeetCoreService.class);
      serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
      serviceConnection = new ServiceConnection() {

         @Override
         public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logInfoTag("WeMeet.account.newFriendsActivity", "called onServiceConnected()");
            // The callback is registered as soon as a client exists, so onRefresh can reach a
            // running approval task only while the service is connected.
            coreServiceClient = new RosterAdapter(MessageService.Stub.asInterface(service));
            if (coreServiceClient != null) {
               coreServiceClient.registerCallback(responseCallback);
            }

         }

         @Override
         public void onServiceDisconnected(ComponentName name) {
            Logger.logInfoTag("WeMeet.account.newFriendsActivity", "called onServiceDisconnected()");
            coreServiceClient.unregisterCallback(responseCallback);
         }
      };
   }

   private void initResponseCallback() {
      responseCallback = new MessageServiceCallback.Stub() {

         @Override
         public void onRefresh() throws RemoteException {
            Logger.logInfo("called responseApproveSuccess()");
            if (approveTask != null) {
               approveTask.onApproveResult(true);
            }
         }

         @Override
         public void onCountChanged(int count) throws RemoteException {

         }

      };
   }

   private void unbindCoreService() {
      try {
         // unbindService throws IllegalArgumentException when the connection is not bound, for
         // example when onPause comes before a bind; it is only logged.
         unbindService(serviceConnection);
      } catch (IllegalArgumentException ex) {
         Logger.logErrorTag("WeMeet.account.newFriendsActivity", "Service wasn't bound!");
      }
   }

   private void bindCoreService() {
      bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
   }

   private void initAdapter() {
      friendsAdapter = new NewFriendsListAdapter(this, null);
      friendsListView.setAdapter(friendsAdapter);
      friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // bindView stores the ApplyUser under this tag, so each click sees the row's current
            // data; both apply types open the same search screen with the friend's uid.
            ApplyUser applyUser = (ApplyUser) view.getTag(R.id.tag_friend_selector);

            if (applyUser.getApplyType() == 1) {
               long friend_uid = applyUser.getUid();
               Intent intent = new IntentHelper.IntentBuilder(FriendsNewActivity.this, SearchFriendAddActivity.class)
                              .withFriendInfoId(friend_uid).build();
               startActivity(intent);
            } else if (applyUser.getApplyType() == 2) {
               long friend_uid = applyUser.getUid();
               Intent intent = new IntentHelper.IntentBuilder(FriendsNewActivity.this, SearchFriendAddActivity.class)
                              .withFriendInfoId(friend_uid).build();
               startActivity(intent);
            }

         }
      });

      getSupportLoaderManager().initLoader(0, null, this);
   }

   public class NewFriendsListAdapter extends CursorAdapter {
      private Context adapterContext;

      public NewFriendsListAdapter(Context context, Cursor c) {
         super(context, c);
         adapterContext = context;
      }

      @Override
      public long getItemId(int position) {
         Cursor cursor = (Cursor) getItem(position);
         return cursor != null ? cursor.getLong(cursor.getColumnIndex("friend_uid")) : 0;
      }

      @Override
      public boolean isEnabled(int position) {
         // Every path returns true, so each row stays clickable whatever its status and type.
         Cursor cursor = (Cursor) getItem(position);
         if (cursor != null) {
            int applyStatus = cursor.getInt(cursor.getColumnIndex("apply_status"));
            int applyType = cursor.getInt(cursor.getColumnIndex("apply_type"));
            if (applyType == 2 && applyStatus == 1) {
               return true;
            }
            if  (applyStatus == 1) {
               return true;
            }
         }
         return true;
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor) {
         ViewHolder holder = (ViewHolder) view.getTag();

         final ApplyUser applyUser = buildApplyUser(cursor);
         ImageDisplayHelper.displaySampledUserHead(adapterContext, applyUser.getAvatarUrl(app), holder.avatarView);
         // Rows are reused, so both buttons are reset to their default text and hidden before each
         // bind, and each branch below turns on only what it needs.
         holder.addButton.setText(R.string.meet_friends_add);
         holder.cancelButton.setText(R.string.meet_friends_already);
         holder.cancelButton.setVisibility(View.GONE);
         holder.addButton.setVisibility(View.GONE);

         // Type 1 rows use the incoming name and message views. The name falls back from nickname
         // to the display username and is hidden when both are null or empty.
         if (applyUser.getApplyType() == 1) {
            holder.incomingNameView.setVisibility(View.VISIBLE);
            if (applyUser.getNickname() != null && !applyUser.getNickname().equals("")) {
               holder.incomingNameView.setText(applyUser.getNickname());
            } else if (applyUser.getUsernameDisplay() != null && !applyUser.getUsernameDisplay().equals("")) {
               holder.incomingNameView.setText("" + applyUser.getUsernameDisplay());
            } else {
               holder.incomingNameView.setVisibility(View.GONE);
            }

            holder.nameView.setVisibility(View.GONE);
            holder.messageView.setVisibility(View.GONE);
            holder.incomingMessageView.setVisibility(View.VISIBLE);

            // Only direction 1 rows get buttons: status 1 shows an add button that starts
            // approval, and status 2 shows the already label.
            if (applyUser.getApplyDirection() == 1) {
               if (applyUser.getApplyStatus() == 1) {
                  holder.addButton.setVisibility(View.VISIBLE);
                  holder.addButton.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        // Without a network only a toast is shown. Otherwise the previous approval
                        // is cancelled and a new one starts with the friend's uid and nickname.
                        if (NetUtils.isNetworkAvailable(adapterContext)) {
                           if (approveTask != null) {
                              approveTask.cancel(true);
                           }
                           approveTask = new ApproveFriendTask(adapterContext);
                           approveTask.execute(new Request[]{new Request()
                                   .addParam("friend_uid", applyUser.getUid())
                                   .addParam("nickname", applyUser.getNickname())});
                        } else {
                           CachedToast.showToastText(adapterContext,
                                           getString(R.string.meet_toast_stored_offline),
                                                   0).show();
                        }

                     }
                  });
               } else if (applyUser.getApplyStatus() == 2) {
                  holder.cancelButton.setText(R.string.meet_friends_already);
                  holder.cancelButton.setVisibility(View.VISIBLE);
               }
            }
         } else if (applyUser.getApplyType() == 2) {
            holder.nameView.setVisibility(View.VISIBLE);
            holder.incomingNameView.setVisibility(View.GONE);

            if (applyUser.getNickname() != null && !applyUser.getNickname().equals("")) {
               holder.nameView.setText(applyUser.getNickname());
            } else if (applyUser.getUsernameDisplay() != null && !applyUser.getUsernameDisplay().equals("")) {
               holder.nameView.setText("" + applyUser.getUsernameDisplay());
            } else {
               holder.nameView.setVisibility(View.GONE);
            }

            holder.incomingMessageView.setVisibility(View.GONE);
            holder.messageView.setVisibility(View.VISIBLE);
            holder.messageView.setText(getString(R.string.meet_local_contact, applyUser.getApplyRemark()));

            if (applyUser.getApplyDirection() == 1) {
               // An outgoing contact with status 0 gets an add button that asks for confirmation
               // in showApproveDialog and does not send anything directly.
               if (applyUser.getApplyStatus() == 0) {
                  holder.addButton.setText(R.string.meet_friends_add);
                  holder.addButton.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {

                        showApproveDialog(applyUser);
                     }
                  });
                  holder.addButton.setVisibility(View.VISIBLE);
               }
            }
            // Direction 2 rows show a label: status 1 shows waiting, and status 2 shows the
            // already label with the message replaced by the bare local name.
            if (applyUser.getApplyDirection() == 2) {
               if (applyUser.getApplyStatus() == 1) {
                  holder.cancelButton.setText(R.string.meet_friends_apply_wait);
                  holder.cancelButton.setVisibility(View.VISIBLE);
               } else if (applyUser.getApplyStatus() == 2) {
                  holder.messageView.setText(applyUser.getApplyRemark());
                  holder.cancelButton.setText(R.string.meet_friends_already);
                  holder.cancelButton.setVisibility(View.VISIBLE);
               }
            }

         }

         view.setTag(R.id.tag_friend_selector, applyUser);
      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent) {
         ViewHolder holder = new ViewHolder();
         // Inflating without a parent means the item's root layout parameters from XML are not
         // applied; the ListView assigns its own when the row is added.
         View view = LayoutInflater.from(adapterContext).inflate(R.layout.meet_layout_newfriends_item, null);

         holder.nameView = (TextView) view.findViewById(R.id.wowo_friendname);
         holder.messageView = (TextView) view.findViewById(R.id.wowo_message);
         holder.addButton = (TextView) view.findViewById(R.id.wowo_add_button);
         holder.cancelButton = (TextView) view.findViewById(R.id.wowo_cancel_friends);
         holder.avatarView = (ImageView) view.findViewById(R.id.wowo_friend_avatar);
         holder.incomingNameView = (TextView) view.findViewById(R.id.wowo_friendname_incoming);
         holder.incomingMessageView = (TextView) view.findViewById(R.id.wowo_message_incoming);

         view.setTag(holder);

         return view;
      }

      /**
       * Reads one row into an ApplyUser; the localName column is stored as the apply remark that
       * type 2 rows display.
       */
      private ApplyUser buildApplyUser(Cursor cursor) {
         ApplyUser applyUser = new ApplyUser();
         applyUser.setUid(cursor.getLong(cursor.getColumnIndex("friend_uid")));
         applyUser.setApplyStatus(cursor.getInt(cursor.getColumnIndex("apply_status")));
         applyUser.setApplyDirection(cursor.getInt(cursor.getColumnIndex("apply_direction")));
         applyUser.setApplyType(cursor.getInt(cursor.getColumnIndex("apply_type")));
         applyUser.setApplyMessage(cursor.getString(cursor.getColumnIndex("apply_message")));
         applyUser.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
         applyUser.setAvatar(cursor.getString(cursor.getColumnIndex("u_avatar")));
         applyUser.setApplyRemark(cursor.getString(cursor.getColumnIndex("localName")));
         return applyUser;
      }

   }

   private static class ViewHolder {
      ImageView avatarView;
      TextView nameView;
      TextView messageView;
      TextView incomingNameView;
      TextView incomingMessageView;
      TextView addButton;
      TextView cancelButton;
   }

   /**
    * Approves an incoming request. The roster call goes through the service, and the local records
    * are updated only once the service confirms through onRefresh.
    */
   private class ApproveFriendTask extends RequestDialogTask {
      private boolean approved = false;

      @Override
      protected void onPostExecute(Object o) {
         onResponse((Response) o);
      }

      public ApproveFriendTask(Context context) {
         super(context);
         setShowOnStart(true);
      }

      /**
       * Runs on the binder thread through onRefresh. It sets the flag and notifies under the
       * shared lock so the waiting worker wakes and rechecks it.
       */
      public void onApproveResult(boolean approved) {
         synchronized (lock) {
            this.approved = approved;
            lock.notify();
         }
      }

      @Override
      protected Response sendRequest(Request request) {
         // The roster entry is sent first; the wait that follows gives the service up to 20
         // seconds to report back through the callback.
         coreServiceClient.addRosterEntry(request.getLongParam("friend_uid"), app.getLoginUser().getNickname(),
                 app.getLoginUser().getAvatar(), "", "");
         boolean result = false;
         try {
            // Block until the service callback reports the approval
            synchronized (lock) {
               // The loop ends when approved is true, the thread is interrupted, or 20000 ms have
               // passed in total.
               long deadline = System.currentTimeMillis() + 20000;
               // Waiting against a fixed deadline keeps the total at 20000 ms across wakeups. If
               // notified after 5000 ms with approved true, the loop ends; if no notify comes,
               // remaining reaches 0 and the loop breaks.
               while (!approved) {
                  long remaining = deadline - System.currentTimeMillis();
                  if (remaining <= 0) {
                     break;
                  }
                  lock.wait(remaining);
               }
            }
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
         // Without approval, result stays false and onResponse shows the not-accepted toast.
         if (approved) {
            result = app.getCoreClient().getApplyDao().updateApplyStatus(app.getLoginUser().getUid(),
                    request.getLongParam("friend_uid"), 2, 1);

            if (result) {
               // A greeting from the new friend is stored as an incoming message only when no chat
               // messages with them exist yet, so approving again adds no duplicate.
               if (app.getCoreClient().getMessageDao().countChatMessages(app.getLoginUser().getUid(),
                       request.getLongParam("friend_uid")) <= 0) {
                  UserMessage message = new UserMessage();
                  message.setMessage(app.getString(R.string.meet_approve_friend_incoming));
                  message.setDirection(0);
                  message.setDeliveryStatus(2);
                  User user = new User();
                  user.setUid(request.getLongParam("friend_uid"));
                  user.setNickname(request.getStringParam("nickname"));
                  message.setFromUser(user);
                  message.setThreadID("");
                  message.setTimestamp(app.getRunningTime());
                  app.getCoreClient().getMessageDao().addMessage(app.getLoginUser().getUid(), message);
               }

               // The recent unread count for this friend is updated after the status change
               // succeeds, whether or not a greeting was added.
               app.getCoreClient().getMessageDao().updateRecentUnreadCount(app.getLoginUser().getUid(),
                       request.getLongParam("friend_uid"), false);
            }
         }

         return new Response.Builder()
                 .getResponse().addParam("result", result);
      }

      @Override
      protected void onResponse(Response response) {
         super.onResponse(response);
         // Only a failed approval shows a toast; on success the list is expected to update from
         // the loader.
         if (!response.getBooleanParam("result")) {
            CachedToast.showToastText(FriendsNewActivity.this,
                            getString(R.string.meet_not_accept_request), 0).show();
         }
      }
   }

   private SendVerifyTask sendVerifyTask;

   /**
    * Sends a friend request to a local contact. It saves the status and direction first and calls
    * the service only if that save succeeds.
    */
   private class SendVerifyTask extends RequestDialogTask {

      @Override
      protected void onPostExecute(Object o) {
         onResponse((Response) o);
      }

      public SendVerifyTask(Context context) {
         super(context);
         setShowOnStart(true);
      }

      @Override
      protected Response sendRequest(Request request) {
         // The request supplies my_uid here, while the roster call uses the logged-in user's
         // nickname and avatar and the VerifyMsg text built in showApproveDialog.
         boolean result = app.getCoreClient().getApplyDao().updateApplyStatusAndDirection(request.getLongParam("my_uid"),
                 request.getLongParam("friend_uid"), 1, 2, 2, true);
         if (result) {
            coreServiceClient.addRosterEntry(request.getLongParam("friend_uid"), app.getLoginUser().getNickname(),
                            app.getLoginUser().getAvatar(), request.getStringParam("VerifyMsg"), "");
         }

         return new Response.Builder().getResponse().addParam("result", result);
      }

      @Override
      protected void onResponse(Response response) {
         super.onResponse(response);

         // One of two toasts reports the result: success after the save and roster call, failure
         // when the local save returned false.
         if (response.getBooleanParam("result")) {
            CachedToast.showToastText(FriendsNewActivity.this,
                    getString(R.string.meet_send_verify_success), 0).show();
         } else {
            CachedToast.showToastText(FriendsNewActivity.this,
                    getString(R.string.meet_add_failed), 0).show();
         }
      }

   }

   /**
    * Asks for confirmation before adding a local contact. The positive button checks the network,
    * cancels any earlier send and starts SendVerifyTask.
    */
   public void showApproveDialog(final ApplyUser applyUser) {

      AlertDialog.Builder builder = new AlertDialog.Builder(FriendsNewActivity.this);
      builder.setTitle(getString(R.string.meet_dialog_affrim));

      builder.setPositiveButton(getString(R.string.meet_dialog_sure), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            if (NetUtils.isNetworkAvailable(FriendsNewActivity.this)) {
               if (sendVerifyTask != null) {
                  sendVerifyTask.cancel(true);
               }
               sendVerifyTask = new SendVerifyTask(FriendsNewActivity.this);
               sendVerifyTask.execute(new Request[]{new Request()
                       .addParam("my_uid", app.getLoginUser().getUid())
                       .addParam("friend_uid", applyUser.getUid())
                       .addParam("nickname", applyUser.getNickname())
                       .addParam("VerifyMsg", getString(R.string.meet_apply_friend_msg,
                               applyUser.getNickname()))});
            } else {
               CachedToast.showToastText(FriendsNewActivity.this,
                                               getString(R.string.meet_toast_stored_offline), 0).show();
            }
         }
      });

      builder.setNegativeButton(getString(R.string.meet_friends_already), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // The dialog is dismissed only while the activity is not finishing, so nothing is
            // dismissed on a window that is being torn down.
            if (!isFinishing()) {
               dialog.dismiss();
            }
         }
      });

      builder.setIcon(R.drawable.sb_message);
      builder.setMessage(getString(R.string.meet_chat_new_friend_tip));
      builder.show();

   }

}
