/*
 * Hands out data-access objects bound to two shared database helpers. The constructor fetches both
 * helper singletons once, and each getter then builds a new object on every call, so two calls
 * never return the same instance. Every store works on the IM database except the district one,
 * which reads from the asset-backed cache database and also gets the context.
 */
package com.lorvofen.wemeet.im.core;

import android.content.Context;

import com.lorvofen.wemeet.im.core.store.AccountDao;
import com.lorvofen.wemeet.im.core.store.ApplyDao;
import com.lorvofen.wemeet.im.core.store.ChildDao;
import com.lorvofen.wemeet.im.core.store.DistrictDao;
import com.lorvofen.wemeet.im.core.store.EventDao;
import com.lorvofen.wemeet.im.core.store.GroupDao;
import com.lorvofen.wemeet.im.core.store.InviteDao;
import com.lorvofen.wemeet.im.core.store.LocalUserDao;
import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.im.core.store.NotifyStore;
import com.lorvofen.wemeet.im.core.store.RosterDao;
import com.lorvofen.wemeet.im.core.store.RosterStore;
import com.lorvofen.wemeet.im.core.store.SystemAccountDao;
import com.lorvofen.wemeet.im.core.store.VersionDao;

public class DaoManager {
	protected Context context;
	protected ImDatabaseHelper imDatabase;
	protected AssetDatabaseHelper cacheDatabase;

	public DaoManager(Context context) {
		this.context = context;
		// ImDatabaseHelper.getInstance can block while another thread holds the database lock, so
		// constructing a DaoManager may wait.
		imDatabase = ImDatabaseHelper.getInstance(context);
		cacheDatabase = AssetDatabaseHelper.getInstance(context);
	}

	public AccountDao getAccountDao() {
		return new AccountDao(imDatabase);
	}

	public RosterStore getRosterStore() {
		return new RosterStore(imDatabase);
	}
	
	public ChildDao getChildDao(){
		return new ChildDao(imDatabase);
	}
	public ApplyDao getApplyDao() {
		return new ApplyDao(imDatabase);
	}

	public GroupDao getGroupDao(){
		return new GroupDao(imDatabase);
	}
	
	public NotifyStore getNotifyStore() {
		return new NotifyStore(imDatabase);
	}

	public LocalUserDao getLocalUserDao() {
		return new LocalUserDao(imDatabase);
	}

	public RosterDao getRosterDao() {
		return new RosterDao(imDatabase);
	}

	public InviteDao getInviteDao() {
		return new InviteDao(imDatabase);
	}

	public EventDao getEventDao() {
		return new EventDao(imDatabase);
	}

	public VersionDao getVersionDao() {
		return new VersionDao(imDatabase);
	}

	public MessageDao getMessageDao() {
		return new MessageDao(imDatabase);
	}

	public DistrictDao getDistrictDao() {
		return new DistrictDao(cacheDatabase, context);
	}

	public SystemAccountDao getSystemAccountDao() {
		return new SystemAccountDao(imDatabase);
	}
}
