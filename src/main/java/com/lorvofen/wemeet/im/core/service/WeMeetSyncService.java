/*
 * Runs four kinds of background work, each on its own thread chosen by the start intent's action:
 * avatar upload, phone contact upload, and search indexing of friends and of groups. Each kind
 * keeps one thread field; a new request interrupts the previous thread and replaces the field. The
 * avatar and contact threads check at start that they are still the stored thread, so a superseded
 * one does nothing. Contact sync is throttled to once every five minutes, and onDestroy interrupts
 * and clears all four threads.
 */
package com.lorvofen.wemeet.im.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.Process;

import com.alibaba.fastjson.JSON;
import com.lorvofen.wemeet.im.core.api.ContactApi;
import com.lorvofen.wemeet.im.core.api.MediaApi;
import com.lorvofen.wemeet.im.core.entity.account.Friend;
import com.lorvofen.wemeet.im.core.entity.account.PhoneUser;
import com.lorvofen.wemeet.im.core.entity.account.SyncContact;
import com.lorvofen.wemeet.im.core.entity.account.SyncContactItem;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.net.MeetFile;
import com.lorvofen.wemeet.im.util.AesUtil;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.search.core.entity.Doc;
import com.lorvofen.wemeet.utils.NetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WeMeetSyncService extends BaseService {

	private Thread avatarThread;
	private Thread contactSyncThread;
	private Thread contactIndexThread;
	private Thread groupIndexThread;
	/**
	 * Time of the last accepted contact sync, 0 until the first one; syncContacts uses it for the
	 * five-minute throttle.
	 */
	private long lastContactSyncTime = 0;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (avatarThread != null) {
			avatarThread.interrupt();
			avatarThread = null;
		}
		if (contactSyncThread != null) {
			contactSyncThread.interrupt();
			contactSyncThread = null;
		}
		if (groupIndexThread != null) {
			groupIndexThread.interrupt();
			groupIndexThread = null;
		}
		if (contactIndexThread != null) {
			contactIndexThread.interrupt();
			contactIndexThread = null;
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.logInfo("onStartCommand(),  action=" + intent);
		if (intent != null) {
			if ("com.lorvofen.wemeet.service.sync.upload.avatar".equals(intent.getAction())) {

				uploadAvatar(intent);

			} else if ("com.lorvofen.wemeet.service.sync.sync.contact".equals(intent.getAction())) {

				syncContacts(intent);

			} else if ("com.lorvofen.wemeet.service.sync.sync.index.contact.document".equals(intent.getAction())) {

				indexContactDocs(intent);

			} else if ("com.lorvofen.wemeet.service.sync.sync.index.group.document".equals(intent.getAction())) {

				indexGroupDocs(intent);

			}
		}
		// START_STICKY lets the system restart the service with a null intent, which the null
		// check above ignores.
		return Service.START_STICKY;
	}

	private void uploadAvatar(Intent intent) {
		if (avatarThread != null)
			avatarThread.interrupt();

		// The data string is the avatar source; group_id defaults to 0, which keeps family_id out
		// of the upload request.
		avatarThread = new UploadAvatarThread(intent.getDataString(), intent.getStringExtra("owner"),
				intent.getStringExtra("type"), intent.getLongExtra("group_id", 0));
		avatarThread.start();
	}

	private void indexContactDocs(Intent intent) {
		if (contactIndexThread != null)
			contactIndexThread.interrupt();
		contactIndexThread = new IndexContactDocsThread(app.getLoginUser().getUid());
		contactIndexThread.start();
	}

	private void indexGroupDocs(Intent intent) {
		if (groupIndexThread != null)
			groupIndexThread.interrupt();
		groupIndexThread = new IndexGroupDocsThread(app.getLoginUser().getUid());
		groupIndexThread.start();
	}

	private void syncContacts(Intent intent) {
		long now = System.currentTimeMillis();
		// Example: a request 240000 ms (4 minutes) after the last accepted sync is dropped, one at
		// 300000 ms or later proceeds; the timestamp updates only when a thread starts.
		if (now - lastContactSyncTime < (5 * 60 * 1000)) {
			return;
		}

		if (contactSyncThread != null)
			contactSyncThread.interrupt();
		contactSyncThread = new SyncContactsThread(app.getLoginUser().getUid());
		contactSyncThread.start();
		lastContactSyncTime = now;
	}

	private class UploadAvatarThread extends Thread {
		private String dataUri;
		private String owner;
		private String type;
		private long groupId;

		public UploadAvatarThread(String dataUri, String owner, String type, long groupId) {
			this.dataUri = dataUri;
			this.owner = owner;
			this.type = type;
			this.groupId = groupId;
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			// Compares with the current avatarThread so a thread replaced by a newer request skips
			// the upload, since interrupt alone would not stop it.
			if (avatarThread.getId() == this.getId()) {
				Map<String, String> extra = new HashMap<String, String>();
				extra.put("owner", owner);
				extra.put("type", type);
				// family_id is sent only for type "4" with a positive group id, e.g. type "4" with
				// group_id 12 adds family_id "12".
				if (groupId > 0 && type.equals("4")) {
					extra.put("family_id", String.valueOf(groupId));
				}
				Logger.logInfo("upload avatar service-->" + dataUri + "-->owner" + owner);
				MediaApi mediaApi = new MediaApi(WeMeetSyncService.this);
				MeetFile response = mediaApi.changeAvatar(dataUri, extra);
				if (response != null && response.getCode() == 0) {
					// 修改avatar thumbnail
					if (type.equals("1")) {
						User user = app.getLoginUser();
						user.setAvatar(response.getFileKey());
						app.login(user);

					} else if (type.equals("4")) {
						app.getCoreClient().getChildDao().updateAvatar(Integer.valueOf(owner), response.getFileKey());
					}

				}

			}
		}
	}

	private class SyncContactsThread extends Thread {
		private long uid;

		public SyncContactsThread(long uid) {
			this.uid = uid;

		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			// Same superseded-thread check as the avatar upload.
			if (contactSyncThread.getId() == this.getId()) {
				try {
					app.getCoreClient().getLocalUserDao().syncPhoneContacts();
					// The checksum of the app uuid identifies this sync stream; a missing or empty
					// stored version is treated as "0" so Long.parseLong below succeeds.
					long syncId = CommonUtils.checksum(app.getUuid());
					String syncTag = app.getCoreClient().getVersionDao().querySyncVersion(syncId);
					if (syncTag == null || syncTag.equals("")) {
						syncTag = "0";
					}
					Logger.logInfo("--> start sync contacts version:" + syncTag + ", syncid:" + syncId);

					ContactApi contactApi = new ContactApi(app);

					// Page size is 200 on Wi-Fi and 100 on any other network type, with the stored
					// version passed as the paging offset.
					List<PhoneUser> contacts = app.getCoreClient()
							.getLocalUserDao()
							.loadLocalUsersPage(
									uid,
									Long.parseLong(syncTag),
									NetUtils.getNetworkType(app) == NetUtils.NetworkType.NETWORK_WIFI ? 200
											: 100);

					if (contacts != null) {
						SyncContactItem[] syncItems = null;
						String contactsInfo = "";
						long version = Long.parseLong(syncTag);
						if (contacts != null || contacts.size() > 0) {
							syncItems = new SyncContactItem[contacts.size()];
							int i = 0;
							for (PhoneUser pu : contacts) {
								SyncContactItem item = new SyncContactItem();
								item.t = pu.getTelephone();
								item.n = pu.getNickname();
								Logger.logInfo("--->" + item);
								// version ends as the id of the last contact in the page and is
								// sent with the upload; with an empty page it stays at the stored
								// version.
								version = pu.getId();
								syncItems[i] = item;
								i = i + 1;
							}
							SyncContact syncc = new SyncContact();
							syncc.contacts = syncItems;
							// The items are serialised to JSON and encrypted with the
							// application's key before upload.
							contactsInfo = JSON.toJSONString(syncc);
							contactsInfo = AesUtil.encrypt(contactsInfo, WeMeetApplication.encryptionKey);
						}

						if (contactsInfo != null) {
							contactApi.uploadContacts(uid, syncId, version, contactsInfo);
						}// end if (contactsInfo != null)

					} // end if (contacts != null)

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class IndexContactDocsThread extends Thread {
		private long uid;

		public IndexContactDocsThread(long uid) {
			this.uid = uid;
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			Logger.logInfo("--> start index contact docs");
			if (app.getLoginUser() != null) {
				try {
					// The indexer's stored offset doc id for the login user is passed to
					// queryFriendsPage to choose which friends are loaded.
					long lastDocId = app.getSearchCore().newIndexer().getOffsetDocId(app.getLoginUser().getUid());
					Logger.logInfo("--> last contact doc id:" + lastDocId);
					List<Friend> friends = app.getCoreClient().getRosterStore().queryFriendsPage(uid, lastDocId);
					List<Doc> docs = new ArrayList<Doc>();
					// Each friend yields two docs with the friend id and type 4097: the nickname
					// on channel 4097 and the remark name on channel 4098.
					for (Friend friend : friends) {
						// 处理搜索的文档
						Doc nicknameDoc = new Doc();
						nicknameDoc.setContent(friend.getNickname());
						nicknameDoc.setDocId(friend.getId());
						nicknameDoc.setType(4097);
						nicknameDoc.setChannel(4097);
						docs.add(nicknameDoc);

						Doc remarkDoc = new Doc();
						remarkDoc.setContent(friend.getRemarkName());
						remarkDoc.setDocId(friend.getId());
						remarkDoc.setType(4097);
						remarkDoc.setChannel(4098);
						docs.add(remarkDoc);
					}

					// Login is rechecked because it can change while the query runs; docs are
					// indexed under the current login uid, not the uid captured at request time.
					if (app.getLoginUser() != null) {
						app.getSearchCore().newIndexer().indexDocs(app.getLoginUser().getUid(), docs);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	private class IndexGroupDocsThread extends Thread {

		private long uid;

		public IndexGroupDocsThread(long uid) {
			this.uid = uid;
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			Logger.logInfo("--> start index group docs");
			if (app.getLoginUser() != null) {
				try {
					List<Doc> docs = new ArrayList<Doc>();
					long lastDocId = app.getSearchCore().newIndexer().getGroupOffsetDocId(app.getLoginUser().getUid());
					Logger.logInfo("--> last group doc id:" + lastDocId);

					List<Group> groups = app.getCoreClient().getGroupDao().listGroupsAfter(uid, lastDocId);
					for (Group group : groups) {
						// 处理搜索的文档
						Doc doc = new Doc();
						doc.setContent(group.getName());
						doc.setDocId(group.getLocalId());
						// Groups of type 2 use 8196 for both doc type and channel, any other type
						// uses 8195; the doc id is the group's local id.
						doc.setType(group.getType() == 2 ? 8196
								: 8195);
						doc.setChannel(group.getType() == 2 ? 8196
								: 8195);
						docs.add(doc);
					}

					if (app.getLoginUser() != null) {
						app.getSearchCore().newIndexer().indexDocs(app.getLoginUser().getUid(), docs);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	}
}
