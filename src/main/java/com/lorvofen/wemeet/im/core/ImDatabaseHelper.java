/*
 * Defines and migrates the app's main SQLite schema through one shared helper instance.
 * getInstance lazily builds that instance, then waits until no other thread holds the database
 * lock before returning it. On a fresh database createTables builds every table at schema version
 * 8 and runs the table-creating steps 2, 7 and 8 itself. On an existing database upgradeTables
 * finds each upgradeVerN method between the old and new version by reflection and runs them in
 * order. A new schema version therefore needs a new upgradeVerN method, the new number in the
 * constructor, and the same change folded into createTables.
 */
package com.lorvofen.wemeet.im.core;

import android.content.Context;
import android.database.SQLException;

import com.lorvofen.wemeet.im.util.Logger;

import java.lang.reflect.Method;

public class ImDatabaseHelper extends DatabaseHelper {
	/**
	 * Holds the context from the first getInstance call; contexts passed on later calls are
	 * ignored because the instance already exists.
	 */
	private Context context;

	/**
	 * Null until the first getInstance call; only read and written inside the static synchronized
	 * getInstance.
	 */
	private static ImDatabaseHelper instance;

	private ImDatabaseHelper(Context context) {
		// Declares schema version 8. Raising it needs a matching upgradeVerN method, because
		// upgradeTables looks up one method per version step and skips any step whose method is
		// missing.
		super(context, "juweimi_base.db", null, 8);
		this.context = context;
	}

	/**
	 * Synchronized on the class, so the creation check and the lock wait below run for one caller
	 * at a time; other callers block even when the instance already exists.
	 */
	public static synchronized ImDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new ImDatabaseHelper(context);
		}
		// The readable database is taken here only to check its lock state before the instance is
		// returned.
		SqliteWrapper wrapper = instance.getReadableDb();
		// busy-wait until no other thread holds the database lock, unless this thread holds it
		while (!wrapper.getDatabase().isDbLockedByCurrentThread()
				&& wrapper.getDatabase().isDbLockedByOtherThreads());
		return instance;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Builds the full current schema in one pass. Columns that later steps add, namely permission
	 * (step 3), is_at (step 4), apply_id (step 5) and extra (step 6), are already in these CREATE
	 * statements, and the step 4 table wowo_event_location is created below. Running steps 3 to 6
	 * as well would make SQLite fail on duplicate columns and tables.
	 */
	@Override
	protected void createTables(SqliteWrapper wrapper) {

		// Account rows hold uid, password, token and login state and time. The index on uid speeds
		// lookups but does not make uid unique, so duplicate rows are up to the writing code.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_accounts"
								+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,uid INTEGER,password TEXT,token TEXT,loginstatus INTEGER,logintype INTEGER,logintime INTEGER);");

		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_account ON wowo_accounts"
								+ " (uid)");

		// User profiles. The composite (uid, u_role) index serves queries that filter on both, and
		// u_role defaults to 0.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_users"
								+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,uid INTEGER,u_role INTEGER DEFAULT 0,u_username TEXT,telephone TEXT,u_nickname TEXT,u_email TEXT,u_avatar TEXT,u_address TEXT,u_sign TEXT,u_truename TEXT,u_sex INTEGER,u_province TEXT,u_city TEXT,u_area TEXT,u_addtime TEXT);");

		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_userinfo ON wowo_users"
								+ " (uid, u_role)");

		// Local user records, indexed by uid together with local_telephone; avatar_version and
		// avatar_uri sit beside the nickname and letter.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_local_user"
								+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,uid INTEGER,local_telephone TEXT,local_nickname TEXT,avatar_version TEXT,local_letter TEXT,avatar_uri TEXT,local_addtime TEXT);");

		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_local_user ON wowo_local_user"
								+ " (uid, local_telephone)");
		// One-to-one chat messages. Each row carries both friend_uid and my_uid, and the single
		// and composite indexes below cover filters on either side or on the pair.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_msgs"
								+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,friend_uid INTEGER,my_uid INTEGER,direction INTEGER,title TEXT,message TEXT,thread_id TEXT,delivery_status INTEGER,mode INTEGER DEFAULT 0,type INTEGER,cate INTEGER DEFAULT 0,dateline INTEGER,send_time INTEGER,packet_id TEXT);");

		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_chat_friend_uid  ON wowo_msgs"
								+ " (friend_uid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_chat_my_uid  ON wowo_msgs"
								+ " (my_uid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_chat_relative ON wowo_msgs"
								+ " (friend_uid, my_uid)");

		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_chat_mode ON wowo_msgs"
								+ " (mode)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_chat_type ON wowo_msgs"
								+ " (type)");

		// System messages use the chat layout without direction and send_time. They add group_id,
		// invite_id, event_id and apply_id to point at the related record, and apply_id defaults
		// to 0.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_system_msgs"
								+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,friend_uid INTEGER,my_uid INTEGER,group_id INTEGER,invite_id INTEGER,event_id INTEGER,apply_id INTEGER  default 0,title TEXT,message TEXT,thread_id TEXT,delivery_status INTEGER,mode INTEGER DEFAULT 0,type INTEGER,cate INTEGER DEFAULT 0,dateline INTEGER,packet_id TEXT);");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_system_msg_friend_uid  ON wowo_system_msgs"
								+ " (friend_uid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_system_msg_my_uid  ON wowo_system_msgs"
								+ " (my_uid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_system_msg_relative ON wowo_system_msgs"
								+ " (friend_uid, my_uid)");

		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_system_msg_mode ON wowo_system_msgs"
								+ " (mode)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_system_msg_type ON wowo_system_msgs"
								+ " (type)");




		// Group chat messages. group_id and event_id default to 0, so a row tied to neither still
		// has a value in both indexed columns.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_group_msgs"
								+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,friend_uid INTEGER,my_uid INTEGER,group_id INTEGER  DEFAULT 0, event_id INTEGER  DEFAULT 0, direction INTEGER,title TEXT,message TEXT,thread_id TEXT,delivery_status INTEGER,type INTEGER,mode INTEGER DEFAULT 0,cate INTEGER DEFAULT 0,dateline INTEGER,send_time INTEGER,packet_id TEXT);");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_groupchat_friend_uid  ON wowo_group_msgs"
								+ " (friend_uid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_groupchat_my_uid  ON wowo_group_msgs"
								+ " (my_uid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_groupchat_group_id  ON wowo_group_msgs"
								+ " (group_id)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_groupchat_event_id  ON wowo_group_msgs"
								+ " (event_id)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_groupchat_relative ON wowo_group_msgs"
								+ " (friend_uid, my_uid)");

		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_groupchat_mode ON wowo_group_msgs"
								+ " (mode)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_groupchat_type ON wowo_group_msgs"
								+ " (type)");

		// Recent-conversation rows keep message fields plus unreadnum, weight, notify_enable and
		// is_at; each of these defaults to 0.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_recents"
								+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,friend_uid INTEGER , my_uid INTEGER,group_id INTEGER DEFAULT 0, event_id INTEGER DEFAULT 0, direction INTEGER,title TEXT,message TEXT,type INTEGER,system_type INTEGER DEFAULT 0,mode INTEGER DEFAULT 0,unreadnum INTEGER DEFAULT 0,delivery_status INTEGER,cate INTEGER DEFAULT 0,weight INTEGER DEFAULT 0,notify_enable INTEGER DEFAULT 0,dateline INTEGER,send_time INTEGER,packet_id TEXT,is_at INTEGER default 0);");

		wrapper.getDatabase().execSQL(
				"CREATE INDEX idx_recentchat_relative ON wowo_recents"
						+ " (friend_uid, my_uid)");
		wrapper.getDatabase().execSQL(
				"CREATE INDEX idx_recentchat_friend_uid  ON wowo_recents"
						+ " (friend_uid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_recentchat_my_uid  ON wowo_recents"
								+ " (my_uid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_recentchat_event_id  ON wowo_recents"
								+ " (event_id)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_recentchat_groupid ON wowo_recents"
								+ " (group_id)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_recentchat_mode ON wowo_recents"
								+ " (mode)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_recentchat_type ON wowo_recents"
								+ " (type)");


		// Roster rows pair my_uid with friend_uid and carry remark name, status, mode, letter and
		// the permission column that step 3 adds on upgrade.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_rosters"
								+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, my_uid INTEGER, friend_uid INTEGER , roster_remark_name TEXT, roster_status INTEGER, roster_mode INTEGER, bindtime TEXT, roster_letter TEXT,permission INTEGER);");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_roster ON wowo_rosters"
								+ " (friend_uid, my_uid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_roster_friend_uid  ON wowo_rosters"
								+ " (friend_uid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_roster_my_uid  ON wowo_rosters"
								+ " (my_uid)");

		// Per-user sync markers: syncid defaults to 0 and ver is text. bindtime has no declared
		// type, so SQLite keeps whatever value is written to it.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_version"
								+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, syncid INTEGER DEFAULT 0, ver TEXT, type INTEGER, bindtime);");

		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_version ON wowo_version"
								+ " (uid, type)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_version_sync_id ON wowo_version"
								+ " (syncid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_version_uid ON wowo_version"
								+ " (uid)");
		// Friend applications between my_uid and friend_uid, with message, status, direction and
		// an apply_type that defaults to 0.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_apply"
								+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, my_uid INTEGER, friend_uid INTEGER , nickname TEXT,apply_message TEXT,apply_status INTEGER, apply_type INTEGER DEFAULT 0, apply_direction INTEGER, apply_bindtime TEXT);");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_apply ON wowo_apply"
								+ " (friend_uid, my_uid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_apply_friend_uid ON wowo_apply"
								+ " (friend_uid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_apply_my_uid ON wowo_apply"
								+ " (my_uid)");


		// Invite records linking two users, a group and a child, with status, direction and
		// integer expire, system and bind times.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_invite"
								+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, my_uid INTEGER , friend_uid INTEGER, group_id INTEGER , invitecode TEXT,child_id INTEGER , invite_type INTEGER,direction INTEGER , invite_status INTEGER,message TEXT,expiretime INTEGER, systime INTEGER, bindtime INTEGER);");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_invite ON wowo_invite"
								+ " (friend_uid, group_id)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_invite_friend_uid ON wowo_invite"
								+ " (friend_uid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_invite_my_uid ON wowo_invite"
								+ " (my_uid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_invite_group_id ON wowo_invite"
								+ " (group_id)");

		// Invite codes a user created for a group. The index on invitecode alone lets a code be
		// found without knowing its group or creator.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_invite_code"
								+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, create_uid INTEGER, group_id INTEGER , invitecode TEXT,code_type INTEGER,code_status INTEGER,expiretime INTEGER, systime INTEGER, bindtime INTEGER);");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_invite_code ON wowo_invite_code"
								+ " (create_uid, group_id)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_invitecode_code ON wowo_invite_code"
								+ " (invitecode)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_invitecode_group_id ON wowo_invite_code"
								+ " (group_id)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_invitecode_create_uid ON wowo_invite_code"
								+ " (create_uid)");
		// Child records; child_status and child_type both start at 1 unless set.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_children"
								+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, child_id INTEGER , child_name TEXT,child_sex INTEGER,child_birthday TEXT, child_avatar TEXT, child_status INTEGER DEFAULT 1, child_type INTEGER DEFAULT 1, child_addtime INTEGER );");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_children ON wowo_children"
								+" (child_id)");

		// Group records; g_status and g_type default to 1, and g_category, g_avatar and both
		// member counts default to 0.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_group"
								+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER , g_name TEXT,g_remark TEXT,g_letter TEXT,g_status INTEGER DEFAULT 1, g_type INTEGER DEFAULT 1, g_category INTEGER DEFAULT 0, g_avatar INTEGER DEFAULT 0, g_user_num INTEGER DEFAULT 0, g_total_num INTEGER DEFAULT 0, g_addtime INTEGER );");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_group ON wowo_group"
								+" (group_id)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_group_uid ON wowo_group"
								+" (g_status)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_group_type ON wowo_group"
								+" (g_type)");
		// Group membership links with no primary key, so the schema accepts repeated (group_id,
		// uid) pairs; keeping them unique is up to the writing code.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_group_rel"
								+" (group_id INTEGER , uid INTEGER ,gr_status INTEGER ,gr_letter INTEGER ,gr_nickname TEXT ,gr_role INTEGER ,gr_dateline INTEGER );");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_user_group ON wowo_group_rel"
								+" (group_id, uid)");

		// Child-to-group links, built the same way with no primary key, indexed by (child_id,
		// group_id).
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_children_group"
								+" (child_id INTEGER , cg_status INTEGER ,cg_letter INTEGER ,cg_nickname TEXT ,cg_dateline INTEGER ,group_id INTEGER );");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_child_group ON wowo_children_group"
								+" (child_id, group_id)");
		// Key/value preference rows scoped by my_uid and uuid, each with a type and an add time.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_prefs"
								+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, my_uid INTEGER, uuid TEXT , key TEXT,value TEXT,type INTEGER, addtime TEXT );");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_pref ON wowo_prefs"
								+" (my_uid, uuid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_pref_uuid ON wowo_prefs"
								+" (uuid, uuid)");


		// Notification counters per account and type; the extra column here is also what step 6
		// adds on upgrade.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_notify ("
								+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
								+ "my_uid INTEGER, "
								+ "type INTEGER , "
								+ "num INTEGER, "
								+ "extra TEXT, "
								+ "updatetime INTEGER);");


		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_notify ON wowo_notify"
								+ " (my_uid, type)");

		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_notify_uuid ON wowo_notify"
								+ " (my_uid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_notify_type ON wowo_notify"
								+ " (type)");
		// Events. geo_lat and geo_lon default to 0, and times are stored both as integer fields
		// and as separate text date and day fields.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_event ("
								+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ "uid INTEGER , "
								+ "title TEXT,"
								+ "content TEXT,"
								+ "status INTEGER DEFAULT 1,"
								+ "person_num INTEGER DEFAULT 0,"
								+ "max_person_num INTEGER DEFAULT 0,"
								+ "category INTEGER DEFAULT 0,"
								+ "geo_lat DOUBLE DEFAULT 0,"
								+ "geo_lon DOUBLE DEFAULT 0,"
								+ "geo_address TEXT,"
								+ "start_time INTEGER DEFAULT 0,"
								+ "finish_time INTEGER DEFAULT 0,"
								+ "remind_time INTEGER DEFAULT 0,"
								+ "finish_date TEXT,start_date TEXT,"
								+ "finish_day TEXT,start_day TEXT,"
								+ "reason TEXT,"
								+ "is_share INTEGER DEFAULT 0,"
								+ "event_id INTEGER,"
								+ "event_dateline INTEGER);");

		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_event_cover ("
								+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ "cover_id TEXT , "
								+ "cover_mime TEXT,"
								+ "cover_summary TEXT,"
								+ "cover_local_uri TEXT,"
								+ "cover_width INTEGER DEFAULT 0,"
								+ "cover_height INTEGER DEFAULT 0,"
								+ "cover_type INTEGER DEFAULT 0,"
								+ "cover_category INTEGER DEFAULT 0,"
								+ "cover_url TEXT, " + "cover_dateline INTEGER);");

		// The two link tables below have no keys: event_rel joins users to events with a dateline,
		// and event_coverrel joins covers to events.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_event_rel ("
								+ "uid INTEGER," + "event_id INTEGER,"
								+ "dateline INTEGER" + ");");
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_event_coverrel ("
								+ "cover_id INTEGER," + "event_id INTEGER" + ");");

		// Same statement as step 4, so fresh and upgraded databases both have this table.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_event_location ("
								+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ "my_uid INTEGER," + "address String,"
								+ "dateline INTEGER," + "event_id INTEGER" + ");");
		// Event categories, with parent_id for nesting one category under another.
		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_event_category ("
								+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ "cate_name TEXT," + "cate_icon TEXT,"
								+ "cate_id INTEGER," + "parent_id INTEGER" + ");");
		// Steps 2, 7 and 8 only add tables that the statements above do not create, so a fresh
		// database gets the tables an upgraded one receives from those steps.
		upgradeVer2(wrapper);

		upgradeVer7(wrapper);
		upgradeVer8(wrapper);
	}


	/**
	 * Adds the link table between groups (gid) and events. createTables also calls it, so it may
	 * only create objects that are absent from the base schema.
	 */
	public void upgradeVer2(SqliteWrapper wrapper) {

		wrapper.getDatabase()
		.execSQL(
				"CREATE TABLE wowo_event_group_rel ("
						+ "gid INTEGER,"
						+ "event_id INTEGER,"
						+ "dateline INTEGER"
						+ ");");
		 Logger.logInfo("---> upgrade 2 success");
	}

	/**
	 * Only runs when upgrading an older database; fresh databases already get permission in the
	 * wowo_rosters CREATE statement.
	 */
	public void upgradeVer3(SqliteWrapper wrapper) {

		wrapper.getDatabase()
				.execSQL("ALTER TABLE wowo_rosters ADD COLUMN permission INTEGER");
		Logger.logInfo("---> upgrade 3 success");
	}

	/**
	 * Two changes in one step: the is_at flag on recents and the event location table. If the
	 * first statement throws, the second never runs, and upgradeTables only prints the error.
	 */
	public void upgradeVer4(SqliteWrapper wrapper) {

		wrapper.getDatabase()
				.execSQL("ALTER TABLE wowo_recents"
						+ " ADD COLUMN is_at INTEGER default 0");
		wrapper.getDatabase()
		.execSQL(
				"CREATE TABLE wowo_event_location ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "my_uid INTEGER," + "address String,"
						+ "dateline INTEGER," + "event_id INTEGER" + ");");
		Logger.logInfo("---> upgrade 4 success");

	}

	/**
	 * Adds apply_id with default 0, so existing system messages read as having no apply.
	 */
	public void upgradeVer5(SqliteWrapper wrapper) {
		wrapper.getDatabase()
				.execSQL("ALTER TABLE wowo_system_msgs"
						+ " ADD COLUMN apply_id INTEGER default 0");
		Logger.logInfo("---> upgrade 5 success");

	}

	/**
	 * Adds the extra text column to notifications; unlike the other steps it logs nothing on
	 * success.
	 */
	public void upgradeVer6(SqliteWrapper wrapper) {
		wrapper.getDatabase()
				.execSQL("ALTER TABLE wowo_notify"
						+ " ADD COLUMN extra TEXT");
	}


	/**
	 * Creates the sync message table with its own indexes. Unlike the other message tables, my_uid
	 * is TEXT here, and sync_id and sync_type take the place of dateline.
	 */
	public void upgradeVer7(SqliteWrapper wrapper) {

		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE meet_sync_msgs"
								+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,friend_uid INTEGER,my_uid TEXT,sync_id INTEGER,sync_type INTEGER,title TEXT,message TEXT,thread_id TEXT,delivery_status INTEGER,mode INTEGER DEFAULT 0,type INTEGER,cate INTEGER DEFAULT 0,send_time INTEGER,packet_id TEXT);");

		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_sync_msg_friend_uid  ON meet_sync_msgs"
								+ " (friend_uid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_sync_msg_my_uid  ON meet_sync_msgs"
								+ " (my_uid)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_sync_msg_relative ON meet_sync_msgs"
								+ " (friend_uid, my_uid)");

		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_sync_msg_mode ON meet_sync_msgs"
								+ " (mode)");
		wrapper.getDatabase()
				.execSQL(
						"CREATE INDEX idx_sync_msg_type ON meet_sync_msgs"
								+ " (type)");
	}

	/**
	 * System account table whose primary key is _sys_id rather than _id; sys_state defaults to 0,
	 * and sys_timestamp is TEXT with default 0.
	 */
	public void upgradeVer8(SqliteWrapper wrapper) {

		wrapper.getDatabase()
				.execSQL(
						"CREATE TABLE wowo_system_account"
								+ " (_sys_id INTEGER PRIMARY KEY AUTOINCREMENT, sys_id INTEGER,sys_myuid INTEGER,sys_name TEXT,sys_avatar1 TEXT,sys_avatar2 TEXT,sys_fkey TEXT,sys_type INTEGER,sys_state INTEGER DEFAULT 0 ,sys_timestamp TEXT DEFAULT 0,sys_letter TEXT)"
				);
	}

	/**
	 * Runs one upgradeVerN step for each version after oldVer up to newVer, in ascending order.
	 * Example: oldVer 3 and newVer 8 call upgradeVer4, 5, 6, 7 and 8 in turn. When newVer is not
	 * greater than oldVer, nothing runs.
	 */
	@Override
	protected void upgradeTables(SqliteWrapper wrapper, int oldVer, int newVer) {
		Logger.logInfo("database upgrade, old:" + oldVer + " new:" + newVer);
		if (newVer > oldVer) {
			// each step runs the matching upgradeVerN method, looked up by name
			for (int i = oldVer + 1; i <= newVer; i++) {
				try {
					Logger.logInfo("--> call upgradeVer" + i);
					// getDeclaredMethod only looks in this class. A version with no such method
					// throws NoSuchMethodException, which the generic catch prints before the loop
					// moves to the next version.
					Method method = ImDatabaseHelper.class.getDeclaredMethod(
							"upgradeVer" + i, SqliteWrapper.class);
					if (method != null) {
						// Lets invoke reach a step method even if it is not public.
						method.setAccessible(true);
						method.invoke(this, wrapper);
					}
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
