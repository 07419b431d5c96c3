/*
 * Base for long-running services that post status-bar notifications for chat, group and system
 * messages. Each notify method loads the sound and vibration preferences and holds the partial
 * wake lock while it does its work. That work is building the notification through one of the
 * synchronized build methods, applying the vendor counter and LED settings, and posting it under a
 * per-sender notification id. The builders and notify methods share messageCount, the count maps
 * and the id maps, so one sender keeps one status-bar entry that later messages replace. onCreate
 * must run first because it sets the app, vibrator, wake lock and notification manager used
 * everywhere else; the clear and cancel methods reset counts and remove posted entries.
 */
package com.lorvofen.wemeet.im.core.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LongSparseArray;

import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.ui.im.chat.ChatActivity;
import com.lorvofen.wemeet.im.ui.im.chat.GroupChatActivity;
import com.lorvofen.wemeet.im.ui.im.chat.SystemGroupMessageActivity;
import com.lorvofen.wemeet.im.ui.im.chat.SystemMessageActivity;
import com.lorvofen.wemeet.im.ui.im.chat.SystemOfficialEventMessageActivity;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.util.Map;

public abstract class BaseService extends Service {

    protected WeMeetApplication app;
    private Vibrator vibrator;
    /**
     * Vibration timing in milliseconds, alternating off and on and starting with a zero delay; it
     * is assigned to Notification.vibrate when vibration applies.
     */
    private long[] vibratePattern = new long[]{0L, 300L, 200L, 0L, 200L, 300L};
    protected PowerManager.WakeLock wakeLock;
    protected NotificationManager notificationManager;
    private Intent notifyIntent;
    /**
     * Shared badge counter: a sender without a stored count raises it by one, while a known sender
     * resets it to that sender's stored value; it is passed to setNumber and to the vendor
     * counter.
     */
    private int messageCount = 0;
    /**
     * Counts written by the builders, keyed by uid or by a fixed key; a key being present is also
     * what marks a sender as already notified.
     */
    private LongSparseArray<Integer> userNotifyCounts = new LongSparseArray<>();
    private LongSparseArray<Integer> groupNotifyCounts = new LongSparseArray<>();
    /**
     * Maps a sender key to the notification id reused for its entry; entries are never removed, so
     * a key keeps its id even after its notification is cancelled.
     */
    private LongSparseArray<Integer> userNotifyIds = new LongSparseArray<>();
    private LongSparseArray<Integer> groupNotifyIds = new LongSparseArray<>();
    /**
     * Ids are handed out by pre-increment, so the first key gets 3 and each new key the next
     * integer.
     */
    private int notifyIdSeed = 2;

    private static final String TAG = "WeMeet.MessageService";

    @Override
    public IBinder onBind(Intent intent) {
        Logger.logInfoTag(TAG, "called onBind()");
        // Binding is not supported; clients receive no binder.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logInfoTag(TAG, "called onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.logInfoTag(TAG, "called onRebind()");
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        Logger.logInfoTag(TAG, "called onCreate()");
        super.onCreate();
        app = (WeMeetApplication)getApplication();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running, not the screen, while a notify method builds
        // and posts.
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WeMeet");
        initNotificationManager();
    }

    @Override
    public void onDestroy() {
        Logger.logInfoTag(TAG, "called onDestroy()");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logInfoTag(TAG, "called onStartCommand()");
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    private void initNotificationManager() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    protected void notifyMessage(int msgType, int burnFlag, Message.Mode mode, User friend, String content,
                                 boolean silentMode, boolean shouldVibrate) {
        // Returns without posting anything when silentMode is false.
        if (silentMode == false) {
            return;
        }

        // get user preference for ring sound and vibration.
        boolean isNotifyMessageSound = true;
        boolean isNotifyVibrate = true;
        // These are type 0 preferences of the logged-in user. A missing key keeps the default
        // true, and a stored value counts as on only when it parses to 1.
        Map<String, String> pairs = app.getCoreClient().getNotifyStore().loadPrefsByType(app.getLoginUser().getUid(), 0);
        if (pairs != null) {
            if (pairs.get("set_sound_msg") != null) {
                Integer value = Integer.valueOf(pairs.get("set_sound_msg"));
                isNotifyMessageSound = value == 1;
            }

            if (pairs.get("set_vibrator_msg") != null) {
                Integer value = Integer.valueOf(pairs.get("set_vibrator_msg"));
                isNotifyVibrate = value == 1;
            }
        }

        wakeLock.acquire();

        // judge if user had received message from this friend?
        boolean havingReceivedFromFriend = userNotifyCounts.get(friend.getUid()) != null;

        // A sender already present in userNotifyCounts clears shouldVibrate, which is what lets
        // the sound and vibration preferences below take effect.
        if (shouldVibrate && havingReceivedFromFriend == true) {
            shouldVibrate = false;
        }

        Notification notification = buildUserNotification(msgType, burnFlag, mode, friend, content);

        // xiaomi devices-specific count settings
        try {
            // Vendor-specific counter: reflection looks up a field named extraNotification and
            // calls its setMessageCount with the shared counter; where that field or method does
            // not exist, the exception is only printed.
            Object miuiNotification = notification.getClass().getDeclaredField("extraNotification").get(notification);
            miuiNotification.getClass().getDeclaredMethod("setMessageCount", new Class[] { int.class }).invoke(miuiNotification, messageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // extended settings
        applyLedSettings(notification);

        // Sound and pattern are attached only when shouldVibrate is false here; for example, a
        // first message with shouldVibrate true gets neither.
        if (!shouldVibrate) {
            if (isNotifyMessageSound) {
                notification.sound = Uri.parse("android.resource://" + getPackageName() + "/2131099650");
            }
        }

        // here use multiple ids to show many notifications on status bar.
        int notifyId = 0;
        // Types 140 and 150 use the fixed keys 10001 and 10000, so all such messages update one
        // entry whatever the friend; other types key by the friend's uid. Example: the first
        // message from uid 42 takes id 3, and a later one from 42 reuses 3.
        if (msgType == 140) {
            if (userNotifyIds.get(10001L) != null) {
                notifyId = userNotifyIds.get(10001L);
            } else {
                notifyId = ++notifyIdSeed;
                userNotifyIds.put(10001L, notifyId);
            }
        } else if (msgType == 150) {
            if (userNotifyIds.get(10000L) != null) {
                notifyId = userNotifyIds.get(10000L);
            } else {
                notifyId = ++notifyIdSeed;
                userNotifyIds.put(10000L, notifyId);
            }
        } else {
            if (userNotifyIds.get(friend.getUid()) != null) {
                notifyId = userNotifyIds.get(friend.getUid());
            } else {
                notifyId = ++notifyIdSeed;
                userNotifyIds.put(friend.getUid(), notifyId);
            }
        }

        if (!shouldVibrate && isNotifyVibrate) {
            notification.vibrate = vibratePattern;
        }

        // Posting under an id that is already shown replaces that notification instead of adding
        // another.
        notificationManager.notify(notifyId, notification);
        wakeLock.release();
    }


    /**
     * Same flow as notifyMessage for an official event, built as system type 170 under key 10005;
     * here the wake lock is taken before the preferences are read.
     */
    protected void notifyOfficialEvent(String meetContent,boolean silentMode,boolean shouldVibrate) {
        if (silentMode == false) {
            return;
        }

        wakeLock.acquire();

        // get user preference for ring sound and vibration.
        boolean isNotifyMessageSound = true;
        boolean isNotifyVibrate = true;

        Map<String, String> pairs = app.getCoreClient().getNotifyStore().loadPrefsByType(app.getLoginUser().getUid(), 0);
        if (pairs != null) {
            if (pairs.get("set_sound_msg") != null) {
                Integer value = Integer.valueOf(pairs.get("set_sound_msg"));
                isNotifyMessageSound = value == 1;
            }

            if (pairs.get("set_vibrator_msg") != null) {
                Integer value = Integer.valueOf(pairs.get("set_vibrator_msg"));
                isNotifyVibrate = value == 1;
            }
        }

        // judge if user had received message from this friend?
        boolean havingReceivedFromFriend = userNotifyCounts.get(10005L) != null;

        if (shouldVibrate && havingReceivedFromFriend == true) {
            shouldVibrate = false;
        }
        Notification notification = buildSystemNotification(170,10005,"官方活动",meetContent);
        // xiaomi devices-specific count settings
        try {
            Object miuiNotification = notification.getClass().getDeclaredField("extraNotification").get(notification);
            miuiNotification.getClass().getDeclaredMethod("setMessageCount", new Class[] { int.class }).invoke(miuiNotification, messageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        applyLedSettings(notification);

        if (!shouldVibrate) {
            if (isNotifyMessageSound) {
                notification.sound = Uri.parse("android.resource://" + getPackageName() + "/2131099650");
            }
        }

        int notifyId = 0;
        if (userNotifyIds.get(10005L) != null) {
            notifyId = userNotifyIds.get(10005L);
        } else {
            notifyId = ++notifyIdSeed;
            userNotifyIds.put(10005L, notifyId);
        }

        if (!shouldVibrate && isNotifyVibrate) {
            notification.vibrate = vibratePattern;
        }

        notificationManager.notify(notifyId, notification);
        wakeLock.release();
    }

    /**
     * Same flow as notifyOfficialEvent but with type 180 and its fixed title; it also uses key
     * 10005, so it replaces an official-event entry and vice versa.
     */
    protected void notifyTrafficBonus(String meetContent,boolean silentMode,boolean shouldVibrate) {
        if (silentMode == false) {
            return;
        }

        wakeLock.acquire();

        // get user preference for ring sound and vibration.
        boolean isNotifyMessageSound = true;
        boolean isNotifyVibrate = true;

        Map<String, String> pairs = app.getCoreClient().getNotifyStore().loadPrefsByType(app.getLoginUser().getUid(), 0);
        if (pairs != null) {
            if (pairs.get("set_sound_msg") != null) {
                Integer value = Integer.valueOf(pairs.get("set_sound_msg"));
                isNotifyMessageSound = value == 1;
            }

            if (pairs.get("set_vibrator_msg") != null) {
                Integer value = Integer.valueOf(pairs.get("set_vibrator_msg"));
                isNotifyVibrate = value == 1;
            }
        }

        // judge if user had received message from this friend?
        boolean havingReceivedFromFriend = userNotifyCounts.get(10005L) != null;

        if (shouldVibrate && havingReceivedFromFriend == true) {
            shouldVibrate = false;
        }
        Notification notification = buildSystemNotification(180,10005,"快去瞅瞅吧！聚微米又送了一大波流量给你！",meetContent);
        // xiaomi devices-specific count settings
        try {
            Object miuiNotification = notification.getClass().getDeclaredField("extraNotification").get(notification);
            miuiNotification.getClass().getDeclaredMethod("setMessageCount", new Class[] { int.class }).invoke(miuiNotification, messageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        applyLedSettings(notification);

        if (!shouldVibrate) {
            if (isNotifyMessageSound) {
                notification.sound = Uri.parse("android.resource://" + getPackageName() + "/2131099650");
            }
        }

        int notifyId = 0;
        if (userNotifyIds.get(10005L) != null) {
            notifyId = userNotifyIds.get(10005L);
        } else {
            notifyId = ++notifyIdSeed;
            userNotifyIds.put(10005L, notifyId);
        }

        if (!shouldVibrate && isNotifyVibrate) {
            notification.vibrate = vibratePattern;
        }

        notificationManager.notify(notifyId, notification);
        wakeLock.release();
    }

    /**
     * Group system notices all go under key 10001, the same id notifyMessage uses for type 140, so
     * the two replace each other on the status bar.
     */
    protected void notifyGroupSystem(Group group, String message, boolean silentMode,boolean shouldVibrate) {
        if (silentMode == false) {
            return;
        }

        wakeLock.acquire();

        // get user preference for ring sound and vibration.
        boolean isNotifyMessageSound = true;
        boolean isNotifyVibrate = true;
        Map<String, String> pairs = app.getCoreClient().getNotifyStore().loadPrefsByType(app.getLoginUser().getUid(), 0);
        if (pairs != null) {
            if (pairs.get("set_sound_msg") != null) {
                Integer value = Integer.valueOf(pairs.get("set_sound_msg"));
                isNotifyMessageSound = value == 1;
            }

            if (pairs.get("set_vibrator_msg") != null) {
                Integer value = Integer.valueOf(pairs.get("set_vibrator_msg"));
                isNotifyVibrate = value == 1;
            }
        }

        Logger.logInfo("--> silent notify:" + shouldVibrate);

        // judge if user had received message from this friend?
        boolean havingReceivedFromFriend = userNotifyCounts.get(10001L) != null;

        if (shouldVibrate && havingReceivedFromFriend == true) {
            shouldVibrate = false;
        }

        Notification notification = buildSystemNotification(140, 10001, "群系统", message);
        // xiaomi devices-specific count settings
        try {
            Object miuiNotification = notification.getClass().getDeclaredField("extraNotification").get(notification);
            miuiNotification.getClass().getDeclaredMethod("setMessageCount", new Class[] { int.class }).invoke(miuiNotification, messageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        applyLedSettings(notification);

        if (!shouldVibrate) {
            if (isNotifyMessageSound) {
                notification.sound = Uri.parse("android.resource://" + getPackageName() + "/2131099650");
            }
        }

        int notifyId = 0;
        if (userNotifyIds.get(10001L) != null) {
            notifyId = userNotifyIds.get(10001L);
        } else {
            notifyId = ++notifyIdSeed;
            userNotifyIds.put(10001L, notifyId);
        }

        if (!shouldVibrate && isNotifyVibrate) {
            notification.vibrate = vibratePattern;
        }

        notificationManager.notify(notifyId, notification);
        wakeLock.release();
    }

    protected void notifyGroupMessage(Message.Mode mode, Group group, String nickname, String messageBody, boolean silentMode,boolean shouldVibrate) {
        if (silentMode == false) {
            return;
        }

        // get user preference for ring sound and vibration.
        boolean isNotifyMessageSound = true;
        boolean isNotifyVibrate = true;
        Map<String, String> pairs = app.getCoreClient().getNotifyStore().loadPrefsByType(app.getLoginUser().getUid(), 0);
        if (pairs != null) {
            if (pairs.get("set_sound_msg") != null) {
                Integer value = Integer.valueOf(pairs.get("set_sound_msg"));
                isNotifyMessageSound = value == 1;
            }

            if (pairs.get("set_vibrator_msg") != null) {
                Integer value = Integer.valueOf(pairs.get("set_vibrator_msg"));
                isNotifyVibrate = value == 1;
            }
        }

        wakeLock.acquire();

        // judge if user had received message from this friend?
        boolean havingReceivedFromGroup = userNotifyCounts.get(group.getGid()) != null;

        if (shouldVibrate && havingReceivedFromGroup == true) {
            shouldVibrate = false;
        }

        Notification notification = buildGroupNotification(mode, group, nickname, messageBody);

        // xiaomi devices-specific count settings
        try {
            Object miuiNotification = notification.getClass().getDeclaredField("extraNotification").get(notification);
            miuiNotification.getClass().getDeclaredMethod("setMessageCount", new Class[] { int.class }).invoke(miuiNotification, messageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // extended settings
        applyLedSettings(notification);

        if (!shouldVibrate) {
            if (isNotifyMessageSound) {
                notification.sound = Uri.parse("android.resource://" + getPackageName() + "/2131099650");
            }
        }

        // here use multiple ids to show many notifications on status bar.
        int notifyId = 0;
        // Group ids live in groupNotifyIds, apart from user ids, but they come from the same
        // increasing seed, so a group and a user never receive the same id.
        if (groupNotifyIds.get(group.getGid()) != null) {
            notifyId = groupNotifyIds.get(group.getGid());
        } else {
            notifyId = ++notifyIdSeed;
        }
        groupNotifyIds.put(group.getGid(), notifyId);
        Logger.logInfo("---> notify id:" + notifyId);

        if (!shouldVibrate && isNotifyVibrate) {
            notification.vibrate = vibratePattern;
        }

        notificationManager.notify(notifyId, notification);
        wakeLock.release();
    }

    /**
     * Cancels any running vibration, then vibrates once for 400 ms; does nothing when no vibrator
     * service was found.
     */
    protected void vibrateAlert() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator.vibrate(400L);
        }
    }

    /**
     * msgType selects the activity the notification opens: 150 SystemMessageActivity, 140
     * SystemGroupMessageActivity, 170 SystemOfficialEventMessageActivity, 180 MainActivity.
     */
    private synchronized Notification buildSystemNotification(int msgType,int uid,String name,String message){
        if(msgType == 150){
            notifyIntent = new Intent(this, SystemMessageActivity.class);
        } else if (msgType == 140) {
            notifyIntent = new Intent(this, SystemGroupMessageActivity.class);
        } else if(msgType == 170){
            notifyIntent = new Intent(this, SystemOfficialEventMessageActivity.class);
        }else if(msgType == 180){
            notifyIntent = new Intent(this, MainActivity.class);
        }

        // set count
        if (userNotifyCounts.get(uid) != null) {
            messageCount = Integer.valueOf(userNotifyCounts.get(uid));
        } else {
            messageCount++;
        }

        userNotifyCounts.put(uid, messageCount);

        String title = getString(R.string.meet_notification_message, name);

        // Ticker cut: contentLen is the first newline position, or 0 when there is none, and
        // becomes 40 whenever that position or the whole length exceeds 40. Example: "hi\nthere"
        // gives "hi [...]", a 50-character line gives its first 40 characters plus " [...]", and a
        // short line stays whole.
        int contentLen = 0;
        contentLen = message.indexOf('\n');
        if (contentLen < 0) {
            contentLen = 0;
        }
        if (contentLen > 40 || message.length() > 40) {
            contentLen = 40;
        }

        String tickerAlert = title + ":" + (contentLen > 0 ? message.substring(0, contentLen) + " [...]" : message);
        // Using the uid as intent data makes intents for different senders differ under
        // Intent.filterEquals, so their PendingIntents are not merged. The time-based request code
        // also changes per call, and FLAG_UPDATE_CURRENT refreshes the extras when an intent does
        // match.
        Uri uri = Uri.parse(String.valueOf(uid));
        notifyIntent.setData(uri);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.putExtra("notify",true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.sb_message)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setTicker(tickerAlert)
                .setNumber(messageCount)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .build();
        return notification;
    }

    private synchronized Notification buildGroupNotification(Message.Mode mode,Group group,String nickname,String messageBody){

        // Every group notification opens GroupChatActivity, with the group id as the data and as
        // the groupchat extra.
        notifyIntent = new Intent(this, GroupChatActivity.class);

        // set count
        if (userNotifyCounts.get(group.getGid()) != null) {
            messageCount = Integer.valueOf(userNotifyCounts.get(group.getGid()));
        } else {
            messageCount++;
        }

        groupNotifyCounts.put(group.getGid(),messageCount);

        String title = group.getName();
        String message;
        // A non-empty nickname is prefixed as "nickname:body"; the ticker then defaults to the
        // group name, a newline and that text.
        if(nickname != null && !nickname.equals("")) {
            message = nickname + ":" + messageBody;
        } else{
            message = messageBody;
        }
        String tickerAlert = title + "\n" + message;

        // set message content
        if (mode == Message.Mode.text) {
            // For text, the ticker becomes the truncated message without the group name. Audio,
            // photo and location replace both text and ticker with a formatted string naming the
            // sender, or the group when no nickname is given.
            int contentLen = 0;
            if (message != null) {
                contentLen = message.indexOf('\n');
                if (contentLen < 0) {
                    contentLen = 0;
                }
                if (contentLen > 40 || message.length() > 40) {
                    contentLen = 40;
                }

                if (contentLen > 0) {
                    tickerAlert = message.substring(0, contentLen) + " [...]";
                } else {
                    tickerAlert = message;
                }
            }
        } else if (mode == Message.Mode.audio) {
            message = getString(R.string.meet_notification_audio_message, nickname == null || nickname.equals("") ? title : nickname);
            tickerAlert = message;
        } else if (mode == Message.Mode.photo) {
            message = getString(R.string.meet_notification_photo_message, nickname == null || nickname.equals("") ? title : nickname);
            tickerAlert = message;
        } else if (mode == Message.Mode.location) {
            message = getString(R.string.meet_notification_location_message, nickname == null || nickname.equals("") ? title : nickname);
            tickerAlert = message;
        }

        Uri uri = Uri.parse(String.valueOf(group.getGid()));
        notifyIntent.setData(uri);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.putExtra("com.lorvofen.wemeet.extra.groupchat", group.getGid());
        notifyIntent.putExtra("notify",true);

        PendingIntent contentIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.sb_message)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setTicker(tickerAlert)
                .setNumber(messageCount)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .build();

        return notification;
    }

    /**
     * Builds the one-to-one notification; burnFlag 1 takes precedence over mode and shows a fixed
     * string naming the sender instead of the body.
     */
    private synchronized Notification buildUserNotification(int msgType,int burnFlag,Message.Mode mode,User friend,String messageBody){

        // set count
        if (userNotifyCounts.get(friend.getUid()) != null) {
            messageCount = userNotifyCounts.get(friend.getUid());
        }
        else{
            messageCount++;
        }

        // Types 150 and 140 store the count under the fixed keys 10000 and 10001 instead of the
        // friend's uid, matching the ids notifyMessage uses for them.
        if (msgType == 150) {
            userNotifyCounts.put(10000L, messageCount);
        } else if (msgType == 140) {
            userNotifyCounts.put(10001L, messageCount);
        } else {
            userNotifyCounts.put(friend.getUid(), messageCount);
        }

        String title = User.getDisplayName(friend);
        String message = messageBody;

        String tickerAlert = "";

        // set message content
        if(burnFlag == 1){
            message = getString(R.string.meet_notification_burn_message, title);
            tickerAlert = message;
        } else if (mode == Message.Mode.text) {
            int contentLen = 0;
            contentLen = messageBody.indexOf('\n');
            if (contentLen < 0) {
                contentLen = 0;
            }
            if (contentLen > 40 || messageBody.length() > 40) {
                contentLen = 40;
            }

            // Unlike the group builder, the text ticker here keeps the sender name as a prefix.
            tickerAlert = title + ":" + (contentLen > 0 ?  messageBody.substring(0, contentLen) + " [...]" : messageBody);
        } else if (mode == Message.Mode.audio) {
            message = getString(R.string.meet_notification_audio_message, title);
            tickerAlert = message;
        } else if (mode == Message.Mode.photo) {
            message = getString(R.string.meet_notification_photo_message, title);
            tickerAlert = message;
        } else if (mode == Message.Mode.location) {
            message = getString(R.string.meet_notification_location_message, title);
            tickerAlert = message;
        }

        // 150 and 100 open SystemMessageActivity with data 10000 or 10002, 140 opens
        // SystemGroupMessageActivity, and any other type opens ChatActivity with the friend's uid
        // as data and chat extra.
        if(msgType == 150){
            notifyIntent = new Intent(this, SystemMessageActivity.class);
            Uri uri = Uri.parse(String.valueOf(10000));
            notifyIntent.setData(uri);

        } else if (msgType == 140) {
            notifyIntent = new Intent(this, SystemGroupMessageActivity.class);
            Uri uri = Uri.parse(String.valueOf(140));
            notifyIntent.setData(uri);

        } else if (msgType == 100) {
            notifyIntent = new Intent(this, SystemMessageActivity.class);
            Uri uri = Uri.parse(String.valueOf(10002));
            notifyIntent.setData(uri);

        } else {
            notifyIntent = new Intent(this, ChatActivity.class);
            Uri uri = Uri.parse(String.valueOf(friend.getUid()));
            notifyIntent.setData(uri);
            notifyIntent.putExtra("com.lorvofen.wemeet.extra.chat", friend.getUid());
        }
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.putExtra("notify",true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.sb_message)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setTicker(tickerAlert)
                .setNumber(messageCount)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .build();
        return notification;
    }

    private void applyLedSettings(Notification notification) {
        // Applies only when the stored LED preference is on: it sets the colour, 300 ms on and
        // 1000 ms off, and FLAG_SHOW_LIGHTS, without which the LED fields are ignored.
        if (WeMeetApplication.getPreferences(this).ledEnabled) {
            notification.ledARGB = 0xffff00ff;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
    }

    /**
     * Removing the count makes the next message from this uid count as new: messageCount is
     * incremented, and notifyMessage no longer clears shouldVibrate.
     */
    public void clearUserNotifyCount(long uid) {
        int index = userNotifyCounts.indexOfKey(uid);
        if (index >= 0) {
            userNotifyCounts.removeAt(index);
        }
    }

    public void clearGroupNotifyCount(long gid) {
        int index = groupNotifyCounts.indexOfKey(gid);
        if (index >= 0) {
            groupNotifyCounts.removeAt(index);
        }
    }

    /**
     * Cancels the shown entry but keeps the id mapping, so the next message for this uid posts
     * under the same id; missing or non-positive ids are ignored.
     */
    public void cancelUserNotification(long uid) {
        Logger.logInfo("--->" + userNotifyIds);
        Integer notifyId = userNotifyIds.get(uid);
        if (notifyId != null && notifyId > 0) {
            notificationManager.cancel(notifyId);
        }
    }

    /**
     * Group counterpart of cancelUserNotification, looking the id up in groupNotifyIds.
     */
    public void cancelGroupNotification(long gid) {
        Integer notifyId = groupNotifyIds.get(gid);
        if (notifyId != null && notifyId > 0) {
            notificationManager.cancel(notifyId);
        }
    }
}
