package com.lorvofen.wemeet.im.core.service;

import com.lorvofen.wemeet.im.ui.im.MessageServiceCallback;

/**
 * Binder interface of the core service for the roster side: connection state and its listeners,
 * forwarding and media sends. Bound with action com.lorvofen.wemeet.service.msg and no data.
 */
interface MessageService {

    String getDisconnectReason();

    void addRosterEntry(long id, String nickname, String avatar, String applyMessage, String category);

    void clearUserNotification(long id);

    boolean acceptSubscription(long id, String nickname);

    void removeFriend(long id, int authSpam);

    void requestRooms();

    void connect();

    void registerListener(MessageServiceCallback callback);

    void unregisterListener(MessageServiceCallback callback);

    int getStatus();

    void forwardToUsers(int msgId, String fromType, String receivers);

    void forwardToGroups(int msgId, String fromType, String receivers);

    void sendBurnPhotos(long uid, in String[] paths, int canBurn);

    void sendVideo(long uid, String path, int duration);

    void sendVideoWithKeys(long uid, String path, int duration, String preview, String text);

    void sendBurnVideoWithKeys(long uid, String path, int duration, String preview, String text);
}
