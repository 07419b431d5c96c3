/*
 * Wraps a MessageService and forwards roster, connection, listener and media calls to it. Every
 * method catches RemoteException and returns a default instead. The defaults are an empty string
 * from getDisconnectReason, false from acceptSubscription, and OFFLINE from getConnectionState,
 * which isOnline builds on. The two callback methods also swallow NullPointerException, so a null
 * service there is only printed. No user id is stored, and every recipient comes from the method
 * arguments.
 */
package com.lorvofen.wemeet.im;

import android.os.RemoteException;
import android.util.Log;

import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.ui.im.MessageServiceCallback;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.ConnectionStateConstants;

/**
 * Forwards roster requests to the remote roster service.
 *
 */
public class RosterAdapter {
    
    /**
     * tag name for logging
     */
	private static final String TAG = "WeMeet.RosterAdapter";

    /** 
     * the Roster service conneted to this adapter
     */
	private MessageService rosterService;
    
	/**
	 * constructor for roster adapter
	 * @param service
	 */
	public RosterAdapter(MessageService service)
	{
		// The service is stored without a null check. Only registerCallback and unregisterCallback
		// catch the NullPointerException that a null service would cause.
		Logger.logInfoTag(TAG, "New RosterServiceAdapter construced");
		this.rosterService = service;
	}
	
	/**
	 * get the last disconnect reason, or an empty string on failure
	 * @return
	 */
	public String getDisconnectReason()
	{
		try {
            // A remote failure returns an empty string, so callers cannot tell failure from an
            // empty reason.
            return rosterService.getDisconnectReason();
        } catch (RemoteException e) {
            e.printStackTrace();
            return "";
        }
	}


    /**
     * Forwards all five arguments in the same order. A failure is printed, and the caller is not
     * told.
     */
    public void addRosterEntry(long id,String nickname,String avatar,String applyMessage,String category)
    {
        try {
            rosterService.addRosterEntry(id,nickname,avatar,applyMessage,category);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void clearUserNotification(long id)
    {
        try {
        	rosterService.clearUserNotification(id);
        } catch (RemoteException e) {
        	Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }
    /**
     * acceptSubscription reports the service's answer. A failed remote call yields false, the same
     * result as a refusal.
     */
    public boolean acceptSubscription(long id, String nickname)
    {
        boolean result = false;
        try {
            result = rosterService.acceptSubscription(id,nickname);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * authSpam is forwarded unchanged, alongside the friend's id.
     */
    public void removeFriend(long id, int authSpam)
    {
        try {
        	rosterService.removeFriend(id,authSpam);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public void requestRooms()
    {
        try {
        	rosterService.requestRooms();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public void connect()
    {
        try {
        	rosterService.connect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The NullPointerException catch covers a null rosterService, so registering against a missing
     * service only prints a stack trace.
     */
    public void registerCallback(MessageServiceCallback callback)
    {
        try {
        	rosterService.registerListener(callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        catch (NullPointerException re) {
            re.printStackTrace();
        }
    }

    public void unregisterCallback(MessageServiceCallback callback)
    {
        try {
            rosterService.unregisterListener(callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        catch (NullPointerException re) {
            re.printStackTrace();
        }
    }

    public ConnectionStateConstants getConnectionState()
    {

        try {
            // The service status is used as an ordinal into ConnectionStateConstants. For example,
            // a status of 0 maps to the first declared constant. A status outside 0 to
            // values().length-1 throws ArrayIndexOutOfBoundsException, which is not caught.
            return ConnectionStateConstants.values()[rosterService.getStatus()];
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reached only after a RemoteException.
        return ConnectionStateConstants.OFFLINE;
    }
    
    public boolean isOnline()
    {
    	// Because failures map to OFFLINE, a remote error reads as not online.
    	return (getConnectionState() == ConnectionStateConstants.ONLINE);
    }

    public void forwardToUsers(String receivers, String fromType, int msgId) {
        try {
        	// msgId goes first and receivers last, matching the service's parameter order rather
        	// than this method's.
        	rosterService.forwardToUsers(msgId,fromType, receivers);
        } catch (RemoteException e) {
        	Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
        
    }

    public void forwardToGroups(String receivers, String fromType, int msgId) {
        try {
        	rosterService.forwardToGroups(msgId, fromType, receivers);
        } catch (RemoteException e) {
        	Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendBurnPhotoMessage(long uid, String[] picPath, int canBurn) {
        try {
            Logger.logInfoTag(TAG, "Called sendBurnPhotoMessage(): recv uid: " + uid + ": " + picPath);
            rosterService.sendBurnPhotos(uid, picPath, canBurn);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendBurnVideoMessage(long uid, String filePath, int durationS) {
        try {
            Logger.logInfoTag(TAG, "Called sendBurnVideoMessage(): " + filePath);
            // Forwards to the service's sendVideo, not to a burn-specific call.
            rosterService.sendVideo(uid, filePath, durationS);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendVideoWithCaption(long uid, String filePath, int durationS, String preview, String text) {
        try {
            Logger.logInfoTag(TAG, "Called sendBurnPhotoMessage(): " + filePath);
            // preview and text are passed through even when null. There is no fallback to a plain
            // video send here.
            rosterService.sendVideoWithKeys(uid,filePath, durationS, preview, text);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendBurnVideoWithCaption(long uid, String filePath, int durationS,String preview, String text) {
        try {
            Logger.logInfoTag(TAG, "Called sendBurnVideoMessage(): " + filePath);
            // Uses sendBurnVideoWithKeys with preview and text unchecked. Unlike
            // ChatServerAdapter.sendBurnVideoWithCaption, there is no fallback when either value
            // is null.
            rosterService.sendBurnVideoWithKeys(uid,filePath, durationS, preview, text);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

}
