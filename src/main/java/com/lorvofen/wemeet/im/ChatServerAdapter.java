/*
 * Wraps an IChatService and exposes one method for each chat action, forwarding the arguments to
 * the matching service call. Every method catches RemoteException, so callers never see remote
 * failures. The void methods just return, and isConnected reports false. Most send methods first
 * write an info log line that includes the stored userId. The forward, notification-clearing,
 * ask-tel, resend and isConnected methods log only on failure. The two caption methods pick
 * between a keyed service call and a plain send, depending on whether both preview and text are
 * non-null.
 */
package com.lorvofen.wemeet.im;

import android.os.RemoteException;
import android.util.Log;

import com.lorvofen.wemeet.im.core.service.IChatService;
import com.lorvofen.wemeet.im.util.Logger;

/**
 * Forwards chat requests to the remote chat service,
 * logging any RemoteException instead of propagating it.
 */
public class ChatServerAdapter {

    /**
     * tag name for logging
     */
    private static final String TAG = "WeMeet.ChatServerAdapter";

    /**
     * the chat service bind to this adapter
     */
    private IChatService chatService;
    /**
     * The owner's account id as given to the constructor. The shown methods use it only in log
     * text, never as a recipient. Recipients always come from each method's uid or groupId
     * argument.
     */
    private long userId;

    /**
     * service is stored without a null check. The methods dereference it and catch only
     * RemoteException, so a null service makes each later call throw NullPointerException to the
     * caller.
     */
    public ChatServerAdapter(IChatService service, long userId) {
        Logger.logInfoTag(TAG, "New XMPPChatServiceAdapter construced");
        this.chatService = service;
        this.userId = userId;
    }

    /**
     * send a message through remote chat service
     */

    public void sendAudioMessage(long uid, String filePath, int duration) {
        // The info line is written before the remote call, so it appears even when the call then
        // fails.
        try {
            Logger.logInfoTag(TAG, "Called sendAudioMessage(): " + userId
                    + ": " + filePath);
            chatService.sendAudio(uid, filePath, duration);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendBurnAudioMessage(long uid, String filePath, int duration) {
        try {
            Logger.logInfoTag(TAG,
                    "Called sendBurnAudioMessage(): " + userId + ": "
                            + filePath);
            chatService.sendBurnAudio(uid, filePath, duration);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }


    /**
     * Unlike sendMsgRead, no message id is passed to the service here.
     */
    public void sendLatestMsgRead() {
        try {
            Logger.logInfoTag(TAG, "Called sendTextMsgRead(): " + userId);
            chatService.sendLatestReadReceipt();
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    /**
     * messageId is forwarded unchanged as the id for the read receipt.
     */
    public void sendMsgRead(long messageId) {
        try {
            Logger.logInfoTag(TAG, "Called sendMsgRead(): " + userId + ": "
                    + messageId);
            chatService.sendReadReceipt(messageId);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendBurnMessage(long uid, String msgToSend) {
        try {
            Logger.logInfoTag(TAG, "Called sendBurnMessage(): " + userId + ": "
                    + msgToSend);
            chatService.sendBurnText(uid, msgToSend);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendBurnScreenshotMessage(long uid, String msgToSend) {
        try {
            Logger.logInfoTag(TAG, "Called sendBurnScreenshotMessage(): "
                    + userId + ": " + msgToSend);
            chatService.sendBurnScreenshot(uid, msgToSend);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendMessage(long uid, String text) {
        try {
            Logger.logInfoTag(TAG, "Called sendMessage(): " + userId + ": "
                    + text);
            chatService.sendText(uid, text);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    /**
     * The service takes the arguments in a different order: msgId first and receivers last. Keep
     * the swap if either signature changes.
     */
    public void forwardToUsers(String receivers, String fromType, int msgId) {
        try {
            chatService.forwardToUsers(msgId, fromType, receivers);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void forwardToGroups(String receivers, String fromType, int msgId) {
        try {
            chatService.forwardToGroups(msgId, fromType, receivers);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    /**
     * canBurn is passed through as an int with no range check here.
     */
    public void sendBurnPhotoMessage(long uid, String[] picPath, int canBurn) {
        try {
            Logger.logInfoTag(TAG, "Called sendBurnPhotoMessage(): " + userId
                    + ": " + picPath);
            chatService.sendBurnPhotos(uid, picPath, canBurn);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendPhotoMessage(long uid, String[] picPath) {
        try {
            Logger.logInfoTag(TAG, "Called sendPhotoMessage(): " + userId
                    + ": " + picPath);
            chatService.sendPhotos(uid, picPath);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    /**
     * groupId identifies the target group, not a user. The group variants below follow the same
     * rule.
     */
    public void sendGroupMessage(long groupId, String text) {
        try {
            Logger.logInfoTag(TAG, "Called sendGroupMessage(): " + userId
                    + ": " + text);
            chatService.sendGroupText(groupId, text);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    /**
     * width and height are forwarded as given. No scaling or validation happens here.
     */
    public void sendGroupEmoticonMessage(long groupId, String emoticonId,
                                         double width, double height) {
        try {
            Logger.logInfoTag(TAG, "Called sendGroupMessendGroupEmoticonMessagesage(): " +
                    userId + ": " + emoticonId);
            chatService.sendGroupEmoticon(groupId, emoticonId, width, height);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }


    /**
     * atUids is the list of mentioned users. Its length is logged, not its contents.
     */
    public void sendGroupAtMessage(long groupId, long[] atUids,
                                    String text) {
        try {
            // atUids.length is read before the try body reaches the service. A null array throws
            // NullPointerException here, and that exception is not caught.
            Logger.logInfoTag(TAG, "Called sendGroupAtMessage(): " + userId
                    + ": " + text + " at:" + atUids.length);
            chatService.sendGroupAtText(groupId, atUids, text);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    /**
     * lat, lon, addr and url are forwarded unchanged. Only addr is logged.
     */
    public void sendLocationMessage(long uid, double lat, double lon,
                                     String addr, String url) {
        try {
            Logger.logInfoTag(TAG, "Called sendLocationMessage(): " + userId
                    + ": " + addr);
            chatService.sendLocation(uid, lat, lon, addr, url);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendGroupLocationMessage(long groupId, double lat,
                                          double lon, String addr, String url) {
        try {
            Logger.logInfoTag(TAG, "Called sendGroupLocationMessage(): "
                    + userId + ": " + addr);
            chatService.sendGroupLocation(groupId, lat, lon, addr, url);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }

    }

    public void sendGroupAudioMessage(long groupId, String filePath, int duration) {
        try {
            Logger.logInfoTag(TAG, "Called sendGroupMessage(): " + userId
                    + ": " + filePath);
            chatService.sendGroupAudio(groupId, filePath, duration);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendGroupPhotoMessage(long groupId, String[] pathes) {
        try {
            Logger.logInfoTag(TAG, "Called sendGroupMessage(): " + userId
                    + ": " + pathes);
            chatService.sendGroupPhotos(groupId, pathes);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    /**
     * The log line includes both the sender's userId and the recipient uid.
     */
    public void sendEmoticonMessage(long uid, String emoticonId,
                                     double width, double height) {
        try {
            Logger.logInfoTag(TAG, "Called sendEmoticonMessage(): " + userId
                    + ": " + uid + "emoticonId: " + emoticonId);
            chatService.sendEmoticon(uid, emoticonId, width, height);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendBurnEmoticonMessage(long uid, String emoticonId,
                                        double width, double height) {
        try {
            Logger.logInfoTag(TAG, "Called sendEmoticonMessage(): " + userId
                    + ": " + uid + "emoticonId: " + emoticonId);
            chatService.sendBurnEmoticon(uid, emoticonId, width, height);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    /**
     * Also the fallback that sendBurnVideoWithCaption uses when preview or text is null.
     */
    public void sendVideoMessage(long uid, String filePath, int durationS) {
        try {
            Logger.logInfoTag(TAG,
                    "Called sendBurnVideoMessage(): " + userId + ": "
                            + filePath);
            chatService.sendVideo(uid, filePath, durationS);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendPhotoWithCaption(long uid, String[] pathes, int durationS,
                                     String preview, String text) {
        // Without both preview and text, the caption is not sent and the photos go through the
        // burn-photo path; otherwise only the first path is sent with the caption.
        if (preview == null || text == null) {
            // durationS is passed here as sendBurnPhotoMessage's canBurn argument.
            sendBurnPhotoMessage(uid, pathes, durationS);
        } else {
            // A null pathes array sends nothing and logs nothing. A non-null empty array throws
            // ArrayIndexOutOfBoundsException at pathes[0], and that exception is not caught.
            if (pathes != null) {
                try {
                    Logger.logInfoTag(TAG,
                            "Called sendBurnPhotoMessage(): " + userId + ": "
                                    + pathes[0]);

                    // Only the first path is sent. For example, three paths plus preview and text
                    // send just pathes[0] with the caption.
                    chatService.sendPhotoWithKeys(uid, pathes[0], durationS, preview,
                            text);
                } catch (RemoteException e) {
                    Log.e(TAG, "caught RemoteException: " + e.getMessage());
                }
            }
        }
    }

    public void sendBurnVideoWithCaption(long uid, String filePath,
                                         int durationS, String preview, String text) {
        // Both preview and text must be non-null for the keyed call. If only preview is set, for
        // example, the video goes through sendVideoMessage and neither caption value is sent.
        if (preview != null && text != null) {
            try {
                Logger.logInfoTag(TAG,
                        "Called sendBurnVideoMessage(): " + userId + ": "
                                + filePath);
                chatService.sendVideoWithKeys(uid, filePath, durationS, preview, text);
            } catch (RemoteException e) {
                Log.e(TAG, "caught RemoteException: " + e.getMessage());
            }
        } else {
            sendVideoMessage(uid, filePath, durationS);
        }
    }

    /**
     * Forwards the id with no info logging. A failure is logged under TAG.
     */
    public void sendAskTel(long id) {
        try {
            chatService.sendAskTel(id);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    /**
     * On failure this prints the stack trace instead of logging under TAG.
     */
    public void clearUserNotification(long id) {
        try {
            chatService.clearUserNotification(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts false, so a remote failure and a "not connected" answer both return false and cannot
     * be told apart.
     */
    public boolean isConnected() {
        boolean status = false;
        try {
            status = chatService.isConnected();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * state is forwarded unchanged, and nothing is logged before the call.
     */
    public void resendBurnMessage(int state) {
        try {
            chatService.resendBurnMessage(state);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    /**
     * Like clearUserNotification, a failure here only prints the stack trace.
     */
    public void clearGroupNotification(long id) {
        try {
            chatService.clearGroupNotification(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
