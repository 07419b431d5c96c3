/*
 * Keeps a local table of phone contacts (wowo_local_user) and answers queries over it for the
 * messaging features. syncPhoneContacts reads the device's contact list and then a second contact
 * source, normalizes each number, and upserts the rows by telephone in saveLocalUsers. It then
 * notifies PHONE_URI, which the cursors from queryFriendCandidates and queryUngroupedUsers watch.
 * Those queries and searchLocalUsers join the table with wowo_users, wowo_apply, wowo_rosters or
 * wowo_group_rel to leave out people already on the roster or in a group. readPhoneUser and
 * readUser turn the resulting cursors into entities.
 */
package com.lorvofen.wemeet.im.core.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.im.core.DatabaseHelper;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.SqliteWrapper;
import com.lorvofen.wemeet.im.core.entity.account.ApplyUser;
import com.lorvofen.wemeet.im.core.entity.account.PhoneUser;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalUserDao {

    /**
     * Shared change URI: cursors register on it, and syncPhoneContacts notifies it after a sync so
     * that observers reload.
     */
    public static final Uri PHONE_URI = Uri.parse("content://com.lorvofen.wemeet.core.provider.phone");

    /**
     * Source of the readable and writable database wrappers used by every query here; the
     * constructor also takes the Context from it.
     */
    private DatabaseHelper dbProvider;

    private Context context;

    public LocalUserDao(final ImDatabaseHelper dbProvider) {
        this.dbProvider = dbProvider;
        this.context = dbProvider.getContext();

    }

    /**
     * Column order matters: readSimContacts reads these by position, with index 0 as the name and
     * index 1 as the number.
     */
    private static final String [] CONTACT_PROJECTION = new String[] {
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    }; //读取通讯录

    /**
     * Expects the columns of searchLocalUsers or queryFriendCandidates. localName feeds both the
     * nickname and the apply remark. The LEFT JOIN leaves friend_uid NULL when there is no
     * matching apply row, and that reads back as 0, so the apply user is attached only when a real
     * uid is present.
     */
    public static PhoneUser readPhoneUser(Cursor cursor) {
        PhoneUser phoneUser = new PhoneUser();
        phoneUser.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        phoneUser.setTelephone(cursor.getString(cursor.getColumnIndex("local_telephone")));
        phoneUser.setAvatarUri(cursor.getString(cursor.getColumnIndex("avatar_uri")));
        phoneUser.setNickname(cursor.getString(cursor.getColumnIndex("localName")));
        phoneUser.setLetter(cursor.getString(cursor.getColumnIndex("local_letter")));


        ApplyUser applyUser = new ApplyUser();
        applyUser.setUid(cursor.getLong(cursor.getColumnIndex("friend_uid")));
        applyUser.setApplyStatus(cursor.getInt(cursor.getColumnIndex("apply_status")));
        applyUser.setApplyDirection(cursor.getInt(cursor.getColumnIndex("apply_direction")));
        applyUser.setApplyType(cursor.getInt(cursor.getColumnIndex("apply_type")));
        applyUser.setApplyMessage(cursor.getString(cursor.getColumnIndex("apply_message")));
        applyUser.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
        applyUser.setAvatar(cursor.getString(cursor.getColumnIndex("u_avatar")));
        applyUser.setApplyRemark(cursor.getString(cursor.getColumnIndex("localName")));

        if(applyUser.getUid() > 0) {
            phoneUser.setApplyUser(applyUser);
        }
        return phoneUser;
    }



    /**
     * Returns null instead of a cursor when the database reports read-only. The filter is wrapped
     * as %filter% and bound three times, matching local nickname, local telephone or server
     * nickname. Numbers whose user has a roster status of both or from are excluded. Rows with an
     * apply record sort first, newest apply id first, then by letter.
     */
    public Cursor searchLocalUsers(long _uid, String filter) {
        SqliteWrapper db = dbProvider.getReadableDb();
        if(db.getDatabase().isReadOnly()) {
            return null;
        }

        String sql =
                "SELECT a._id, a.avatar_uri,a.local_nickname as localName, a.local_letter, a.local_telephone, b.u_nickname as friendName, b.u_avatar "
                        + ", c._id, c.friend_uid, c.apply_status,c.apply_message,"
                        + " c.apply_direction,c.apply_type,c.nickname, c.apply_bindtime FROM wowo_local_user as a "
                        + " LEFT JOIN wowo_users as b ON a.local_telephone = b.telephone"
                        + " LEFT JOIN wowo_apply as c ON b.uid = c.friend_uid  AND  c.my_uid = " +_uid+" AND c.apply_type == 2 "
                        + " WHERE a.local_telephone NOT IN"
                        + "(SELECT telephone FROM wowo_users AS b "
                        + " LEFT JOIN wowo_rosters as "
                        + " c ON b.uid = c.friend_uid AND c.my_uid = "
                        + _uid+ " WHERE c.roster_status IN ("+ RosterPacket.ItemType.both.ordinal()+ ", " + RosterPacket.ItemType.from.ordinal() + ") ) "
                        + "  AND (a.local_nickname LIKE ? OR a.local_telephone LIKE ? OR b.u_nickname LIKE ? )"
                        + " ORDER BY c._id DESC, a.local_letter ASC";
        String like = "%" + filter + "%";
        Cursor cursor = db.getDatabase().rawQuery(sql, new String[]{like, like, like});

        return cursor;
    }
    /**
     * Same join and roster exclusion as searchLocalUsers, but with no text filter. The cursor is
     * registered on PHONE_URI, so a later syncPhoneContacts notification tells its observer to
     * requery.
     */
    public Cursor queryFriendCandidates(long _uid) {
        SqliteWrapper db = dbProvider.getReadableDb();
        if(db.getDatabase().isReadOnly()) {
            return null;
        }

        String sql =
                "SELECT a._id, a.avatar_uri, a.local_nickname as localName, a.local_letter, a.local_telephone, b.u_nickname as friendName, b.u_avatar "
                        + ", c._id, c.friend_uid, c.apply_status,c.apply_message,"
                        + " c.apply_direction,c.apply_type,c.nickname, c.apply_bindtime FROM wowo_local_user as a "
                        + " LEFT JOIN wowo_users as b ON a.local_telephone = b.telephone"
                        + " LEFT JOIN wowo_apply as c ON b.uid = c.friend_uid  AND  c.my_uid = " +_uid+" AND c.apply_type == 2 "
                        + " WHERE a.local_telephone NOT IN"
                        + "(SELECT telephone FROM wowo_users AS b "
                        + " LEFT JOIN wowo_rosters as "
                        + " c ON b.uid = c.friend_uid AND c.my_uid = "
                        + _uid+ " WHERE c.roster_status IN ("+ RosterPacket.ItemType.both.ordinal()+ ", " + RosterPacket.ItemType.from.ordinal() + ") ) "
                        + "  ORDER BY c._id DESC, a.local_letter ASC";
        Logger.logInfo("-->"+sql);
        Cursor cursor = db.getDatabase().rawQuery(sql, null);
        cursor.setNotificationUri(context.getContentResolver(), PHONE_URI);
        return cursor;
    }

    /**
     * Keyset paging: offset is the last _id already seen, not a row count. For example, offset 0
     * with limit 20 returns ids after 0 in ascending order, and passing the last returned _id
     * fetches the next page. Returns null when the database is read-only, and an empty list when
     * nothing is left.
     */
    public synchronized List<PhoneUser> loadLocalUsersPage(long _uid, long offset, int limit) {
        SqliteWrapper db = dbProvider.getReadableDb();
        List<PhoneUser> phoneUserList = null;
        if(!db.getDatabase().isReadOnly()) {

            String sql = "SELECT a._id,a.local_nickname, a.local_letter, a.local_telephone FROM wowo_local_user as a WHERE "
                    + "local_telephone NOT IN" +
                    "(SELECT telephone FROM wowo_users AS b "
                    + " LEFT JOIN wowo_rosters as "
                    + " c ON b.uid = c.friend_uid AND c.my_uid = "
                    + _uid + " WHERE c.roster_status IN (" + RosterPacket.ItemType.both.ordinal() + ", " + RosterPacket.ItemType.from.ordinal() + ") ) "
                    + " AND "
                    + " a._id > " + offset
                    + "  ORDER BY _id ASC LIMIT " + limit;

            Cursor cursor = db.getDatabase().rawQuery(sql, null);
            Logger.logInfo("--->" + sql);
            phoneUserList = new ArrayList<>();
            PhoneUser phoneUser;
            // Builds plain PhoneUser objects with no apply data, since this query selects only
            // local columns.
            while(cursor.moveToNext()) {
                phoneUser = new PhoneUser();
                phoneUser.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                phoneUser.setTelephone(cursor.getString(cursor.getColumnIndex("local_telephone")));
                phoneUser.setNickname(cursor.getString(cursor.getColumnIndex("local_nickname")));
                phoneUser.setLetter(cursor.getString(cursor.getColumnIndex("local_letter")));
                phoneUserList.add(phoneUser);
            }
            cursor.close();

        }
        return phoneUserList;
    }

    /**
     * Lists local contacts whose telephone does not belong to any member of group _group, sorted
     * by letter. The columns fit readUser, and the cursor watches PHONE_URI like
     * queryFriendCandidates.
     */
    public Cursor queryUngroupedUsers(long _group) {
        SqliteWrapper db = dbProvider.getReadableDb();
        if(db.getDatabase().isReadOnly()) {
            return null;
        }

        String sql = "SELECT a._id,a.local_nickname, a.local_letter, a.local_telephone FROM wowo_local_user as a WHERE "
                + "local_telephone NOT IN" +
                "(SELECT telephone FROM wowo_users AS b"
                + " LEFT JOIN wowo_group_rel AS"
                + " c ON b.uid = c.uid WHERE c.group_id = " + _group + ") ORDER BY local_letter ASC";
        Cursor cursor = db.getDatabase().rawQuery(sql, null);
        cursor.setNotificationUri(context.getContentResolver(), PHONE_URI);
        return cursor;

    }

    /**
     * Device contacts are saved first and the second source second. A number present in both keeps
     * the second source's nickname, because the later upsert updates the same row. Any exception
     * is printed and swallowed, so the change notification still fires even after a partial or
     * failed sync.
     */
    public synchronized void syncPhoneContacts() {
        try {
            List<PhoneUser> phoneUserList = readSystemContacts();
            saveLocalUsers(phoneUserList);

            phoneUserList = readSimContacts();
            saveLocalUsers(phoneUserList);
        } catch (Exception e) {
            e.printStackTrace();
        }


        context.getContentResolver().notifyChange(LocalUserDao.PHONE_URI, null);
    }



    /**
     * One transaction per call. An exception ends it without setTransactionSuccessful, so none of
     * that list's rows are committed. A null or empty list still opens and commits an empty
     * transaction.
     */
    private void saveLocalUsers(List<PhoneUser> phoneUserList) {
        SqliteWrapper db = dbProvider.getWritableDb();
        if(db.getDatabase().isReadOnly()) {
            return;
        }
        try {
            db.getDatabase().beginTransaction();
            if(phoneUserList != null && phoneUserList.size() > 0) {
                Cursor cursor = null;
                ContentValues values = null;
                for(PhoneUser phoneUser : phoneUserList) {
                    values  = new ContentValues();
                    values.put("local_nickname", phoneUser.getNickname());
                    values.put("local_telephone", phoneUser.getTelephone());
                    values.put("avatar_uri", phoneUser.getAvatarUri());
                    // The index letter is derived from the nickname at every save, so a renamed
                    // contact is re-sorted.
                    values.put("local_letter", CommonUtils.getLetterIndex(phoneUser.getNickname()));
                    values.put("local_addtime", System.currentTimeMillis());
                    // Looks up the row by telephone before writing. Telephone therefore acts as
                    // the unique key, and repeated syncs update the row rather than insert it
                    // again.
                    cursor  = db.getDatabase().rawQuery("SELECT _id FROM wowo_local_user WHERE  local_telephone= ?",
                            new String[]{phoneUser.getTelephone()});
                    if(cursor.moveToNext()) {
                        db.getDatabase().update("wowo_local_user", values, "local_telephone = ?",
                                new String[]{String.valueOf(phoneUser.getTelephone())});
                    } else {
                        db.getDatabase().insert("wowo_local_user", null, values);
                    }

                    cursor.close();
                }
            }
            db.getDatabase().setTransactionSuccessful();

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.getDatabase().endTransaction();
        }

    }

    /**
     * Reads the number from data1 and the name from display_name of the phone content URI. Returns
     * null only when the provider gives no cursor. Entries whose number cannot be normalized are
     * skipped.
     */
    public List<PhoneUser> readSystemContacts() {
        List<PhoneUser> userList = null;

        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, CONTACT_PROJECTION, null, null, null);
        if(cursor != null) {
            userList = new ArrayList<PhoneUser>();
            PhoneUser phoneUser;
            while(cursor.moveToNext()) {
                phoneUser = new PhoneUser();
                String phone = cursor.getString(cursor.getColumnIndex("data1"));
                String telPhone = normalizePhone(phone);
                if(null == telPhone) {
                    continue;
                }
                phoneUser.setTelephone(telPhone);

                Pattern p = Pattern.compile("^1\\d{10}"); // 正则表达式
                // 匹配正则表达式
                Matcher matcher = p.matcher(phoneUser.getTelephone());
                boolean isMatch = matcher.matches();

                if(isMatch) {
                    String nickname=cursor.getString(cursor.getColumnIndex("display_name"));
                    // A contact without a name falls back to its normalized number, so every saved
                    // row has a nickname for sorting and search.
                    if(nickname == null || nickname.equals("")){
                        nickname = String.valueOf(telPhone);
                    }
                    phoneUser.setNickname(nickname);


                    userList.add(phoneUser);
                }

            }
            cursor.close();
        }
        return userList;
    }

    /**
     * Strips every non-digit, then accepts an optional country prefix in front of an 11-digit
     * number starting with 1. For example, "+86 131 2345 6789" becomes "8613123456789" and
     * matches, giving "13123456789". A 12-digit local number fails the end anchor, and null is
     * returned.
     */
    private String normalizePhone(String phone) {
        // remove any non number characters
        phone = phone.replaceAll("[^0-9]", "");

        // now match to a valid normalized form, this also
        // checks against too long numbers, as that regexp
        // also looks for end of string
        Pattern pattern = Pattern.compile("^((00)?860?)?(1\\d{10})$");
        Matcher m = pattern.matcher(phone);
        if (m.matches()) {
            // group three is the number without the optional
            // country prefix
            return m.group(3);
        }
        return null;
    }

    /**
     * Keeps, in input order, the users whose telephone has a row in the local table, using one
     * query per user. Duplicates in the input stay duplicated. Returns null rather than an empty
     * list when the database is read-only.
     */
    public List<User> filterLocalUsers(List<User> users) {
        SqliteWrapper db = dbProvider.getReadableDb();
        if(db.getDatabase().isReadOnly()) {
            return null;
        }

        List<User> filterUsers = new ArrayList<User>();
        for(User user : users) {
            Cursor cursor = db.getDatabase().rawQuery(
                    "SELECT _id FROM wowo_local_user WHERE  local_telephone=  ?",
                    new String[]{user.getTelephone()});

            if(cursor.moveToFirst()) {
                filterUsers.add(user);
            }
            cursor.close();
        }

        return filterUsers;
    }

    /**
     * Each column is optional: a missing column leaves that field unset instead of throwing. This
     * lets it read the narrower cursors from loadLocalUsersPage's query and queryUngroupedUsers.
     * The local row _id is stored as the uid.
     */
    public static User readUser(Cursor cursor) {
        User u = new User();

        int pos =-1;
        pos = cursor.getColumnIndex("_id");
        if(-1 != pos) {
            u.setUid(cursor.getLong(pos));
        }
        pos = cursor.getColumnIndex("local_nickname");
        if(-1 != pos) {
            u.setNickname(cursor.getString(pos));
        }

        pos = cursor.getColumnIndex("local_telephone");
        if(-1 != pos) {
            u.setTelephone(cursor.getString(pos));
        }

        pos = cursor.getColumnIndex("local_letter");
        if(-1 != pos) {
            u.setLetter(cursor.getString(pos));
        }

        return u;
    }

    /**
     * Same filtering as readSystemContacts, but the columns are read by position in
     * CONTACT_PROJECTION order, not by name. Returns null when the query yields no cursor.
     */
    public List<PhoneUser> readSimContacts() {
        List<PhoneUser> simContacts = null;

        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://icc/adn");
        Cursor cursor = cr.query(
                uri, CONTACT_PROJECTION,  null, null, null);
        if(cursor != null) {
            simContacts = new ArrayList<PhoneUser>();
            PhoneUser phoneUser;
            while(cursor.moveToNext()) {
                phoneUser = new PhoneUser();
                String phone = cursor.getString(1);
                String telPhone = normalizePhone(phone);
                if(null == telPhone) {
                    continue;
                }
                phoneUser.setTelephone(telPhone);

                Pattern p = Pattern.compile("^1\\d{10}"); // 正则表达式
                // 匹配正则表达式
                Matcher matcher = p.matcher(phoneUser.getTelephone());
                boolean isMatch = matcher.matches();

                if(isMatch) {
                    String nickname=cursor.getString(0);
                    // Same fallback as for device contacts: an empty name is replaced by the
                    // normalized number.
                    if(nickname == null || nickname.equals("")){
                        nickname = String.valueOf(telPhone);
                    }
                    phoneUser.setNickname(nickname);
                    simContacts.add(phoneUser);
                }
            }
            cursor.close();
        }
        return simContacts;
    }
}
