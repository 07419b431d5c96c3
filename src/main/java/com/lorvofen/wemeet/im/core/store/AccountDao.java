/*
 * Stores login accounts in SQLite across two tables keyed by uid. wowo_accounts holds the
 * password, login type, token, login status and login time, and wowo_users holds the profile.
 * saveUser upserts both tables in one transaction and stamps logintime with the current time.
 * findLatestAccount and queryRecentAccounts read the joined rows ordered by that time. logout
 * zeroes loginstatus, which is what findLoggedInAccount filters on, so the three reads depend on
 * the values the two writes maintain.
 */
package com.lorvofen.wemeet.im.core.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.provider.BaseColumns;

import com.lorvofen.wemeet.im.core.DatabaseHelper;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.SqliteWrapper;
import com.lorvofen.wemeet.im.core.entity.account.User;

public class AccountDao {
	/**
	 * Source of both the readable and writable database wrappers, set once from the
	 * ImDatabaseHelper passed to the constructor.
	 */
	private DatabaseHelper manager;
	public AccountDao(ImDatabaseHelper db){
		this.manager = db;
	}


	/**
	 * 获取最后登录的用户
	 * @return 最后登录的用户，没有则为 null
	 */
	public User findLatestAccount(){
		SqliteWrapper db=manager.getReadableDb();
		User retrievedUser = null;
		StringBuilder sbSQL = new StringBuilder();
		// _id and uid are prefixed with a. to read them from the accounts side of the join. The
		// other columns are unprefixed, so each must exist in only one of the two tables or SQLite
		// rejects the query as ambiguous.
		sbSQL.append("a.").append(BaseColumns._ID).append(",a.")
		.append("uid").append(",")
		.append("u_role").append(",")
		.append("telephone").append(",")
		.append("u_username").append(",")
		.append("password").append(",")
		.append("logintype").append(",")
		.append("u_nickname").append(",")
		.append("u_avatar").append(",")
		.append("u_sign");
		StringBuilder sbUserSQL = new StringBuilder();
		// The inner join skips any account whose uid has no wowo_users row. Ordering by logintime
		// descending with LIMIT 1 picks the account saved most recently, since saveUser stamps
		// logintime on each save.
		sbUserSQL.append("SELECT ").append(sbSQL)
		.append(" FROM ").append("wowo_accounts")
		.append(" as a JOIN ").append("wowo_users")
		.append(" as b ON a.").append("uid")
		.append(" = b.").append("uid") 
		.append(" ORDER BY ")
		.append("logintime").append(" DESC")
		.append(" LIMIT 1");
		Cursor cursor=db.getDatabase().rawQuery(sbUserSQL.toString(), null);
		// With no matching row the method returns null.
		if(cursor.moveToNext()){
			// getColumnIndex finds _id even though the select list says a._id, because SQLite
			// names such a result column after the bare column.
			long _id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
			retrievedUser = new User(_id);
			long uid = cursor.getLong(cursor.getColumnIndex("uid"));
			retrievedUser.setUid(uid);
			String telephone = cursor.getString(cursor.getColumnIndex("telephone"));
			retrievedUser.setTelephone(telephone);
			String username = cursor.getString(cursor.getColumnIndex("u_username"));
			retrievedUser.setUsername(username);
			String password = cursor.getString(cursor.getColumnIndex("password"));
			retrievedUser.setPassword(password);
			int logintype = cursor.getInt(cursor.getColumnIndex("logintype"));
			retrievedUser.setLoginType(logintype);
			String nickname = cursor.getString(cursor.getColumnIndex("u_nickname"));
			retrievedUser.setNickname(nickname);
			String avatar= cursor.getString(cursor.getColumnIndex("u_avatar"));
			retrievedUser.setAvatar(avatar);
			String sign = cursor.getString(cursor.getColumnIndex("u_sign"));
			retrievedUser.setStatusMessage(sign);
		}
		cursor.close();
		return retrievedUser;
	}

	/***
	 * 获取最近登录过的五个账户
	 * @return 结果游标，由调用方关闭
	 */
	public Cursor queryRecentAccounts(){
		SqliteWrapper db=manager.getReadableDb();

		StringBuilder sbUserSQL = new StringBuilder();
		sbUserSQL.append("SELECT ");
		StringBuilder sbSQL = new StringBuilder();
		sbSQL.append("a.").append(BaseColumns._ID).append(",").
		append("a.").append("uid").append(",")
		.append("u_role").append(",")
		.append("telephone").append(",")
		.append("u_username").append(",")
		.append("password").append(", ")
		.append("logintype").append(", ")
		.append("u_nickname").append(", ")
		.append("u_avatar");
		sbUserSQL.append(sbSQL)
		.append(" FROM ").append("wowo_accounts")
		.append(" as a JOIN ").append("wowo_users")
		.append(" as b ON a.").append("uid")
		.append(" = b.").append("uid") 
		.append(" ORDER BY ")
		.append("logintime").append(" DESC").append(" LIMIT ").append(5);
		// The cursor is returned open with at most five rows, newest logintime first, or fewer if
		// fewer accounts exist; closing it falls to the caller.
		return db.getDatabase().rawQuery(sbUserSQL.toString(), null);
	}

	/**
	 * 获取最新登录用户
	 * @return 处于登录状态的最新用户，没有则为 null
	 */
	public User findLoggedInAccount(){
		StringBuilder sb = null;
		StringBuilder query = null;
		SqliteWrapper db=manager.getReadableDb();
		
		
		User retrievedUser = null;
		query = new StringBuilder();
		query.append("SELECT ");
		sb = new StringBuilder();
		sb.append("a.").append(BaseColumns._ID).append(",").
		append("a.").append("uid").append(",")
		.append("u_role").append(",")
		.append("u_username").append(",")
		.append("telephone").append(",")
		.append("password").append(",")
		.append("logintype").append(",")
		.append("u_avatar").append(",")
		.append("u_email").append(",")
		.append("u_address").append(",")
		.append("u_province").append(",")
		.append("u_city").append(",")
		.append("u_sign").append(",")
		.append("u_sex").append(",")
		.append("u_area").append(",")
		.append("u_nickname").append(",")
		.append("token").append(",")
		.append("loginstatus").append(",")
		.append("logintime");
		// Only rows with loginstatus above 0 qualify, and logout writes 0. A logged-out account is
		// therefore excluded even if its logintime is newest, and among several logged-in accounts
		// the latest logintime wins.
		query.append(sb)
		.append(" FROM ").append("wowo_accounts")
		.append(" as a JOIN ").append("wowo_users")
		.append(" as b ON a.").append("uid")
		.append(" = b.").append("uid") 
		.append(" ").append(" WHERE a.")
		.append("loginstatus")
		.append(" > ").append(0)
		.append(" ORDER BY ")
		.append("logintime").append(" DESC").append(" LIMIT 1");
		Cursor cursor=db.getDatabase().rawQuery(query.toString(), null);
		// This query also reads u_sex, token, loginstatus and the address fields, so the returned
		// User is fuller than the one from findLatestAccount.
		if(cursor.moveToNext()){
			long _id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
			retrievedUser = new User(_id);
			long uid = cursor.getLong(cursor.getColumnIndex("uid"));
			retrievedUser.setUid(uid);
			String telephone = cursor.getString(cursor.getColumnIndex("telephone"));
			retrievedUser.setTelephone(telephone);
			int sex = cursor.getInt(cursor.getColumnIndex("u_sex"));
			retrievedUser.setSex(sex);
			String username = cursor.getString(cursor.getColumnIndex("u_username"));
			retrievedUser.setUsername(username);
			String password = cursor.getString(cursor.getColumnIndex("password"));
			retrievedUser.setPassword(password);
			int login_type = cursor.getInt(cursor.getColumnIndex("logintype"));
			retrievedUser.setLoginType(login_type);
			String token = cursor.getString(cursor.getColumnIndex("token"));
			retrievedUser.setToken(token);
			String nickname = cursor.getString(cursor.getColumnIndex("u_nickname"));
			retrievedUser.setNickname(nickname);
			String address = cursor.getString(cursor.getColumnIndex("u_address"));
			retrievedUser.setAddress(address);
			String avatar = cursor.getString(cursor.getColumnIndex("u_avatar"));
			retrievedUser.setAvatar(avatar);
			String email = cursor.getString(cursor.getColumnIndex("u_email"));
			retrievedUser.setEmail(email);
			String province = cursor.getString(cursor.getColumnIndex("u_province"));
			retrievedUser.setProvince(province);
			String city = cursor.getString(cursor.getColumnIndex("u_city"));
			retrievedUser.setCity(city);
			int login_status = cursor.getInt(cursor.getColumnIndex("loginstatus"));
			retrievedUser.setLogin_status(login_status);
			String area = cursor.getString(cursor.getColumnIndex("u_area"));
			retrievedUser.setArea(area);
			String statusMessage = cursor.getString(cursor.getColumnIndex("u_sign"));
			retrievedUser.setStatusMessage(statusMessage);
		}
		cursor.close();
		return retrievedUser;
	}


	/**
	 * 检测是否存在该account
	 * @param uid 用户id
	 * @return 存在则为 true
	 */
	public boolean hasAccount(long uid){
		SqliteWrapper db=manager.getReadableDb();

		Cursor retrievedAccount = null;

		String[] columns =new String[] { BaseColumns._ID};

		// The where clause concatenates the numeric uid, so uid 42 gives uid=42 and no selection
		// arguments are needed.
		String where = "uid"
				+ "=" + uid;

		retrievedAccount = db.getDatabase().query("wowo_accounts", columns, where, null, null, null,null);

		boolean isContained = false;
		// The loop stops after the first row, so the result is true when at least one
		// wowo_accounts row has this uid.
		while (retrievedAccount.moveToNext()) {
			isContained =true;
			break;
		}
	

		retrievedAccount.close();
		return isContained;

	}

	/**
	 * 增加或修改用户资料
	 * @param user 要保存的用户
	 * @return 保存成功则为 true
	 */
	public boolean saveUser(User user){
		ContentValues values = null;
		// A uid of zero or less is rejected before any database access.
		if(user.getUid()<=0){
			return false;
		}
		SqliteWrapper db=manager.getWritableDb();

		// A read-only database skips all writes and falls through to the final return false.
		if (!db.getDatabase().isReadOnly()) {
			try {
				// Both upserts share one transaction, so an SQLException in either leaves neither
				// table changed.
				db.getDatabase().beginTransaction();
				//添加账户
				values = new ContentValues();
				values.put("password", user.getPassword());
				values.put("logintype", user.getLoginType());
				values.put("token", user.getToken());
				values.put("loginstatus", user.getLoginStatus());
				// logintime is refreshed on every save, which moves this account to the front of
				// the logintime-ordered queries.
				values.put("logintime", System.currentTimeMillis());
				// hasAccount chooses between update and insert. uid is put into the values only
				// for the insert, because the update's where clause already fixes it.
				if (this.hasAccount(user.getUid())) {
					db.getDatabase().update("wowo_accounts", values, 
							"uid" + " = ?", new String[]{ String.valueOf(user.getUid()) });
				} else {
					values.put("uid", user.getUid());
					db.getDatabase().insert("wowo_accounts", null, values);
				}
				//添加用户资料
				Cursor cursor = db.getDatabase().query("wowo_users", new String[]{BaseColumns._ID}, 
						"uid" + " = " + user.getUid(), null, null,null,null);
				values = new ContentValues();
				values.put("uid", user.getUid());
				values.put("u_username", user.getUsername());
				values.put("telephone", user.getTelephone());
				values.put("u_nickname", user.getNickname());
				values.put("u_email", user.getEmail());
				values.put("u_avatar", user.getAvatar());
				values.put("u_address", user.getAddress());
				values.put("u_province", user.getProvince());
				values.put("u_city", user.getCity());
				values.put("u_area", user.getArea());
				values.put("u_sex", user.getSex());
				values.put("u_sign", user.getStatusMessage());
				values.put("u_truename", user.getTruename());

				// The profile table does its own existence check through this cursor, which is
				// closed before the commit.
				if (cursor.moveToNext()) {
					db.getDatabase().update("wowo_users", values, "uid" + " = ?", new String[]{ String.valueOf(user.getUid()) });
				} else {
					db.getDatabase().insert("wowo_users", null, values);
				}
				
				cursor.close();
				db.getDatabase().setTransactionSuccessful();
				// Returning inside try still runs finally, and since setTransactionSuccessful was
				// already called, endTransaction commits.
				return true;
			} catch (SQLException e) {
				// On SQLException the transaction ends unmarked, so its writes roll back and the
				// method returns false.
				e.printStackTrace();
			} finally {
				db.getDatabase().endTransaction();
			}
		}
		return false;
	
	}


	/**
	 * 账号退出
	 * @param uid 用户id
	 * @return 退出成功则为 true
	 */
	public boolean logout(long uid){
		ContentValues values = null;
		SqliteWrapper db=manager.getWritableDb();
		boolean update = false;
	
		if (!db.getDatabase().isReadOnly()) {
			try {
				db.getDatabase().beginTransaction();
				//将登录状态置为0
				if (this.hasAccount(uid)) {
					values = new ContentValues();
					// Setting loginstatus to 0 removes the account from findLoggedInAccount. The
					// row and its logintime stay, so it still appears in findLatestAccount and
					// queryRecentAccounts.
					values.put("loginstatus", 0);
					db.getDatabase().update("wowo_accounts", values, 
							"uid" + " = ?", 
							new String[]{ String.valueOf(uid) });
				}else{
					// Returning here runs finally without setTransactionSuccessful, so nothing is
					// committed and an unknown uid yields false.
					return false;
				}
				db.getDatabase().setTransactionSuccessful();

				// update becomes true only after the transaction is marked successful; a read-only
				// database or an SQLException leaves it false.
				update = true;
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.getDatabase().endTransaction();
			}
		}
		return update;
	
	}


}
