/*
 * Keeps each account's friend rows in story_relationship, keyed by my_uid and friend_uid, and each
 * friend's profile in story_users, keyed by uid. Every write goes through the writable handle from
 * StoryDatabase and is skipped without notice when the database is read-only, while the two
 * lookups use the readable handle. saveRelation and updateUserInfo run their
 * look-up-then-insert-or-update steps inside one transaction, so a caught exception rolls back
 * every table they touched. roster_letter follows the remark name when one is set and the nickname
 * otherwise, and updateRemarkName and saveRelation both keep that rule.
 */
package com.lorvofen.wemeet.story.core.comment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.core.DbHandle;

public class RelationshipStore {
   private StoryDatabase storyProvider;
    private WeMeetApplication app;
    private Context context;
    public static final Uri uri = Uri.parse("content://com.lorvofen.wemeet.story.core.FriendOfFriend");

    /**
     * Takes the Context from the database object and casts its application context to
     * WeMeetApplication, which throws ClassCastException for any other Application; app is needed
     * to reach the roster DAO in updateRemarkName.
     */
    public RelationshipStore(StoryDatabase storyProvider) {
        this.storyProvider = storyProvider;
        this.context = storyProvider.getAppContext();
        this.app = (WeMeetApplication) context.getApplicationContext();
    }
    /**
     * Only updates an existing row for this pair and never inserts one. A null or empty remark is
     * still written to roster_remark_name, and the letter then comes from the roster user's
     * nickname. If that user is not found, roster_letter keeps its old value.
     */
    public void updateRemarkName(long myUid, long fridendUid, String remarkName) {
        DbHandle helper = storyProvider.getWritableDb();
        if (!helper.getDatabase().isReadOnly()) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("roster_remark_name", remarkName);
                if(remarkName != null && !remarkName.equals("")){
                    cv.put("roster_letter", CommonUtils.getLetterIndex(remarkName));
                }else{
                    // With the remark cleared, the letter falls back to the nickname the roster
                    // DAO holds for this friend under this account.
                    User userInfo = app.getCoreClient().getRosterDao().findRosterUser(myUid, fridendUid);
                    if(userInfo != null){
                        cv.put("roster_letter", CommonUtils.getLetterIndex(userInfo.getNickname()));

                    }
                }
                helper.getDatabase().update("story_relationship", cv, "friend_uid=" + fridendUid + " AND my_uid=" + myUid, null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Saves the relationship to the user and the user's profile into the database
     */
    public void saveRelation(long myUid, User user) {

        // Upserts the relationship row, then the profile row, in one transaction. roster_mode and
        // roster_status are written on both the update and the insert path, while roster_letter
        // depends on whether a remark name is already stored.
        DbHandle helper = storyProvider.getWritableDb();
        if (!helper.getDatabase().isReadOnly()) {
            try {
                helper.getDatabase().beginTransaction();
                ContentValues values = new ContentValues();
                values.put("roster_mode", user.getStatusMode());
                values.put("roster_status", user.getStatusType());

                Cursor fCursor = helper.getDatabase().query("story_relationship", new String[]{"roster_remark_name"}, "friend_uid = " + user.getUid() + " AND my_uid=" + myUid, null, null,
                        null, null);
                // Example: if the stored remark is "Bob", only mode and status change, so the
                // letter derived from the remark survives. If the remark is null or "", the user's
                // letter replaces it.
                if (fCursor.moveToNext()) {
                    //判断用户备注名
                    String remaredName = fCursor.getString(fCursor.getColumnIndex("roster_remark_name"));
                    if (remaredName == null || remaredName.equals("")) {
                        values.put("roster_letter", user.getLetter());
                    }
                    helper.getDatabase().update("story_relationship", values, "friend_uid = " + user.getUid() + " AND my_uid=" + myUid, null);
                } else {
                    // A new row gets its letter, a bindtime from CommonUtils.getCompactTimestamp
                    // and both key columns. The mode and status are already in values.
                    values.put("roster_letter", user.getLetter());
                    values.put("bindtime", CommonUtils.getCompactTimestamp());
                    values.put("friend_uid", user.getUid());
                    values.put("my_uid", myUid);

                    helper.getDatabase().insert("story_relationship", null, values);
                }
                fCursor.close();

                //用户信息插入
                ContentValues userValues = new ContentValues();
                userValues.put("u_nickname", user.getNickname());
                userValues.put("telephone", user.getTelephone());
                userValues.put("u_sign", user.getStatusMessage());
                userValues.put("u_avatar", user.getAvatar());
                // The username is only put when non-null, so an update never overwrites a stored
                // username with null.
                if(user.getUsername() != null){
                    userValues.put("u_username", user.getUsername());
                }
                // The profile is matched on uid. u_addtime is set only on insert, so the
                // first-seen time of an existing user is kept.
                Cursor uCursor = helper.getDatabase().query("story_users", new String[]{"_u_id"}, "uid = ?", new String[]{String.valueOf(user.getUid())}, null,
                        null, null);
                if (uCursor.moveToNext()) {
                    helper.getDatabase().update("story_users", userValues, "uid = ?", new String[]{String.valueOf(user.getUid())});
                } else {
                    userValues.put("uid", user.getUid());
                    userValues.put("u_addtime", System.currentTimeMillis());
                    helper.getDatabase().insert("story_users", null, userValues);
                }
                uCursor.close();

                // Commit happens only if every step above completed. Otherwise the endTransaction
                // in finally discards the changes.
                helper.getDatabase().setTransactionSuccessful();

            } catch (SQLException e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                helper.getDatabase().endTransaction();
            }

        }
    }

    /**
     * Upserts only avatar, nickname and uid (as the string from getUidStr) for this user. It then
     * notifies StoryFeedStore.allUri so observers of the feed list can reload with the new name or
     * avatar.
     */
    public void updateUserInfo(User user) {
        Logger.logInfo("---> update user info-->" + user);
        DbHandle helper = storyProvider.getWritableDb();
        if (!helper.getDatabase().isReadOnly()) {
            try {
                helper.getDatabase().beginTransaction();
                Cursor uCursor = helper.getDatabase().rawQuery("SELECT _u_id FROM story_users as a  WHERE  uid= " + user.getUid(), null);
                //用户信息插入
                ContentValues userValues = new ContentValues();
                userValues.put("u_avatar", user.getAvatar());
                userValues.put("u_nickname", user.getNickname());
                userValues.put("uid", user.getUidStr());
                if (uCursor.moveToNext()) {
                    helper.getDatabase().update("story_users", userValues, "uid= " + user.getUid(), null);
                } else {
                    helper.getDatabase().insert("story_users", null, userValues);
                }
                uCursor.close();

                helper.getDatabase().setTransactionSuccessful();
                context.getContentResolver().notifyChange(StoryFeedStore.allUri, null);

            } catch (SQLException e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                helper.getDatabase().endTransaction();
            }

        }
    }


    /**
     * Returns true only when a row for this pair exists and its roster_status equals the ordinal
     * of RosterPacket.ItemType.both, so stored statuses must use those ordinals. The first row
     * serves only as an existence check.
     */
    public boolean isMutualFriend(long fromUid, long myUid) {
        Cursor fCursor = storyProvider.getReadableDb().getDatabase().query("story_relationship", new String[]{"_roster_id"}, "friend_uid = " + fromUid + " AND my_uid=" + myUid + " AND roster_status=" + RosterPacket.ItemType.both.ordinal(), null, null,
                null, null);
        boolean result = false;
        if (fCursor.moveToNext()) {
            result = true;
        }
        fCursor.close();
        return result;
    }

    /**
     * Whether the friend's roster status is "both" or "from"
     */
    public boolean isMutualOrIncoming(long fromUid, long myUid) {
        // Same check as isMutualFriend, but the status may be the ordinal of either ItemType.both
        // or ItemType.from.
        Cursor fCursor = storyProvider.getReadableDb().getDatabase().query("story_relationship", new String[]{"_roster_id"}, "friend_uid = " + fromUid + " AND my_uid=" + myUid + " AND roster_status IN (" + RosterPacket.ItemType.both.ordinal() + "," + RosterPacket.ItemType.from.ordinal() + ")", null, null,
                null, null);
        boolean result = false;
        if (fCursor.moveToNext()) {
            result = true;
        }
        fCursor.close();
        return result;
    }
}
