/*
 * Reads and writes the signed-in user's contact data in SQLite tables. These are roster rows keyed
 * by friend_uid and my_uid, profile rows in wowo_users keyed by uid alone, system accounts,
 * recents and apply rows. Write methods take the writable database and return early when it is
 * read-only; all but setAllRosterMode wrap their statements in a transaction and then notify
 * ROSTER_URI, ROSTER_STATE_URI or the apply URI. Query methods return cursors registered on those
 * URIs, so they are told to reload after a write. syncSystemAccounts upserts system accounts and
 * then pushes them through syncRoster inside the same outer transaction.
 */
package com.lorvofen.wemeet.im.core.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.lorvofen.juweimi.packet.Presence;
import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.im.core.DatabaseHelper;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.SqliteWrapper;
import com.lorvofen.wemeet.im.core.entity.account.Friend;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.entity.story.SystemAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Roster 表 CRUD 存储类
 *
 */
public class RosterStore {

	/**
	 * Notification URI for roster-level changes; the contact list cursors register on it, and
	 * syncRoster, updateFriendInfo, deleteFriend, setRecentAtFlag and setFriendPermission notify
	 * it.
	 */
	public static final Uri ROSTER_URI = Uri
			.parse("content://com.lorvofen.wemeet.core.provider.roster");
	/**
	 * Notification URI that the three recents queries register on; setRecentAtFlag,
	 * updateFriendInfo and deleteFriend notify it so conversation lists reload.
	 */
	public static final Uri ROSTER_STATE_URI = Uri
			.parse("content://com.lorvofen.wemeet.core.provider.roster.state");
	private Context context;
	private DatabaseHelper manager;
	/**
	 * Static, so it is shared by every RosterStore instance; only syncSystemAccounts locks it,
	 * while the other writers lock the instance through synchronized.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Used only to reach the story core, so roster writes can also save a relation there.
	 */
	private WeMeetApplication app;

	/**
	 * The parameter is stored as a DatabaseHelper, so ImDatabaseHelper must be a subtype of it.
	 * The cast of the application context fails with ClassCastException if the application is not
	 * a WeMeetApplication.
	 */
	public RosterStore(ImDatabaseHelper manager) {
		this.manager = manager;
		this.context = manager.getContext();
		this.app = (WeMeetApplication) context.getApplicationContext();
	}

	/**
	 * Returns true only when every step up to setTransactionSuccessful ran without an exception
	 * reaching the catch blocks here. Exceptions thrown inside upsertSystemAccount are caught by
	 * that method, so they do not make this result false. A uid string that is not a number makes
	 * Long.parseLong throw; the generic catch then leaves the result false and the transaction is
	 * ended unmarked.
	 */
	public boolean syncSystemAccounts(long uid, List<SystemAccount> systemAccounts){
		boolean isSuccessRestore = false;
		synchronized (LOCK) {
			final SqliteWrapper db = manager.getWritableDb();
			if (db.getDatabase().isReadOnly()) {				
				isSuccessRestore = false;
			} else {
				List<Friend> mFriends = new ArrayList<Friend>();
				try {
					// This outer transaction encloses the per-account transactions begun in
					// upsertSystemAccount and the one begun in syncRoster, so they nest inside it.
					db.getDatabase().beginTransaction();
					for (SystemAccount systemAccount : systemAccounts) {
						upsertSystemAccount(uid, db, systemAccount);
					}
					// Each system account becomes a Friend that carries only avatar1, nickname,
					// numeric uid and a letter index. Mode, status type and permission keep
					// whatever the Friend defaults are when syncRoster writes them.
					for (int i = 0; i < systemAccounts.size(); i++) {
				        Friend entry = new Friend();
				        entry.setAvatar(systemAccounts.get(i).getAvatar1());
				        entry.setNickname(systemAccounts.get(i).getNickname());
				        entry.setUid(Long.parseLong(systemAccounts.get(i).getUid()));
				        entry.setLetter(CommonUtils.getLetterIndex(systemAccounts.get(i).getNickname()));
				        mFriends.add(entry);
					}
					// Writes these friends into wowo_rosters and wowo_users under the same uid.
					// The system accounts thus also appear as roster rows; queries that must hide
					// them filter on wowo_system_account.
					syncRoster(uid,mFriends);
					
					isSuccessRestore = true;
					db.getDatabase().setTransactionSuccessful();
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.getDatabase().endTransaction();
				}
			}
		}
		return isSuccessRestore;
	}

	/**
	 * Upserts one row of wowo_system_account keyed by the pair (sys_id, sys_myuid), so the same
	 * system account is stored once per local user. Exceptions are printed and swallowed, and the
	 * caller is given no result.
	 */
	public void upsertSystemAccount(long uid, SqliteWrapper db, SystemAccount systemAccount){
		try {
			db.getDatabase().beginTransaction();
			ContentValues values = new ContentValues();			
			values.put("sys_id", systemAccount.getUid());
			values.put("sys_avatar1", systemAccount.getAvatar1());
			values.put("sys_avatar2", systemAccount.getAvatar2());
			values.put("sys_name", systemAccount.getNickname());
			values.put("sys_type", systemAccount.getType());
			values.put("sys_state", systemAccount.getState());
			values.put("sys_timestamp", systemAccount.getTimestamp());
			values.put("sys_letter", CommonUtils.getLetterIndex(systemAccount.getNickname()));
			values.put("sys_myuid", uid);
			
			Cursor cursor = db
					.getDatabase()
					.query("wowo_system_account",
							new String[] { "sys_id",
									"sys_myuid",
									"sys_name" },
							"sys_id = ? AND "
									+ "sys_myuid = ?",
							new String[] { systemAccount.getUid(),
									String.valueOf(uid) }, null, null, null);

			// A matching row means update; otherwise a new row is inserted with every value above,
			// including sys_myuid.
			if (cursor.moveToNext()) {
				String remarkName = cursor
						.getString(cursor
								.getColumnIndex("sys_name"));
				cursor.getLong(cursor
						.getColumnIndex("sys_id"));
				if (remarkName == null || remarkName.equals("")) {
					values.put("sys_letter", CommonUtils
							.getLetterIndex(systemAccount.getNickname()));
				}
				
				db.getDatabase().update("wowo_system_account",
						values,
						"sys_id = ? AND "
								+ "sys_myuid=?",
						new String[] { systemAccount.getUid(),
								String.valueOf(uid) });
			} else {
				db.getDatabase().insert("wowo_system_account",
						null, values);
			}
			cursor.close();
			
			db.getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.getDatabase().endTransaction();
		}
		
	}
	
	/**
	 * 同步花名册到我的联系人 会先判断是否已经存在，存在则更新,不存在，则插入
	 * @param uid 当前用户uid
	 * @param friends 好友列表
	 * @return 更新是否成功
	 */
	public synchronized boolean syncRoster(long uid, List<Friend> friends) {
		boolean isSuccessRestore = false;

		final SqliteWrapper db = manager.getWritableDb();
		if (db.getDatabase().isReadOnly()) {
			isSuccessRestore = false;
		} else {
			try {
				db.getDatabase().beginTransaction();

				for (Friend f : friends) {

					// Mode, status type and permission are written both on update and on insert.
					ContentValues values = new ContentValues();
					values.put("roster_mode",
							f.getStatusMode());
					values.put("roster_status",
							f.getStatusType());
					values.put("permission",
							f.getPermission());

					Cursor cursor = db
							.getDatabase()
							.query("wowo_rosters",
									new String[] {
											"roster_remark_name",
											"_id"},
									"friend_uid"
											+ " = " + f.getUid() + " AND "
											+ "my_uid"
											+ "=" + uid, null, null, null, null);

					// Existing row: the letter index is refreshed only when no remark name is set,
					// so a contact renamed locally keeps its position in the sorted list. New row:
					// letter, bind time and both uid keys are added.
					if (cursor.moveToNext()) {
						String remarkName = cursor.getString(cursor
								.getColumnIndex("roster_remark_name"));
						cursor.getLong(cursor
								.getColumnIndex("_id"));
						if (remarkName == null || remarkName.equals("")) {
							// 同步的联系人是否已设置了只在本地保存昵称
							values.put("roster_letter",
									f.getLetter());
						}
						db.getDatabase().update(
								"wowo_rosters",
								values,
								"friend_uid" + " = "
										+ f.getUid() + " AND "
										+ "my_uid"
										+ "=" + uid, null);
					} else {
						values.put("roster_letter",
								f.getLetter());
						values.put("bindtime",
								CommonUtils.getCompactTimestamp());
						values.put("friend_uid",
								f.getUid());
						values.put("my_uid", uid);
						db.getDatabase().insert("wowo_rosters",
								null, values);
					}
					cursor.close();
					// story core
					app.getStoryCore().getRelationshipStore().saveRelation(uid,f);

					/*--------------------- Same statements for the user's profile table --------------------------*/

					ContentValues user = new ContentValues();
					user.put("u_nickname", f.getNickname());
					user.put("telephone", f.getTelephone());
					user.put("u_sign", f.getStatusMessage());
					user.put("u_avatar", f.getAvatar());

					// getUsername 可能为 null，需要添加非空判断
					if(null != f.getUsername()) {
                        user.put("u_username", f.getUsername());
                    }

					Cursor c = db.getDatabase().query(
							"wowo_users",
							new String[] { "_id" },
							"uid" + " = ?",
							new String[] { String.valueOf(f.getUid()) }, null,
							null, null);
					if (c.moveToNext()) {
						db.getDatabase().update(
								"wowo_users",
								user,
								"uid" + " = ?",
								new String[] { String.valueOf(f.getUid()) });
					} else {
						user.put("uid", f.getUid());
						user.put("u_addtime",
								System.currentTimeMillis());
						db.getDatabase().insert("wowo_users",
								null, user);
					}
					c.close();
					// Only when the status type equals the ordinal of ItemType.both is the
					// matching apply row updated to apply_status 2 and the apply URI notified. No
					// apply row is inserted if none exists.
					if (f.getStatusType() == RosterPacket.ItemType.both.ordinal()) {
						ContentValues apply = new ContentValues();
						apply.put("friend_uid",
								f.getUid());
						apply.put("my_uid", uid);
						apply.put("apply_status",
								2);
						db.getDatabase().update(
								"wowo_apply",
								apply,
								"friend_uid" + " = "
										+ f.getUid() + " AND "
										+ "my_uid" + "="
										+ uid, null);

						this.context.getContentResolver().notifyChange(
								ApplyDao.applyUri, null);
					}

				}

				isSuccessRestore = true;

				db.getDatabase().setTransactionSuccessful();
				// Notified after the transaction is marked successful but before endTransaction in
				// the finally block.
				this.context.getContentResolver()
						.notifyChange(ROSTER_URI, null);
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.getDatabase().endTransaction();
			}
		}
		return isSuccessRestore;
	}

	/**
	 * 更新在群聊中是否被@的标志
	 * @param uid 当前用户
	 * @param gId 群组id
	 * @param atType 标志值
	 */
	public synchronized void setRecentAtFlag(long uid, long gId, final int atType) {

		final SqliteWrapper db = manager.getWritableDb();

		if (db.getDatabase().isReadOnly()) {
			return;
		}
		try {
			db.getDatabase().beginTransaction();

			ContentValues values = new ContentValues();
			values.put("is_at", atType);
			db.getDatabase().update(
					"wowo_recents",
					values,
					"group_id" + " = ? "+" AND "
					+ "my_uid"+"= ?",
					new String[]{String.valueOf(gId),String.valueOf(uid)});

			// Both URIs are notified before setTransactionSuccessful. The recents cursors,
			// registered on ROSTER_STATE_URI, are the ones that show this flag.
			context.getContentResolver().notifyChange(ROSTER_URI, null);
			context.getContentResolver().notifyChange(ROSTER_STATE_URI, null);
			db.getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.getDatabase().endTransaction();
		}
	}

    /**
     * 更新好友信息
     * @param uid 当前用户
     * @param user 好友信息
     */
	public synchronized void updateFriendInfo(long uid, User user){

        final SqliteWrapper db = manager.getWritableDb();

        if (db.getDatabase().isReadOnly()) {
            return;
        }

        try {
            db.getDatabase().beginTransaction();

            ContentValues values = new ContentValues();
            values.put("roster_mode", user.getStatusMode());
            Cursor cursor = db.getDatabase().query(
                    "wowo_rosters",
                    new String[] { "roster_remark_name" },
                    "friend_uid" + " = " + user.getUid()
                            + " AND " + "my_uid" + "="
                            + uid, null, null, null, null);

            if (cursor.moveToNext()) {
                db.getDatabase().update(
                        "wowo_rosters",
                        values,
                        "friend_uid" + " = "
                                + user.getUid() + " AND "
                                + "my_uid" + "=" + uid,
                        null);
            }
            cursor.close();

            // For an unavailable presence, only roster_mode changes; profile fields, relation and
            // letter are left as they were.
            if (user.getStatusMode() != Presence.Mode.unavailable
                    .ordinal()) {

                ContentValues users = new ContentValues();

                if (user.getStatusMessage() != null) {
                    users.put("u_sign",
                            user.getStatusMessage());
                }
                if (user.getNickname() != null) {
                    users.put("u_nickname",
                            user.getNickname());
                }
                if (user.getAvatar() != null) {
                    users.put("u_avatar", user.getAvatar());
                }
                // story core
                if(user.getAvatar() != null && user.getNickname() != null){
                    app.getStoryCore().getRelationshipStore().saveRelation(uid,user);
                }

                // No non-null field means no profile query and no update at all.
                if (users.size() > 0) {
                    Cursor c = db.getDatabase().query(
                            "wowo_users",
                            new String[] { "_id" },
                            "uid" + " = " + user.getUid(),
                            null, null, null, null);

                    if (c.moveToNext()) {
                        db.getDatabase().update(
                                "wowo_users",
                                users,
                                "uid" + " = "
                                        + user.getUid(), null);
                    }
                    c.close();
                }

                // The letter follows the nickname only while no remark name is set. For example,
                // with remark "" and a new nickname, roster_letter is set from user.getLetter().
                if (user.getNickname() != null) {
                    Cursor mCursor = db
                            .getDatabase()
                            .query("wowo_rosters",
                                    new String[] { "roster_remark_name" },
                                    "friend_uid"
                                            + " = " + user.getUid()
                                            + " AND "
                                            + "my_uid"
                                            + "=" + uid, null, null, null, null);
                    if (mCursor.moveToNext()) {
                        String remarkName = mCursor.getString(mCursor
                                .getColumnIndex("roster_remark_name"));
                        if (remarkName == null || remarkName.equals("")) {
                            ContentValues rosters = new ContentValues();
                            rosters.put("roster_letter",
                                    user.getLetter());
                            db.getDatabase().update(
                                    "wowo_rosters",
                                    rosters,
                                    "friend_uid"
                                            + " = " + user.getUid()
                                            + " AND "
                                            + "my_uid"
                                            + "=" + uid, null);
                        }
                    }
                    mCursor.close();
                }

            }

            context.getContentResolver().notifyChange(ROSTER_URI, null);
            context.getContentResolver().notifyChange(ROSTER_STATE_URI, null);

            db.getDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.getDatabase().endTransaction();
        }
    }

	/**
	 * 从我的联系人中删除好友，同时删除recent表中的相关记录。
	 * @param uid 当前用户
	 * @param friendId 好友id
	 * @return true if 操作成功
	 */
	public synchronized boolean deleteFriend(long uid,
			long friendId) {
		boolean isSuccess = false;

		final SqliteWrapper db = manager.getWritableDb();

		if (db.getDatabase().isReadOnly()) {
			isSuccess = false;
		} else {
			try {
				db.getDatabase().beginTransaction();

				db.getDatabase()
						.delete("wowo_rosters",
								"friend_uid" + " = "
										+ friendId + " AND "
										+ "my_uid"
										+ "=" + uid, null);

				db.getDatabase().delete("wowo_recents",
						"friend_uid" + " = "
								+ friendId + " AND "
								+ "my_uid" + "="
								+ uid + " AND "
								+ "type"
								+ " IN (0, 1,5)", null);
				db.getDatabase().delete("wowo_msgs",
						"friend_uid" + " = "
								+ friendId + " AND "
								+ "my_uid" + "="
								+ uid + " AND "
								+ "type"
								+ " IN (0, 1,5)", null);
				db.getDatabase()
						.delete("wowo_apply",
								"friend_uid" + " = "
										+ friendId + " AND "
										+ "my_uid"
										+ "=" + uid, null);

				Logger.logDebug("delete user id:" + friendId);
                this.context.getContentResolver().notifyChange(ROSTER_URI, null);
				this.context.getContentResolver()
						.notifyChange(ApplyDao.applyUri, null);
				this.context.getContentResolver().notifyChange(ROSTER_STATE_URI, null);
				isSuccess = true;
                db.getDatabase().setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.getDatabase().endTransaction();
			}
		}
		return isSuccess;
	}

	/**
	 * 设置好友权限
	 * @param uid  当前用户
	 * @param friendId 好友id
	 * @param permission 权限值
	 */
	public synchronized void setFriendPermission(long uid,
			long friendId, int permission) {

		final SqliteWrapper db = manager.getWritableDb();

		if (db.getDatabase().isReadOnly()) {
			return;
		}
		try {
			db.getDatabase().beginTransaction();
			ContentValues values = new ContentValues();
			values.put("permission", permission);

			Cursor cursor = db.getDatabase().query(
					"wowo_rosters",
					new String[] { "_id" },
					"friend_uid" + " = " + friendId
							+ " AND " + "my_uid" + "="
							+ uid, null, null, null, null);

			if (cursor.moveToNext()) {
				db.getDatabase().update(
						"wowo_rosters",
						values,
						"friend_uid" + " = " + friendId
								+ " AND " + "my_uid"
								+ "=" + uid, null);
			}
			cursor.close();
			db.getDatabase().setTransactionSuccessful();
			this.context.getContentResolver().notifyChange(ROSTER_URI, null);
			this.context.getContentResolver()
					.notifyChange(ApplyDao.applyUri, null);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.getDatabase().endTransaction();
		}
	}

	/**
	 * 查询6个最新的会话记录
	 * @param uid 当前用户
	 * @return recentsCursor
	 */
	public Cursor queryRecentContacts(long uid) {

		// LEFT JOINs fill profile and remark columns where available. Friends found in
		// wowo_system_account for any sys_myuid are excluded, and only types 0 and 1 are kept.
		// GROUP BY a._id keeps one row per recent when the joins match several rows, and LIMIT 6
		// keeps the top six by system_type, weight and dateline.
		String sql = "SELECT a._id,a.friend_uid,a.type,a.mode,a.unreadnum,a.weight,"
				+ "b.u_role,b.telephone,b.u_username,b.u_nickname,b.u_avatar,c.roster_remark_name"
				+ " FROM wowo_recents"
				+ " as a LEFT JOIN"
				+ " wowo_users"
				+ " as b ON a.friend_uid"
				+ " = b.uid"
				+ " LEFT JOIN wowo_rosters"
				+ " as c ON a.friend_uid"
				+ " = c.friend_uid AND a.my_uid"
				+ " = c.my_uid"
				+ " WHERE a.my_uid"
				+ " = "
				+ uid
				+ " AND a.friend_uid NOT IN " // 排除系统账号，使其在会话列表界面不显示
				+ "(SELECT sys_id from wowo_system_account)"
				+ " AND type IN(0, 1)"
				+ " GROUP BY a._id"
				+ " ORDER BY a.system_type DESC, a.weight DESC, a.dateline DESC"
				+ " LIMIT 6";

		Cursor recentsCursor = manager.getReadableDb().getDatabase()
				.rawQuery(sql, null);
		recentsCursor.setNotificationUri(context.getContentResolver(),
				ROSTER_STATE_URI);
		// The caller owns the cursor and must close it; it is re-queried on ROSTER_STATE_URI
		// notifications.
		return recentsCursor;
	}

	/**
	 * Lists every recent of this user except types 150, 140 and 100. It adds group name, avatar
	 * and id from wowo_group, so group conversations carry group data where friend columns are
	 * null. System accounts are not excluded here.
	 */
	public Cursor queryRecentsWithGroups(long uid) {
		String sql = "SELECT a._id,a.friend_uid,a.type,a.mode,a.cate,a.unreadnum,a.weight,b.u_role,b.telephone,b.u_username,b.u_nickname,b.u_avatar,c.roster_remark_name,d.g_name,a.group_id"
				+ ", d.g_avatar"
				+ " FROM wowo_recents"
				+ " as a LEFT JOIN wowo_users"
				+ " as b ON a.friend_uid"
				+ " = b.uid"
				+ " LEFT JOIN wowo_rosters"
				+ " as c ON a.friend_uid"
				+ " = c.friend_uid"
				+ " AND a.my_uid"
				+ " = c.my_uid"
				+ " LEFT JOIN wowo_group"
				+ " as d ON a.group_id"
				+ " = d.group_id"
				+ " "
				// 排除部分系统会话类型
				+ " WHERE a.my_uid"
				+ " = "
				+ uid
				+ " AND type NOT IN(150, 140, 100)"
				+ " GROUP BY a._id"
				+ " ORDER BY a.system_type DESC, a.weight DESC, a.dateline DESC";

		Cursor c = manager.getReadableDb().getDatabase()
				.rawQuery(sql, null);
		c.setNotificationUri(context.getContentResolver(), ROSTER_STATE_URI);
		return c;
	}

	/**
	 * 查询会话的详细信息
	 * @param uid 当前用户
	 * @return recentsCursor
	 */
	public Cursor queryRecentsDetailed(long uid) {

		// ifnull falls back to system account data when there is no profile row. For example, a
		// recent whose friend_uid matches a sys_id but has no wowo_users row reports sys_name as
		// both u_username and u_nickname, and sys_avatar1 as u_avatar. No type filter or limit is
		// applied.
		String sql="SELECT a._id,a.friend_uid,a.type,a.mode,a.cate,a.unreadnum,a.is_at,a.weight,b.u_role,b.telephone, "
				+ "ifnull(b.u_username,e.sys_name) as u_username,"
				+ "ifnull(b.u_nickname,e.sys_name) as u_nickname,"
				+ "ifnull(b.u_avatar,e.sys_avatar1 ) as u_avatar"
				+ ",a.message,a.direction,a.delivery_status,a.dateline"
				+ ",c.roster_remark_name"
				+ ",d.g_name,d.g_type"
				+ ", a.group_id, d.g_avatar"
				+ " FROM wowo_recents as a "
				+ "LEFT JOIN wowo_users as b ON a.friend_uid = b.uid "
				+ "LEFT JOIN wowo_rosters as c ON a.friend_uid = c.friend_uid AND a.my_uid = c.my_uid "
				+ "LEFT JOIN wowo_group as d ON a.group_id = d.group_id "
				+ "LEFT JOIN wowo_system_account as e ON e.sys_id = a.friend_uid "
				+ " WHERE a.my_uid = "
				+ uid
				+ " ORDER BY a.system_type DESC, a.weight DESC, a.dateline DESC";

		Cursor recentsCursor = manager
				.getReadableDb()
				.getDatabase()
				.rawQuery(sql, null);
		recentsCursor.setNotificationUri(context.getContentResolver(),
				ROSTER_STATE_URI);
		return recentsCursor;
	}

	/**
	 * 查询好友在“我的联系人”中的状态
	 * @param uid 当前用户
	 * @param friendId 好友id
	 * @return roster_status—联系人状态
	 */
	public int getRosterStatus(long uid, long friendId) {

		String sql = "SELECT a._id,a.roster_status FROM wowo_rosters"
				+ " as a WHERE a.friend_uid = " + friendId
				+ " AND a.my_uid=" + uid;
		Cursor cursor = manager.getReadableDb().getDatabase().rawQuery(sql, null);
		// Returns 0 when no roster row exists. If several rows match, the last one read wins.
		int rosterStatus = 0;
		while (cursor.moveToNext()) {
			rosterStatus = cursor.getInt(cursor.getColumnIndex("roster_status"));
		}
		cursor.close();
		return rosterStatus;
	}

    /**
     * 通讯录中所有联系人的模式为 status
	 * @param status 连接状态类型
     */
	public synchronized void setAllRosterMode(int status) {
		ContentValues values = new ContentValues();
		values.put("roster_mode", status);
		SqliteWrapper sqLiteDatabase = manager.getWritableDb();
		if (!sqLiteDatabase.getDatabase().isReadOnly()) {
			try {
				sqLiteDatabase.getDatabase().update("wowo_rosters",
						values, null, null);

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	//统计互加好友的数量
	public int countMutualFriends(long uid) {
		// COUNT(*) always yields exactly one row, so the loop runs once and count is never left at
		// its initial 0 because of a missing row. Only rows whose status is the ordinal of both or
		// from are counted.
		String sql = "SELECT COUNT(*) as num" + " FROM "
				+ "wowo_rosters" + " as a"
				+ " LEFT JOIN " + "wowo_users"
				+ " as b ON a." + "friend_uid"
				+ " = b." + "uid" + " WHERE a."
				+ "my_uid" + " = " + uid
				+ " AND a." + "roster_status" + " IN ("
				+ RosterPacket.ItemType.both.ordinal()+", "
				+ RosterPacket.ItemType.from.ordinal()+")";
		int count = 0;
		Cursor cursor = manager.getReadableDb().getDatabase()
				.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			count = cursor.getInt(cursor.getColumnIndex("num"));
		}
		cursor.close();
		return count;
	}

    /**
     * 分页获取好友
     * @param uid 当前用户
     * @param pageRosterId 起始 roster _id（不含）
     * @return 好友列表
     */
	public List<Friend> queryFriendsPage(long uid, long pageRosterId){
		// Only roster rows of this user are returned. The results are paged by _id,
		// with no limit.
		String sql="SELECT b.u_nickname"
				+ ", a.roster_remark_name"
				+ ", a._id"
				+ " FROM wowo_rosters"
				+ " as a LEFT JOIN wowo_users"
				+ " as b ON a.friend_uid"
				+ " = b.uid"
				+" WHERE a.my_uid = "+uid
				+" AND "
				+" a._id"
				+" > "
				+ pageRosterId;

		Cursor cursor = manager.getReadableDb().getDatabase()
				.rawQuery(sql, null);
		List<Friend> friends = new ArrayList<>();
		while (cursor.moveToNext()) {
			// Each row is read by RosterDao.readFriend from the three selected columns.
			friends.add(RosterDao.readFriend(cursor));
		}
		cursor.close();
		return friends;
	}

    /**
     * 从花名册中查找好友
     * @param uid 当前用户
     * @param rosterId roster 记录 _id
     * @return 好友，不存在时为 null
     */
	public User findFriend(long uid,long rosterId){

		Friend user = null;

		String sql = "SELECT b._id"
                + ", b.uid"
				+ ", b.u_username"
                + ",telephone" + ", b.u_nickname"
				+ ", b.u_truename" + ", b."
				+ "u_sign" + ", b.u_avatar" + ","
				+ "a.roster_remark_name" + " FROM "
				+ "wowo_rosters" + " as a INNER JOIN "
				+ "wowo_users" + " as  b ON a."
				+ "friend_uid" + " = b."
				+ "uid" + " WHERE a."
				+ "_id" + " = " + rosterId +" AND a."
				+ "friend_uid" + " NOT IN " // 排除系统账号
				+ "(SELECT sys_id from wowo_system_account)"
				+ " AND a."
				+ "my_uid" + "=" + uid;
		Cursor cursor = manager.getReadableDb().getDatabase()
				.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			user = RosterDao.readFriend(cursor);
		}
		cursor.close();
		return user;
	}

    /**
     * 查询好友联系人，按首字母排列
     * @param uid 当前用户
     * @return 联系人 Cursor
     */
	public Cursor queryContactsSorted(long uid) {

		// The extra join matches the profile's telephone against wowo_local_user and exposes
		// local_nickname as telephone_nickname. Rows come sorted by roster_letter and include
		// status both or from.
		String sql = "SELECT a._id,b.uid, a.roster_letter,b.u_nickname, a.roster_remark_name,"
				+ "b.telephone,b.u_username,b.u_role, b.u_avatar, c.local_nickname"
				+ " as telephone_nickname"
                + " FROM wowo_rosters"
				+ " as a LEFT JOIN wowo_users"
				+ " as b ON a.friend_uid"
				+ " = b.uid"
                + " LEFT JOIN wowo_local_user"
                + " as c ON b.telephone"
				+ " = c.local_telephone"
                + " WHERE a."
				+ "my_uid" + " = " + uid + " AND "
				+ "a." + "roster_status" + " IN"
                + " (" + RosterPacket.ItemType.both.ordinal()+", "
                + RosterPacket.ItemType.from.ordinal()+")"
                + " ORDER BY "
                + "roster_letter" + " ASC";

		Cursor contactsListCursor = manager
				.getReadableDb().getDatabase()
				.rawQuery(sql, null);
		contactsListCursor.setNotificationUri(context.getContentResolver(),
				ROSTER_URI);

		return contactsListCursor;
	}

	// 排除自己，仅包含双向好友
	public Cursor queryFriendsExcludingSelf(long uid) {
		String sql = "SELECT a._id,b.uid, a.roster_letter,b.u_nickname, a.roster_remark_name,"
				+ "b.telephone,b.u_username,b.u_role, b.u_avatar FROM "
				+ "wowo_rosters" + " as a"
				+ " LEFT JOIN " + "wowo_users"
				+ " as b ON a." + "friend_uid"
				+ " = b." + "uid" + " WHERE a."
				+ "my_uid" + " = " + uid
				+" AND a."+"friend_uid"+" != "+uid+" AND "
				+ "a." + "roster_status" + " = "
				+ RosterPacket.ItemType.both.ordinal()
				+ " ORDER BY " + "roster_letter" + " ASC";
		Cursor c = manager.getReadableDb().getDatabase()
				.rawQuery(sql, null);
		c.setNotificationUri(context.getContentResolver(), ROSTER_URI);
		return c;
	}

    /**
     * 查询除群组之外的联系人列表
     * @param uid 当前用户
     * @param groupId 特定群组
     * @return 联系人 Cursor
     */
	public Cursor queryContactsExcludingGroup(long uid,long groupId){


		// Keeps friends with status both or from who are not members of the given group in
		// wowo_group_rel, for example to offer only contacts who can still be added. Sorted by
		// roster_letter and refreshed on ROSTER_URI.
		String sql = "SELECT a._id,b.uid, a.roster_letter,b.u_nickname, a.roster_remark_name,"
				+ "b.u_username,b.telephone,b.u_role, b.u_avatar FROM "
				+ "wowo_rosters" + " as a"
				+ " LEFT JOIN " + "wowo_users"
				+ " as b ON a." + "friend_uid"
				+ " = b." + "uid" + " WHERE a."
				+ "my_uid" + " = " + uid
				+ " AND a." + "roster_status" + " IN ("+RosterPacket.ItemType.both.ordinal()+", "
					+RosterPacket.ItemType.from.ordinal()+")"
				+ " AND a." + "friend_uid" + " NOT IN (SELECT uid"
					+ " FROM wowo_group_rel" + " as  c"
					+ " WHERE c.group_id" + " = " + groupId+")"
				+ " ORDER BY " + "roster_letter" + " ASC";
		Cursor c = manager.getReadableDb().getDatabase()
				.rawQuery(sql, null);
		c.setNotificationUri(context.getContentResolver(), ROSTER_URI);
		return c;
	}
}
