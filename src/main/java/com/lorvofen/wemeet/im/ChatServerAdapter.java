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
    private long userId;

    /**
     * The stored userId is used only in log messages, never passed to the service.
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
        // Every call below catches RemoteException and logs it, so callers get no signal that the
        // remote call failed.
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


    public void sendTextMsgRead() {
        try {
            Logger.logInfoTag(TAG, "Called sendTextMsgRead(): " + userId);
            chatService.sendLatestReadReceipt();
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendMsgRead(long mCuid) {
        try {
            Logger.logInfoTag(TAG, "Called sendMsgRead(): " + userId + ": "
                    + mCuid);
            chatService.sendReadReceipt(mCuid);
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

    public void sendMessage(long mCuid, String pMsgArg) {
        try {
            Logger.logInfoTag(TAG, "Called sendMessage(): " + userId + ": "
                    + pMsgArg);
            chatService.sendText(mCuid, pMsgArg);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void acceptFriendRequest(String mId, String InviteNotice, int type) {
        try {
            chatService.forwardToUsers(type, InviteNotice, mId);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void rejectFriendRequest(String mId, String InviteNotice, int type) {
        try {
            chatService.forwardToGroups(type, InviteNotice, mId);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendBurnPhotoMessage(long muid, String[] picPath, int canBurn) {
        try {
            // Logging the array prints its object reference, not the file paths.
            Logger.logInfoTag(TAG, "Called sendBurnPhotoMessage(): " + userId
                    + ": " + picPath);
            chatService.sendBurnPhotos(muid, picPath, canBurn);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendPhotoMessage(long muid, String[] picPath) {
        try {
            Logger.logInfoTag(TAG, "Called sendPhotoMessage(): " + userId
                    + ": " + picPath);
            chatService.sendPhotos(muid, picPath);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendGroupMessage(long mGroupId, String pMsgArg) {
        try {
            Logger.logInfoTag(TAG, "Called sendGroupMessage(): " + userId
                    + ": " + pMsgArg);
            chatService.sendGroupText(mGroupId, pMsgArg);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendGroupEmoticonMessage(long mGroupID, String mEmoticonId,
                                         double lat, double lon) {
        try {
            Logger.logInfoTag(TAG, "Called sendGroupMessendGroupEmoticonMessagesage(): " +
                    userId + ": " + mEmoticonId);
            chatService.sendGroupEmoticon(mGroupID, mEmoticonId, lat, lon);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }


    public void sendGroupAtMessage(long mGroupId, long[] pMsgAtArg,
                                    String pMsg) {
        try {
            Logger.logInfoTag(TAG, "Called sendGroupAtMessage(): " + userId
                    + ": " + pMsg + " at:" + pMsgAtArg.length);
            chatService.sendGroupAtText(mGroupId, pMsgAtArg, pMsg);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendLocationMessage(long u, double lat, double lon,
                                     String addr, String url) {
        try {
            Logger.logInfoTag(TAG, "Called sendLocationMessage(): " + userId
                    + ": " + addr);
            chatService.sendLocation(u, lat, lon, addr, url);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendGroupLocationMessage(long mGroupId, double lat,
                                          double lon, String addr, String url) {
        try {
            Logger.logInfoTag(TAG, "Called sendGroupLocationMessage(): "
                    + userId + ": " + addr);
            chatService.sendGroupLocation(mGroupId, lat, lon, addr, url);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }

    }

    public void sendBurnGroupMessage(long mGroupId, String filePath, int type) {
        try {
            Logger.logInfoTag(TAG, "Called sendGroupMessage(): " + userId
                    + ": " + filePath);
            chatService.sendGroupAudio(mGroupId, filePath, type);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendGroupPhotoMessage(long mGroupId, String[] pathes) {
        try {
            Logger.logInfoTag(TAG, "Called sendGroupMessage(): " + userId
                    + ": " + pathes);
            chatService.sendGroupPhotos(mGroupId, pathes);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendEmoticonMessage(long mCuid, String mEmoticonId,
                                     double lat, double lon) {
        try {
            Logger.logInfoTag(TAG, "Called sendEmoticonMessage(): " + userId
                    + ": " + mCuid + "emoticonId: " + mEmoticonId);
            chatService.sendEmoticon(mCuid, mEmoticonId, lat, lon);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendBurnEmoticonMessage(long mCuid, String mEmoticonId,
                                        double lat, double lon) {
        try {
            Logger.logInfoTag(TAG, "Called sendEmoticonMessage(): " + userId
                    + ": " + mCuid + "emoticonId: " + mEmoticonId);
            chatService.sendBurnEmoticon(mCuid, mEmoticonId, lat, lon);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendVideoMessage(long muid, String filePath, int durationS) {
        try {
            Logger.logInfoTag(TAG,
                    "Called sendBurnVideoMessage(): " + userId + ": "
                            + filePath);
            chatService.sendVideo(muid, filePath, durationS);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendPhotoWithCaption(long muid, String[] pathes, int durationS,
                                     String preview, String text) {
        // Without both preview and text, the caption is not sent and the photos go through the
        // burn-photo path; otherwise only the first path is sent with the caption.
        if (preview == null || text == null) {
            sendBurnPhotoMessage(muid, pathes, durationS);
        } else {
            // A null path array sends nothing; an empty one throws ArrayIndexOutOfBoundsException,
            // which is not caught.
            if (pathes != null) {
                try {
                    Logger.logInfoTag(TAG,
                            "Called sendBurnPhotoMessage(): " + userId + ": "
                                    + pathes[0]);

                    chatService.sendPhotoWithKeys(muid, pathes[0], durationS, preview,
                            text);
                } catch (RemoteException e) {
                    Log.e(TAG, "caught RemoteException: " + e.getMessage());
                }
            }
        }
    }

    public void sendBurnVideoWithCaption(long muid, String filePath,
                                         int durationS, String preview, String text) {
        // Without both preview and text, the caption is dropped and a plain video send is made.
        if (preview != null && text != null) {
            try {
                Logger.logInfoTag(TAG,
                        "Called sendBurnVideoMessage(): " + userId + ": "
                                + filePath);
                chatService.sendVideoWithKeys(muid, filePath, durationS, preview, text);
            } catch (RemoteException e) {
                Log.e(TAG, "caught RemoteException: " + e.getMessage());
            }
        } else {
            sendVideoMessage(muid, filePath, durationS);
        }
    }

    public void leaveChatRoom(long id) {
        try {
            chatService.sendAskTel(id);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void clearSession(long id) {
        try {
            chatService.clearUserNotification(id);
        } catch (RemoteException e) {
            // Failures here only print a stack trace instead of logging under TAG.
            e.printStackTrace();
        }
    }


    public boolean isConnected() {
        // Returns false when the remote call fails, the same as being disconnected.
        boolean status = false;
        try {
            status = chatService.isConnected();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return status;
    }

    public void markAllRead(int state) {
        try {
            chatService.resendBurnMessage(state);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void deleteMessage(long id) {
        try {
            chatService.clearGroupNotification(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
