package com.lorvofen.wemeet.preference;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.DaoManager;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Upgrade;
import com.lorvofen.wemeet.search.core.SearchManager;
import com.lorvofen.wemeet.story.core.StoryRepositories;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The application: backend settings, the login session, the data stores, the open screens, the
 * device id and the server clock, shared by every screen and service.
 */
public class WeMeetApplication extends Application {

	// Backend settings, read from res/values/settings.xml at start.
	public static String apiHttpHost;
	public static String storyHost;
	public static String hdHost;
	public static String uploadServerHost;
	public static String pushHost;
	public static String cdnHost;
	public static String cdnCacheHost;
	public static String jumpHost;
	public static String packetHost;
	public static String packetApiHost;
	public static String shareVideoHost;
	public static String staticMapUrl;
	public static String serverHost;
	public static int serverPort;
	public static String serverDomain;
	public static String groupServerDomain;
	public static String imServerDomain;
	public static boolean connectionFlag;
	public static String appId;
	public static String appSignature;
	public static String encryptionKey;
	public static String buildLabel;
	public static boolean debugMode;

	private static final String PREFS_NAME = "wemeet_app";

	/** The push token handed over by the push receiver; sent along at login. */
	private static String qrContent;

	private static Preferences preferences;

	private final ActivityStack activityStack = new ActivityStack();
	private final List<Bitmap> effectBitmaps = new ArrayList<Bitmap>();
	private DaoManager coreClient;
	private StoryRepositories storyCore;
	private SearchManager searchCore;
	private User loginUser;
	private Upgrade upgradeInfo;
	private Camera camera;
	private ImageLoaderConfiguration imageLoaderConfig;
	private long timeOffset;
	private int badgeCount;

	/**
	 * Runtime flags of the message connection and of notifications, kept for the whole process.
	 */
	public static class Preferences {
		private final SharedPreferences sharedPreferences;
		public boolean ledEnabled = true;
		public String presenceMode = "available";
		public String statusText = "";
		public boolean presencePending = true;
		public boolean wentOffline = false;

		Preferences(SharedPreferences sharedPreferences) {
			this.sharedPreferences = sharedPreferences;
		}

		public SharedPreferences getSharedPreferences() {
			return sharedPreferences;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The static host fields stay null until this runs, so the settings load first in the
		// process.
		loadSettings(getResources());
		imageLoaderConfig = ImageLoaderConfiguration.createDefault(this);
		ImageLoader.getInstance().init(imageLoaderConfig);
	}

	/** Reads the backend settings; one resource per field, of the same name. */
	static void loadSettings(Resources res) {
		apiHttpHost = res.getString(R.string.apiHttpHost);
		storyHost = res.getString(R.string.storyHost);
		hdHost = res.getString(R.string.hdHost);
		uploadServerHost = res.getString(R.string.uploadServerHost);
		pushHost = res.getString(R.string.pushHost);
		cdnHost = res.getString(R.string.cdnHost);
		cdnCacheHost = res.getString(R.string.cdnCacheHost);
		jumpHost = res.getString(R.string.jumpHost);
		packetHost = res.getString(R.string.packetHost);
		packetApiHost = res.getString(R.string.packetApiHost);
		shareVideoHost = res.getString(R.string.shareVideoHost);
		staticMapUrl = res.getString(R.string.staticMapUrl);
		serverHost = res.getString(R.string.serverHost);
		serverPort = res.getInteger(R.integer.serverPort);
		serverDomain = res.getString(R.string.serverDomain);
		groupServerDomain = res.getString(R.string.groupServerDomain);
		imServerDomain = res.getString(R.string.imServerDomain);
		connectionFlag = res.getBoolean(R.bool.connectionFlag);
		appId = res.getString(R.string.appId);
		appSignature = res.getString(R.string.appSignature);
		encryptionKey = res.getString(R.string.encryptionKey);
		buildLabel = res.getString(R.string.buildLabel);
		debugMode = res.getBoolean(R.bool.debugMode);
	}

	public static WeMeetApplication from(Context context) {
		// Throws ClassCastException if the application object is not this class.
		return (WeMeetApplication) context.getApplicationContext();
	}

	public static synchronized Preferences getPreferences(Context context) {
		if (preferences == null) {
			// Holds the application context, never a screen. This is the same "wemeet_app" file as
			// prefs(), so its keys share a namespace with the uuid, cookie and facehub entries.
			preferences = new Preferences(context.getApplicationContext()
					.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
		}
		return preferences;
	}

	public static String getManufacturer() {
		// A null manufacturer becomes ""; model and version are returned as they are.
		return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getQrContent() {
		return qrContent;
	}

	public static void setQrContent(String content) {
		qrContent = content;
	}

	private SharedPreferences prefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// ---- session

	/** The logged-in user (login status above 0), or null. */
	public synchronized User getLoginUser() {
		if (loginUser == null) {
			// A null result is not cached, so the store is asked again on the next call.
			loginUser = getCoreClient().getAccountDao().findLoggedInAccount();
		}
		return loginUser;
	}

	/** Saves the user as the account of this session and keeps it as the login user. */
	public synchronized boolean login(User user) {
		// The store must accept the user first; on failure the previous login user stays.
		if (user == null || !getCoreClient().getAccountDao().saveUser(user)) {
			return false;
		}
		loginUser = user;
		return true;
	}

	/** Marks the login user logged out; the saved account stays for the next login. */
	public synchronized boolean markLoggedOut() {
		// Loads the user from the store if needed, so a logout right after start still reaches the
		// stored account.
		if (loginUser == null && getLoginUser() == null) {
			return false;
		}
		boolean result = getCoreClient().getAccountDao().logout(loginUser.getUid());
		// Cleared even if the store's logout fails; the next getLoginUser asks the store again.
		loginUser = null;
		return result;
	}

	/** Closes every screen. */
	public void exitApp() {
		// No exceptions: every screen in the stack is finished.
		activityStack.finishAll();
	}

	// ---- data

	public synchronized DaoManager getCoreClient() {
		if (coreClient == null) {
			coreClient = new DaoManager(this);
		}
		return coreClient;
	}

	public synchronized StoryRepositories getStoryCore() {
		if (storyCore == null) {
			storyCore = new StoryRepositories(this);
		}
		return storyCore;
	}

	public synchronized SearchManager getSearchCore() {
		if (searchCore == null) {
			searchCore = new SearchManager(this);
		}
		return searchCore;
	}

	// ---- screens

	public ActivityStack getActivityStack() {
		return activityStack;
	}

	public void addActivity(Activity activity) {
		activityStack.addActivity(activity);
	}

	public int getBadgeCount() {
		return badgeCount;
	}

	public void setBadgeCount(int badgeCount) {
		this.badgeCount = badgeCount;
	}

	// ---- device and clock

	public int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	/** A random id made on first use and kept for the life of the installation. */
	public synchronized String getUuid() {
		String uuid = prefs().getString("app_uuid", null);
		if (uuid == null) {
			// The random UUID without its four dashes: 32 hex characters.
			uuid = UUID.randomUUID().toString().replace("-", "");
			// Synchronized and committed at once, so two first callers cannot create two different
			// ids. Clearing app data creates a new one.
			prefs().edit().putString("app_uuid", uuid).commit();
		}
		return uuid;
	}

	/** Takes the server's time in milliseconds; getRunningTime then follows the server's clock. */
	public void setStartTime(long serverTime) {
		// For example, server 1,000,500 against a device clock of 1,000,000 gives an offset of
		// 500. Until this is called the offset is 0, so the device clock is used. Changing the
		// device clock later shifts the result.
		timeOffset = serverTime - System.currentTimeMillis();
	}

	/** The current time on the server's clock, in milliseconds. */
	public long getRunningTime() {
		return System.currentTimeMillis() + timeOffset;
	}

	// ---- upgrade

	public Upgrade getUpgradeInfo() {
		return upgradeInfo;
	}

	public void setUpgradeInfo(Upgrade upgrade) {
		this.upgradeInfo = upgrade;
	}

	// ---- camera and media

	/** Keeps the camera a screen has opened, so that the next screen can release it. */
	public synchronized void setCamera(Camera camera) {
		this.camera = camera;
	}

	/**
	 * Runs under the same lock as setCamera.
	 */
	public synchronized void releaseCamera() {
		if (camera != null) {
			try {
				// The callback is removed before stopping the preview, then the camera is
				// released. The field is cleared even after a RuntimeException, so it is never
				// released twice.
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			camera = null;
		}
	}

	/**
	 * Returns the live list itself; callers change it directly, without locking.
	 */
	public List<Bitmap> getEffectBitmaps() {
		return effectBitmaps;
	}

	public ImageLoaderConfiguration getImageLoaderConfig() {
		return imageLoaderConfig;
	}

	/**
	 * Encoding hints of the app's QR cards: UTF-8 text and the highest error correction, so the
	 * code still reads with the avatar drawn over its middle.
	 */
	public Map<EncodeHintType, Object> getQrCodeOption() {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		// The quiet zone is one module wide instead of the zxing default of four.
		hints.put(EncodeHintType.MARGIN, 1);
		return hints;
	}

	// ---- facehub and cookies

	public void saveFacehubUid(String facehubUid, long uid) {
		// Keyed per uid, so each account on the device keeps its own value.
		prefs().edit().putString("facehub_uid_" + uid, facehubUid).commit();
	}

	public void saveFacehubToken(String facehubToken, long uid) {
		prefs().edit().putString("facehub_token_" + uid, facehubToken).commit();
	}

	public String getFacehubUid(long uid) {
		return prefs().getString("facehub_uid_" + uid, null);
	}

	public String getFacehubToken(long uid) {
		return prefs().getString("facehub_token_" + uid, null);
	}

	/** Keeps the cookie of a Set-Cookie header (its name=value part). */
	public void saveCookie(String setCookie) {
		if (setCookie == null) {
			return;
		}
		// "sid=ab12; Path=/; HttpOnly" is stored as "sid=ab12"; a header without ';' is stored
		// whole. Only one cookie is kept, and each call overwrites it.
		int end = setCookie.indexOf(';');
		prefs().edit().putString("cookie", end >= 0 ? setCookie.substring(0, end) : setCookie).commit();
	}

	public String getCookie() {
		// Returns "" when no cookie has been saved.
		return prefs().getString("cookie", "");
	}
}
