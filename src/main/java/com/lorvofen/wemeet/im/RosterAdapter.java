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
	 * @param _service
	 */
	public RosterAdapter(MessageService _service)
	{
		Logger.logInfoTag(TAG, "New RosterServiceAdapter construced");
		this.rosterService = _service;
	}
	
	/**
	 * get the last disconnect reason, or an empty string on failure
	 * @return
	 */
	public String getStatusText()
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


    public void updateContact(long id,String token,String token1,String token2,String token3)
    {
        try {
            rosterService.addRosterEntry(id,token,token1,token2,token3);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void removeContact(long id)
    {
        try {
        	rosterService.clearUserNotification(id);
        } catch (RemoteException e) {
        	Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }
    public boolean checkContact(long id, String token)
    {
        boolean result = false;
        // Defaults to false when the remote call fails.
        try {
            result = rosterService.acceptSubscription(id,token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void updateStatus(long id, int token)
    {
        try {
        	rosterService.removeFriend(id,token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public void refreshRoster()
    {
        try {
        	rosterService.requestRooms();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public void syncRoster()
    {
        try {
        	rosterService.connect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void registerCallback(MessageServiceCallback callback)
    {
        // A null service is caught here too, so registering before the service is bound is
        // silently ignored.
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
            // The remote status is used as an ordinal index; a value outside the enum range throws
            // ArrayIndexOutOfBoundsException, which is not caught.
            return ConnectionStateConstants.values()[rosterService.getStatus()];
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reached only after a RemoteException, so a failed call reads as offline.
        return ConnectionStateConstants.OFFLINE;
    }
    
    public boolean isOnline()
    {
    	// Any state other than ONLINE, including a failed lookup, counts as not online.
    	return (getConnectionState() == ConnectionStateConstants.ONLINE);
    }

    public void acceptFriendRequest(String mId, String InviteNotice, int type) {
        try {
        	rosterService.forwardToUsers(type,InviteNotice, mId);
        } catch (RemoteException e) {
        	Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
        
    }

    public void rejectFriendRequest(String mId, String InviteNotice, int type) {
        try {
        	rosterService.forwardToGroups(type, InviteNotice, mId);
        } catch (RemoteException e) {
        	Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendBurnPhotoMessage(long muid, String[] picPath, int canBurn) {
        try {
            // Logging the array prints its object reference, not the file paths.
            Logger.logInfoTag(TAG, "Called sendBurnPhotoMessage(): recv uid: " + muid + ": " + picPath);
            rosterService.sendBurnPhotos(muid, picPath, canBurn);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendBurnVideoMessage(long muid, String filePath, int durationS) {
        try {
            Logger.logInfoTag(TAG, "Called sendBurnVideoMessage(): " + filePath);
            rosterService.sendVideo(muid, filePath, durationS);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendVideoWithCaption(long muid, String filePath, int durationS, String preview, String text) {
        try {
            Logger.logInfoTag(TAG, "Called sendBurnPhotoMessage(): " + filePath);
            rosterService.sendVideoWithKeys(muid,filePath, durationS, preview, text);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    public void sendBurnVideoWithCaption(long muid, String filePath, int durationS,String token, String token1) {
        try {
            Logger.logInfoTag(TAG, "Called sendBurnVideoMessage(): " + filePath);
            rosterService.sendBurnVideoWithKeys(muid,filePath, durationS, token, token1);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

}
