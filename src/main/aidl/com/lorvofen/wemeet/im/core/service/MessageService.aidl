package com.lorvofen.wemeet.im.core.service;

import com.lorvofen.wemeet.im.ui.im.MessageServiceCallback;

/**
 * Binder interface of the core service for the roster side: connection state and its listeners,
 * forwarding and media sends. Bound with action com.lorvofen.wemeet.service.msg and no data.
 */
interface MessageService {

    String getToken();

    void sendCustomMessage(long id, String token, String token1, String token2, String token3);

    void leaveSession(long id);

    boolean hasMessage(long id, String token);

    void setSessionMode(long id, int mode);

    void connect();

    void disconnect();

    void registerListener(MessageServiceCallback callback);

    void unregisterListener(MessageServiceCallback callback);

    int getStatus();

    void notifyEvent(int fromType, String fromId, String to);

    void updateNotice(int fromType, String fromId, String to);

    void deleteMessages(long uid, in String[] paths, int canBurn);

    void sendTextMessage(long uid, String path, int duration);

    void sendMediaMessage(long uid, String path, int duration, String preview, String text);

    void recallMessage(long uid, String path, int duration, String preview, String text);
}
