/*
 * Keeps invites, with their groups and codes, in a local database and notifies observers of
 * INVITE_URI about changes. saveInvite writes the invite row and its code row in one transaction,
 * then stores the group through GroupDao when it is not stored yet. saveJoin and ignoreInvite
 * change an invite's status, and saveJoin then also stores the group with the current user as its
 * member. Reads build entities from cursors, with inviteFromCursor taking only the columns a query
 * returned. The writing methods are synchronized on this instance, so writes through one InviteDao
 * never interleave.
 */
package com.lorvofen.wemeet.im.core.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.SqliteWrapper;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Invite;
import com.lorvofen.wemeet.im.core.entity.meet.InviteCode;
import com.lorvofen.wemeet.im.core.entity.meet.Join;
import com.lorvofen.wemeet.im.core.entity.meet.Member;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the wowo_invite (invites received or sent to join a group) and
 * wowo_invite_code (codes made for a group) tables. An invite's status is 0 while open, 1 once
 * accepted and 2 once ignored.
 */
public class InviteDao {

	/**
	 * Observers registered on this URI are notified after saveInvite and after each status change.
	 */
	public static final Uri INVITE_URI = Uri.parse("content://com.lorvofen.wemeet.core.provider.invite");
	private ImDatabaseHelper dbProvider;
	private Context context;

	public InviteDao(ImDatabaseHelper dbProvider) {
		this.dbProvider = dbProvider;
		// The context is used only to reach the content resolver for change notifications.
		this.context = dbProvider.getContext();
	}

	/**
	 * Reads the invite columns that are present in the cursor (invite rows, or system messages
	 * joined with them): status, type, message, times and the code.
	 */
	public static Invite inviteFromCursor(Cursor cursor) {
		Invite invite = new Invite();
		// Every column is optional: getColumnIndex returns -1 for an absent one, and that field
		// keeps the value a new Invite starts with.
		int column = cursor.getColumnIndex("invite_status");
		if (column > -1) {
			invite.setStatus(cursor.getInt(column));
		}
		column = cursor.getColumnIndex("invite_type");
		if (column > -1) {
			invite.setType(cursor.getInt(column));
		}
		column = cursor.getColumnIndex("direction");
		if (column > -1) {
			invite.setInviteDirection(cursor.getInt(column));
		}
		column = cursor.getColumnIndex("message");
		if (column > -1) {
			invite.setInviteMessage(cursor.getString(column));
		}
		column = cursor.getColumnIndex("bindtime");
		if (column > -1) {
			invite.setAddTime(cursor.getLong(column));
		}
		column = cursor.getColumnIndex("systime");
		if (column > -1) {
			invite.setSystemTime(cursor.getLong(column));
		}
		column = cursor.getColumnIndex("expiretime");
		if (column > -1) {
			invite.setExpireTime(cursor.getLong(column));
		}
		column = cursor.getColumnIndex("invitecode");
		if (column > -1) {
			invite.setInviteCodeStr(cursor.getString(column));
		}
		column = cursor.getColumnIndex("code_status");
		if (column > -1) {
			invite.getInviteCode().setStatus(cursor.getInt(column));
		}
		column = cursor.getColumnIndex("group_id");
		if (column > -1) {
			// Only the group id is set here; getInvite then swaps in the stored group.
			invite.getGroup().setGid(cursor.getLong(column));
		}
		column = cursor.getColumnIndex("friend_uid");
		if (column > -1) {
			invite.setCreator_uid(cursor.getLong(column));
		}
		return invite;
	}

	/**
	 * Stores an invite for my_uid, together with its group and code, and returns the invite's row
	 * id. The same code for the same group is stored once: a second save updates that row. Returns
	 * -1 when nothing could be stored.
	 */
	public synchronized long saveInvite(long myUid, Invite invite) {
		SqliteWrapper db = dbProvider.getWritableDb();
		// A read-only database or a null invite returns -1 before any transaction opens and
		// without notifying observers.
		if (db.getDatabase().isReadOnly() || invite == null) {
			return -1;
		}
		long rowId = -1;
		Group group = invite.getGroup();
		InviteCode code = invite.getInviteCode();
		String codeStr = code != null ? code.getInviteCode() : null;
		try {
			db.getDatabase().beginTransaction();
			ContentValues values = new ContentValues();
			values.put("my_uid", myUid);
			// friend_uid is the code's creator, or 0 when there is no code or no creator.
			values.put("friend_uid", code != null && code.getCreator() != null ? code.getCreator().getUid() : 0);
			values.put("group_id", group.getGid());
			values.put("invitecode", codeStr);
			values.put("invite_type", invite.getType());
			values.put("direction", invite.getInviteDirection());
			values.put("invite_status", invite.getStatus());
			values.put("message", invite.getInviteMessage());
			values.put("expiretime", invite.getExpireTime());
			values.put("systime", invite.getSystemTime());
			// bindtime is set on every save, so an update refreshes it too.
			values.put("bindtime", System.currentTimeMillis());
			// The existing row is found by user, group and code. With no code the query must use
			// IS NULL, because invitecode = ? never matches a null column. Saving the same code
			// twice for group 7 finds the first row's _id and updates that row.
			Cursor cursor = db.getDatabase().query("wowo_invite", new String[]{"_id"},
					"my_uid = ? AND group_id = ? AND " + (codeStr != null ? "invitecode = ?" : "invitecode IS NULL"),
					codeStr != null
							? new String[]{String.valueOf(myUid), String.valueOf(group.getGid()), codeStr}
							: new String[]{String.valueOf(myUid), String.valueOf(group.getGid())},
					null, null, null);
			if (cursor.moveToNext()) {
				rowId = cursor.getLong(0);
				db.getDatabase().update("wowo_invite", values, "_id = ?", new String[]{String.valueOf(rowId)});
			} else {
				rowId = db.getDatabase().insert("wowo_invite", null, values);
			}
			cursor.close();
			// The code row is written in the same transaction, so a failure there rolls back the
			// invite row too.
			if (code != null && codeStr != null) {
				saveCodeRow(db, code, group.getGid());
			}
			// Without this call endTransaction rolls back, which is what happens after an
			// SQLException; rowId is then -1.
			db.getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
			rowId = -1;
		} finally {
			db.getDatabase().endTransaction();
		}
		// The group is stored outside the transaction. This happens only when the invite was
		// stored, the group id is positive and GroupDao does not have the group yet, so an already
		// stored group is left as it is.
		if (rowId > 0 && group.getGid() > 0) {
			GroupDao groupDao = new GroupDao(dbProvider);
			if (groupDao.getGroup(group.getGid()) == null) {
				groupDao.saveGroupWithMembers(group);
			}
		}
		// Observers are notified on every path past the read-only check, also when rowId is -1.
		context.getContentResolver().notifyChange(INVITE_URI, null);
		return rowId;
	}

	/** The invite of row id inviteId stored for my_uid, with its group, or null. */
	public Invite getInvite(long myUid, long inviteId) {
		SqliteWrapper db = dbProvider.getReadableDb();
		// The LEFT JOIN keeps invites whose code has no wowo_invite_code row; code_status is then
		// null in the cursor.
		Cursor cursor = db.getDatabase().rawQuery(
				"SELECT a._id, a.friend_uid, a.group_id, a.invitecode, a.invite_type, a.direction, a.invite_status,"
						+ " a.message, a.expiretime, a.systime, a.bindtime, b.code_status"
						+ " FROM wowo_invite as a LEFT JOIN wowo_invite_code as b ON a.invitecode = b.invitecode"
						+ " WHERE a.my_uid = ? AND a._id = ?",
				new String[]{String.valueOf(myUid), String.valueOf(inviteId)});
		Invite invite = null;
		if (cursor.moveToNext()) {
			invite = inviteFromCursor(cursor);
			// The row id fills both id and inviteId, so setStatus finds the row whichever of the
			// two it reads.
			invite.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			invite.setInviteId(invite.getId());
			long gid = cursor.getLong(cursor.getColumnIndex("group_id"));
			// When GroupDao has no such group, the invite keeps the group from inviteFromCursor,
			// which carries only its id.
			Group group = new GroupDao(dbProvider).getGroup(gid);
			if (group != null) {
				invite.setGroup(group);
			}
		}
		cursor.close();
		return invite;
	}

	/**
	 * After the server took the join: marks the invite accepted and stores the group with me as a
	 * member. Returns false when the database could not be written.
	 */
	public synchronized boolean saveJoin(User my, Join join, Invite invite) {
		// The status is written first; if that fails, the group is not stored.
		if (!setStatus(my.getUid(), invite, 1)) {
			return false;
		}
		Group group = invite.getGroup();
		// A positive group id from the server replaces the invite's own.
		if (join.getGroupId() > 0) {
			group.setGid(join.getGroupId());
		}
		Member me = new Member();
		me.setUid(my.getUid());
		me.setNickname(my.getNickname());
		me.setRole(Member.Role.MEMBER_ROLE_NONE);
		List<Member> members = new ArrayList<Member>();
		members.add(me);
		// The group's member list is replaced by a single entry for the current user, with no
		// role.
		group.setMembers(members);
		return new GroupDao(dbProvider).saveGroupWithMembers(group);
	}

	/** Marks the invite ignored. */
	public synchronized boolean ignoreInvite(long myUid, Invite invite) {
		return setStatus(myUid, invite, 2);
	}

	private boolean setStatus(long myUid, Invite invite, int status) {
		SqliteWrapper db = dbProvider.getWritableDb();
		if (db.getDatabase().isReadOnly()) {
			return false;
		}
		// inviteId is used when it is positive; otherwise id is the fallback.
		int inviteId = invite.getInviteId() > 0 ? invite.getInviteId() : invite.getId();
		ContentValues values = new ContentValues();
		values.put("invite_status", status);
		try {
			int rows = db.getDatabase().update("wowo_invite", values, "my_uid = ? AND _id = ?",
					new String[]{String.valueOf(myUid), String.valueOf(inviteId)});
			// The in-memory status and the notification change even when no row matched; the
			// method then returns false.
			invite.setStatus(status);
			context.getContentResolver().notifyChange(INVITE_URI, null);
			return rows > 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The latest code of the given type made for the group, open or closed, or null. */
	public InviteCode getInviteCode(long groupId, int inviteType) {
		SqliteWrapper db = dbProvider.getReadableDb();
		// Because every save sets bindtime, ORDER BY bindtime DESC LIMIT 1 picks the code saved
		// most recently.
		Cursor cursor = db.getDatabase().rawQuery(
				"SELECT create_uid, group_id, invitecode, code_type, code_status, expiretime, systime"
						+ " FROM wowo_invite_code WHERE group_id = ? AND code_type = ? ORDER BY bindtime DESC LIMIT 1",
				new String[]{String.valueOf(groupId), String.valueOf(inviteType)});
		InviteCode code = null;
		if (cursor.moveToNext()) {
			code = new InviteCode();
			code.setCreatorUid(cursor.getLong(cursor.getColumnIndex("create_uid")));
			code.setGroupId(cursor.getInt(cursor.getColumnIndex("group_id")));
			code.setInvite_code(cursor.getString(cursor.getColumnIndex("invitecode")));
			code.setType(cursor.getInt(cursor.getColumnIndex("code_type")));
			code.setStatus(cursor.getInt(cursor.getColumnIndex("code_status")));
			code.setExpire(cursor.getLong(cursor.getColumnIndex("expiretime")));
		}
		cursor.close();
		return code;
	}

	/** Stores a code made for its group; the same code string is stored once. */
	public synchronized boolean saveInviteCode(InviteCode code) {
		SqliteWrapper db = dbProvider.getWritableDb();
		// No transaction of its own here: the update and a possible insert run as separate
		// statements.
		if (db.getDatabase().isReadOnly() || code == null || code.getInviteCode() == null) {
			return false;
		}
		try {
			saveCodeRow(db, code, code.getGroupId());
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Opens no transaction, so inside saveInvite it runs in that one. Rows are keyed by the code
	 * string alone: an update that matches no row becomes an insert, and saving a code again for
	 * another group moves its row to that group.
	 */
	private void saveCodeRow(SqliteWrapper db, InviteCode code, long groupId) {
		ContentValues values = new ContentValues();
		values.put("create_uid", code.getCreator() != null ? code.getCreator().getUid() : 0);
		values.put("group_id", groupId);
		values.put("invitecode", code.getInviteCode());
		values.put("code_type", code.getType());
		values.put("code_status", code.getStatus());
		values.put("expiretime", code.getExpireTime());
		values.put("systime", code.getSysTime());
		values.put("bindtime", System.currentTimeMillis());
		int rows = db.getDatabase().update("wowo_invite_code", values, "invitecode = ?",
				new String[]{code.getInviteCode()});
		if (rows == 0) {
			db.getDatabase().insert("wowo_invite_code", null, values);
		}
	}
}
