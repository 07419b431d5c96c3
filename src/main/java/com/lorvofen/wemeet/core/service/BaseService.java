package com.lorvofen.wemeet.core.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.SparseIntArray;

import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.im.chat.ChatActivity;
import com.lorvofen.wemeet.controller.im.chat.GroupChatActivity;
import com.lorvofen.wemeet.controller.im.chat.SystemEventMessageActivity;
import com.lorvofen.wemeet.controller.im.chat.SystemGroupMessageActivity;
import com.lorvofen.wemeet.controller.im.chat.SystemMessageActivity;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.core.entity.event.Event;
import com.lorvofen.wemeet.core.entity.meet.Group;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.im.util.Logger;

import java.util.Map;

/**
 * Abstract service that builds and posts status-bar notifications. Unread counts and notification
 * ids are kept per key, so later messages for the same key replace one entry instead of adding new
 * ones.
 */
public abstract class BaseService extends Service {
	private static final String LOGTAG = "WeMeet.MessageService";
	
	protected WeMeetApplication app;
	
	protected static int defaultCount = 1;
	//Data member for Notification Vibration
	private Vibrator vibrator;
	/**
	 * Android vibrate pattern: a start delay, then alternating on and off times in ms. Here that
	 * is 0 delay, 300 on, 200 off, 0 on, 200 off, 300 on.
	 */
	private final long[] vibratePattern = {0, 300, 200, 0, 200, 300};
	
	//Data members for manage Notifications
	protected NotificationManager notificationManager;
	/**
	 * Shared by every builder. A key with no stored count gets this counter plus one, so it does
	 * not restart at 1 for each conversation.
	 */
	private int notificationCount = 0;
	private SparseIntArray unreadCounts = new SparseIntArray();
	private SparseIntArray groupUnreadCounts = new SparseIntArray();
	private SparseIntArray notificationIds = new SparseIntArray();
	private SparseIntArray groupNotificationIds = new SparseIntArray();
	private Intent notificationIntent;
	/**
	 * Issued ids start at 3. A stored id of 0 therefore always means "none yet", which matches
	 * SparseIntArray.get returning 0 for a missing key.
	 */
	private int lastNotificationId = 2;
	protected PowerManager.WakeLock wakeLock;
	
	/**
	 * Type 150, 140 or 130 picks the target activity. Any other type reuses whatever intent the
	 * field still holds from the previous build. lastMessage must not be null, because indexOf is
	 * called on it unconditionally.
	 */
	private synchronized Notification buildSystemNotification(int notificationType, int lastMessageId, String lastMsgSender, String lastMessage) {
		if (notificationType == 150) {
			notificationIntent = new Intent(this, SystemMessageActivity.class);
		} else if (notificationType == 140) {
			notificationIntent = new Intent(this, SystemGroupMessageActivity.class);
		}  else if (notificationType == 130) {
			notificationIntent = new Intent(this, SystemEventMessageActivity.class);
		}
		
		// A key that already holds a count keeps that count. Otherwise the shared counter advances
		// and becomes this key's count.
		if (unreadCounts.get(lastMessageId)> 0)
			this.notificationCount = unreadCounts.get(lastMessageId);
		else
			this.notificationCount++;

		unreadCounts.put(lastMessageId, this.notificationCount);
		
		String message = lastMessage;
		String title = getString(R.string.wowo_notification_message, lastMsgSender);
		String ticker = "";
		// Ticker cut: "hi\nthere" gives cutPos 2 and a ticker of "title:\nhi [...]". A single line
		// of 30 chars gives 0, so the ticker stays empty. Any text over 50 chars is cut at 50. A
		// newline at index 0 also leaves the ticker empty.
		int cutPos = lastMessage.indexOf('\n');
		cutPos = (cutPos < 0 ? 0 : cutPos);
		cutPos = ((cutPos > 50 || message.length() > 50) ? 50 : cutPos);
		if (cutPos > 0) {
			ticker = title + ":\n" + message.substring(0, cutPos) + " [...]";
		}
		
		final Notification notification = new Notification(R.drawable.sb_message, ticker, System.currentTimeMillis());
		final Uri conversationURI = Uri.parse(String.valueOf(lastMessageId));
		notificationIntent.setData(conversationURI);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("notify", true);
		// The request code comes from the current time, so each build normally gets its own
		// PendingIntent. FLAG_UPDATE_CURRENT replaces the extras if the code repeats.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, title, message, pendingIntent);
		
		// set notification count in status bar, if required
		if (this.notificationCount > 1)
			notification.number = this.notificationCount;
		
		// The entry is removed from the status bar when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}
	
	/**
	 * The count is read by uid. For types 150 and 140 it is stored under 10000 or 10001 instead,
	 * so a later read by the same uid does not see it.
	 */
	private synchronized Notification buildUserNotification(int notificationType, Message.Mode messageMode, User user, String lastMessage) {
		if (unreadCounts.get(user.getUid()) > 0) {
			this.notificationCount = unreadCounts.get(user.getUid());
		} else {
			this.notificationCount++;
		}
		
		if (notificationType == 150)
			unreadCounts.put(10000, this.notificationCount);
		else if (notificationType == 140)
			unreadCounts.put(10001, this.notificationCount);
		else 
			unreadCounts.put(user.getUid(), this.notificationCount);
		
		String displayName = User.getDisplayName(user);
		String ticker = "";
		
		String title = getString(R.string.wowo_notification_message, displayName);
		
		// Audio and photo replace the title and show it as the ticker. Other modes keep the
		// default title with an empty ticker. Text mode needs a non-null lastMessage.
		if (messageMode == Message.Mode.text) {
			int cutPos = lastMessage.indexOf('\n');
			cutPos = (cutPos < 0 ? 0 : cutPos);
			cutPos = ((cutPos > 50 || lastMessage.length() > 50) ? 50 : cutPos);
			if (cutPos > 0) {
				ticker = title + ":\n" + lastMessage.substring(0, cutPos) + " [...]";
			}
		} else if (messageMode == Message.Mode.audio) {
			title = getString(R.string.wowo_notification_audio_message, displayName);
			ticker = title;
		} else if (messageMode == Message.Mode.photo) {
			title = getString(R.string.meet_notification_photo_message, displayName);
			ticker = title;
		}

		// Types 150, 140 and 100 open system activities with fixed data values. Any other type
		// opens a chat with the sender's uid.
		if (notificationType == 150) {
			notificationIntent = new Intent(this, SystemMessageActivity.class);
			final Uri conversationURI = Uri.parse(String.valueOf(10000));
			notificationIntent.setData(conversationURI);
		} else if (notificationType == 140) {
			notificationIntent = new Intent(this, SystemGroupMessageActivity.class);
			final Uri conversationURI = Uri.parse(String.valueOf(140));
			notificationIntent.setData(conversationURI);
		} else if (notificationType == 100) {
			notificationIntent = new Intent(this, SystemMessageActivity.class);
			final Uri conversationURI = Uri.parse(String.valueOf(10002));
			notificationIntent.setData(conversationURI);
		}  else {
			notificationIntent = new Intent(this, ChatActivity.class);
			final Uri conversationURI = Uri.parse(String.valueOf(user.getUid()));
			notificationIntent.setData(conversationURI);
			notificationIntent.putExtra("com.lorvofen.wemeet.extra.chat", user.getUid());
		}
		
		Notification notification = new Notification(R.drawable.sb_message, ticker, System.currentTimeMillis());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("notify", true);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, title, lastMessage, pendingIntent);
		
		// set number of unread messages in status bar if required
		if (this.notificationCount > 1) 
			notification.number = this.notificationCount;
			
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		return notification;
	}
	
	/**
	 * The count is read from unreadCounts but written to groupUnreadCounts. A null lastMessage is
	 * accepted in text mode and leaves the ticker empty.
	 */
	private synchronized Notification buildGroupNotification(Message.Mode messageMode, Group group, String lastMessage) {
		notificationIntent = new Intent(this, GroupChatActivity.class);
		
		if (this.unreadCounts.get(group.getGid())> 0)
			this.notificationCount = unreadCounts.get(group.getGid());
		else
			this.notificationCount++;
		
		this.groupUnreadCounts.put(group.getGid(), this.notificationCount);
		
		String groupName = group.getName();
		String ticker = "";
		
		String title = getString(R.string.wowo_notification_message, groupName);
		
		if (messageMode == Message.Mode.text) {
			if (lastMessage != null) {
				int cutPos = lastMessage.indexOf('\n');
				cutPos = (cutPos < 0 ? 0 : cutPos);
				cutPos = ((cutPos > 50 || lastMessage.length() > 50) ? 50 : cutPos);
				if (cutPos > 0) {
					ticker = title + ":\n" + lastMessage.substring(0, cutPos) + " [...]";
				}
			}
			
		} else if (messageMode == Message.Mode.audio) {
			title = getString(R.string.wowo_notification_audio_message, groupName);
			ticker = title;
			
		} else if (messageMode == Message.Mode.photo) {
			title = getString(R.string.meet_notification_photo_message, groupName);
			ticker = title;
		}
		
		final Notification notification = new Notification(R.drawable.sb_message, ticker, System.currentTimeMillis());
		final Uri conversationURI = Uri.parse(String.valueOf(group.getGid()));
		
		notificationIntent.setData(conversationURI);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("com.lorvofen.wemeet.extra.groupchat", group.getGid());
		notificationIntent.putExtra("notify", true);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, title, lastMessage, pendingIntent);
		
		// set notification count in status bar, if required
		if(this.notificationCount > 1) 
			notification.number = this.notificationCount;
		
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}
	
	/**
	 * Opaque magenta LED, 300 ms on and 1000 ms off, only when the preference is set.
	 */
	private void applyLedSettings(Notification notification) {
		if (WeMeetApplication.getPreferences(this).ledNotifyEnabled) {
			notification.ledARGB = 0xffff00ff;
			notification.ledOnMS = 300;
			notification.ledOffMS = 1000;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
	}
	
	private void initNotificationManager() {
		this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
	protected void vibrateOnce() {
		if (vibrator != null) {
			// Stops any running vibration so the 400 ms pulse starts fresh.
			vibrator.cancel();
			vibrator.vibrate(400);
		}
	}
	
	/**
	 * Only per-user counts are dropped; group counts live in their own array. The next message for
	 * this uid takes a new count from the shared counter.
	 */
	public void clearUnreadCount(int uid) {
		int pos = unreadCounts.indexOfKey(uid);
		if (pos >= 0)
			unreadCounts.removeAt(pos);
	}
	
	/**
	 * Does nothing unless isPing. A missing setting counts as enabled, and only the string "1"
	 * enables it. A value that is not a numeric String throws.
	 */
	protected void notifyUser(int notificationType, Message.Mode messageMode, User user, String lastMessage, boolean isPing, boolean fromPreviousLastNotification) {
		if (isPing) {
			boolean soundNotifyEnabled = true;
			boolean vibratorNotifyEnabled = true;
			
			Map<String, Object> notifyConfig = this.app.getCoreClient().getSettingsDao().findSettings(this.app.getLoginUser().getUid(), 0);
			
			if (notifyConfig != null) {
				soundNotifyEnabled = (notifyConfig.get("set_sound_msg") == null ? 
						true : (Integer.valueOf((String) notifyConfig.get("set_sound_msg")) == 1 ? true : false));
				vibratorNotifyEnabled = (notifyConfig.get("set_vibrator_msg") == null ? 
						true : (Integer.valueOf((String) notifyConfig.get("set_vibrator_msg")) == 1 ? true : false));
			}
			wakeLock.acquire();
			
			// A silent request plays sound and vibration anyway when this uid already has an
			// unread count.
			if (fromPreviousLastNotification) {
				if (this.unreadCounts.get(user.getUid()) > 0) {
					fromPreviousLastNotification = false;
				}
			}
			
			Notification n = buildUserNotification(notificationType, messageMode, user, lastMessage);
			applyLedSettings(n);
			
			if (!fromPreviousLastNotification && soundNotifyEnabled) {
				n.defaults |= Notification.DEFAULT_SOUND;
			}
			
			// Each key keeps the id it first got, so notify() updates the same entry. Keys 10001
			// and 10000 are shared with notifySystemGroup and other senders of types 140 and 150.
			int notifyId = 0;
			if (notificationType == 140) {
				if (this.notificationIds.get(10001) > 0) {
					notifyId = this.notificationIds.get(10001);
				} else {
					this.lastNotificationId++;
		            notifyId = this.lastNotificationId;
		            this.notificationIds.put(10001, notifyId);
				}
			} else if (notificationType == 150) {
				if (this.notificationIds.get(10000) > 0) {
					notifyId = this.notificationIds.get(10000);
				} else {
					this.lastNotificationId++;
		            notifyId = this.lastNotificationId;
		            this.notificationIds.put(10000, notifyId);
				}
			}
			else {
				if (this.notificationIds.get(user.getUid()) > 0) {
					notifyId = this.notificationIds.get(user.getUid());
				} else {
					this.lastNotificationId++;
		            notifyId = this.lastNotificationId;
		            this.notificationIds.put(user.getUid(), notifyId);
				}
			}

			// Silent requests get neither sound nor vibration.
			if (!fromPreviousLastNotification && vibratorNotifyEnabled) {
				n.vibrate = vibratePattern;
			}
			
			this.notificationManager.notify(notifyId, n);
			wakeLock.release();
		}
	}
	
	/**
	 * Group ids are stored in their own array but come from the same counter as user ids, so the
	 * two never share an id number.
	 */
	protected void notifyGroup(Message.Mode messageMode, Group group, String lastMessage, boolean isPing, boolean fromPreviousLastNotification) {
		if (isPing) {
			boolean soundNotifyEnabled = true;
			boolean vibratorNotifyEnabled = true;
			
			Map<String, Object> notifyConfig = this.app.getCoreClient().getSettingsDao().findSettings(this.app.getLoginUser().getUid(), 0);
			
			if (notifyConfig != null) {
				soundNotifyEnabled = (notifyConfig.get("set_sound_msg") == null ? 
						true : (Integer.valueOf((String) notifyConfig.get("set_sound_msg")) == 1 ? true : false));
				vibratorNotifyEnabled = (notifyConfig.get("set_vibrator_msg") == null ? 
						true : (Integer.valueOf((String) notifyConfig.get("set_vibrator_msg")) == 1 ? true : false));
			}
			wakeLock.acquire();
			
			// This checks unreadCounts by gid, while buildGroupNotification writes its count to
			// groupUnreadCounts.
			if (fromPreviousLastNotification) {
				if (this.unreadCounts.get(group.getGid()) > 0) {
					fromPreviousLastNotification = false;
				}
			}
			
			Notification n = buildGroupNotification(messageMode, group, lastMessage);
			applyLedSettings(n);
			
			if (!fromPreviousLastNotification && soundNotifyEnabled) {
				n.defaults |= Notification.DEFAULT_SOUND;
			}
			
			int notifyId = 0;
			
			if (this.groupNotificationIds.get(group.getGid()) > 0) {
				notifyId = this.groupNotificationIds.get(group.getGid());
			} else {
				this.lastNotificationId++;
	            notifyId = this.lastNotificationId;
			}
			// Stored every time; for an existing gid this rewrites the same id.
			this.groupNotificationIds.put(group.getGid(), notifyId);

			Logger.debug("---> notify id:" + notifyId);
			if (!fromPreviousLastNotification && vibratorNotifyEnabled) {
				n.vibrate = vibratePattern;
			}
			
			this.notificationManager.notify(notifyId, n);
			wakeLock.release();
		}
	}
	
	/**
	 * Event messages all use key 10003, so they share one count and one status-bar entry.
	 */
	protected void notifyEvent(Event event, String lastMessage, boolean isPing, boolean fromPreviousLastNotification) {
		if (isPing) {
			wakeLock.acquire();
			boolean soundNotifyEnabled = true;
			boolean vibratorNotifyEnabled = true;
			
			Map<String, Object> notifyConfig = this.app.getCoreClient().getSettingsDao().findSettings(this.app.getLoginUser().getUid(), 0);
			
			if (notifyConfig != null) {
				soundNotifyEnabled = (notifyConfig.get("set_sound_msg") == null ? 
						true : (Integer.valueOf((String) notifyConfig.get("set_sound_msg")) == 1 ? true : false));
				vibratorNotifyEnabled = (notifyConfig.get("set_vibrator_msg") == null ? 
						true : (Integer.valueOf((String) notifyConfig.get("set_vibrator_msg")) == 1 ? true : false));
			}
			
			if (fromPreviousLastNotification) {
				if (this.unreadCounts.get(10003) > 0) {
					fromPreviousLastNotification = false;
				}
			}
			
			Notification n = buildSystemNotification(130, 10003, "活动系统消息", lastMessage);
			applyLedSettings(n);
			
			if (!fromPreviousLastNotification && soundNotifyEnabled) {
				n.defaults |= Notification.DEFAULT_SOUND;
			}
			
			int notifyId = 0;

			if (this.notificationIds.get(10003) > 0) {
				notifyId = this.notificationIds.get(10003);
			} else {
				this.lastNotificationId++;
	            notifyId = this.lastNotificationId;
	            this.notificationIds.put(10003, notifyId);
			}

			if (!fromPreviousLastNotification && vibratorNotifyEnabled) {
				n.vibrate = vibratePattern;
			}
			
			this.notificationManager.notify(notifyId, n);
			wakeLock.release();
		}
	}
	
	/**
	 * Uses key 10001, the same one notifyUser uses for type 140, so both update the same
	 * status-bar entry.
	 */
	protected void notifySystemGroup(Group group, String lastMessage, boolean isPing, boolean fromPreviousLastNotification) {
		if (isPing) {
			wakeLock.acquire();
			boolean soundNotifyEnabled = true;
			boolean vibratorNotifyEnabled = true;
			
			Map<String, Object> notifyConfig = this.app.getCoreClient().getSettingsDao().findSettings(this.app.getLoginUser().getUid(), 0);
			
			if (notifyConfig != null) {
				soundNotifyEnabled = (notifyConfig.get("set_sound_msg") == null ? 
						true : (Integer.valueOf((String) notifyConfig.get("set_sound_msg")) == 1 ? true : false));
				vibratorNotifyEnabled = (notifyConfig.get("set_vibrator_msg") == null ? 
						true : (Integer.valueOf((String) notifyConfig.get("set_vibrator_msg")) == 1 ? true : false));
			}
			
			Logger.debug("--> silent notify:" + fromPreviousLastNotification);
			if (fromPreviousLastNotification) {
				if (this.unreadCounts.get(10001) > 0) {
					fromPreviousLastNotification = false;
				}
			}
			
			Notification n = buildSystemNotification(140, 10001, "群系统消息", lastMessage);
			applyLedSettings(n);
			
			if (!fromPreviousLastNotification && soundNotifyEnabled) {
				n.defaults |= Notification.DEFAULT_SOUND;
			}
			
			int notifyId = 0;
			
			if (this.notificationIds.get(10001) > 0) {
				notifyId = this.notificationIds.get(10001);
			} else {
				this.lastNotificationId++;
	            notifyId = this.lastNotificationId;
	            this.notificationIds.put(10001, notifyId);
			}
			
			if (!fromPreviousLastNotification && vibratorNotifyEnabled) {
				n.vibrate = vibratePattern;
			}
			
			this.notificationManager.notify(notifyId, n);
			wakeLock.release();
		}
	}
	
	public void clearGroupUnreadCount(int gid) {
		int pos = this.groupUnreadCounts.indexOfKey(gid);
		if (pos >= 0)
			this.groupUnreadCounts.removeAt(pos);
	}
	
	/**
	 * Keys that were never notified return 0 and are skipped. Counts and ids are kept, so the next
	 * notify for this uid reuses the same id.
	 */
	public void cancelUserNotification(int uid) {
		int notifyId = this.notificationIds.get(uid);
		if (notifyId > 0)
			this.notificationManager.cancel(notifyId);
	}
	
	public void cancelGroupNotification(int gid) {
		int notifyId = this.groupNotificationIds.get(gid);
		if (notifyId > 0)
			this.notificationManager.cancel(notifyId);
	}
	
	@Override
	public IBinder onBind(Intent paramIntent) {
		Logger.debug(LOGTAG, "called onBind()");
		// Binding is not supported; clients talk to the service through start intents.
		return null;
	}
	
	@Override
	public void onCreate() {
		Logger.debug(LOGTAG, "called onCreate()");

		super.onCreate();
		// The notify methods depend on app, vibrator, wakeLock and notificationManager, all of
		// which are only set here.
		this.app = (WeMeetApplication) getApplication();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// A partial wake lock keeps the CPU running while a notification is built. Each notify
		// method pairs one acquire with one release.
		wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WeMeet");
		initNotificationManager();
	}

	@Override
	public void onDestroy() {
		Logger.debug(LOGTAG, "called onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent paramIntent) {
		Logger.debug(LOGTAG, "called onRebind()");
		super.onRebind(paramIntent);
	}

	@Override
	public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
		Logger.debug(LOGTAG, "called onStartCommand()");
		// The system restarts the service after it is killed. The intent is ignored here, so a
		// null one on restart is harmless.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent paramIntent) {
		Logger.debug(LOGTAG, "called onUnbind()");
		return super.onUnbind(paramIntent);
	}

}
