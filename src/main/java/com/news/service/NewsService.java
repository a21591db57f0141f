/*
 * Android service that turns incoming push messages, download results and configuration events
 * into stored news rows, notifications and advertisement entries. onStartCommand dispatches on the
 * intent action. Plain-text pushes with no action go through parseNormalMsg into a file and a news
 * row. XML pushes go through parsePushInfoContent, which either returns a ';'-joined record that
 * parseTelecomMsg splits again, or records ad update entries and starts their downloads. Download
 * results arrive as broadcasts or DownloadHelper callbacks, keyed by the target file path held in
 * mDownloadIdList, mTempDownloadMap and mResolvedFileList. Ad state is kept in two provider tables
 * linked by entriesId: one ad row per advertise number and one entry row per content.
 */
package com.news.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fanvil.mtservice.IASSettings;
import com.news.manager.NewsManager;
import com.news.manager.NewsManagerApp;
import com.news.manager.R;
import com.news.news.AdUpdateEntry;
import com.news.news.AdsPlayManager;
import com.news.news.News;
import com.news.news.NormalNews;
import com.news.news.TelecomAds;
import com.news.news.TelecomNews;
import com.news.receiver.BootReceiver;

import it.sauronsoftware.base64.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.io.DOMReader;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the download listener, so download results arrive both here and as
 * ACTION_DOWNLOAD_FINISH start intents; both paths share the same bookkeeping and each download is
 * handled at most once.
 */
public class NewsService extends Service implements
		DownloadHelper.OnDownloadCompleteListener {

	private static final String TAG = "NewsService";

	/**
	 * Constant true, so every DEBUG-guarded log statement in this class runs.
	 */
	private static final boolean DEBUG = true;

	/**
	 * A single notification id is used for every news notification, so each notify replaces the
	 * previous one and removeNotify cancels whichever is showing.
	 */
	public static final int NOTIFY_CODE = 111;

	public static final String ACTION_TALKING_GET_AD_PATH = "com.broadcom.voipapp.CallActivity.intent.action.GET_AD_PATH";

	public static final String ACTION_TALKING_SET_AD_PATH = "com.broadcom.voipapp.CallActivity.intent.action.SET_AD_PATH";

	/**
	 * Extra key read with ACTION_UPDATE_ADS_PLAY_TIMES; its value is the ad file path whose
	 * playTimes counter updateDisplayTimes increments.
	 */
	public static final String EXTRA_ADS_PATH = "avi_file";

	/**
	 * Used in two directions: onStartCommand receives XML pushes under this action with String
	 * extras, and notifyLight broadcasts it with a boolean PARAM1.
	 */
	public static final String ACTION_EVT_NEWS = "com.broadcom.bavs.intent.action.EVT_NEWS";

	public static final String ACTION_EVT_TR069_CONFIG_FINISH = "com.broadcom.bavs.intent.action.EVT_TR069_CONFIG_FINISH";

	public static final String ACTION_EVT_TR069_CONFIG_UPDATE = "com.broadcom.bavs.intent.action.EVT_TR069_CONFIG_UPDATE";

	/**
	 * Its "ID" extra is the target file path that downloadAds registered as the download id.
	 */
	public static final String ACTION_DOWNLOAD_FINISH = "com.winline.download.FINISH";

	/**
	 * Re-posts the notification silently from the first unread row, or clears it when nothing is
	 * unread.
	 */
	public static final String ACTION_NOTIFY_UNREAD = "com.news.service.NewsService.action.NOTIFY_UNREAD";

	public static final String ACTION_UPDATE_ADS_PLAY_TIMES = "com.winline.videoplayer.action.ADSPLAYED";

	public static final String ACTION_EVT_DOWNLOAD_FINISH = "com.broadcom.bavs.intent.action.EVT_DOWNLOAD_FINISH";

	public static final String ACTION_EVT_FUNCTION_URL_CHANGED = "com.broadcom.bavs.intent.action.EVT_FUNCTION_URL_CHANGED";

	private static final String sDefaultAdvertiseNumber = "defaultNumberWhenItisNull";

	/**
	 * Process-wide helper from getInstance(); onCreate registers this service on it as a listener.
	 */
	private DownloadHelper mDownloadHelper;

	// the package path of this application
	private String package_path;

	private NotificationManager mNotificationManager;

	/**
	 * Rebuilt on every notifyByNotification call; only the newest instance is kept.
	 */
	private Notification mNotification;

	// the context of this application
	private static Context mContext = null;

	/**
	 * Target paths of downloads still in flight. A result whose id is missing from this list is
	 * ignored, so a second report for the same download is dropped after the first one has been
	 * handled.
	 */
	private ArrayList<String> mDownloadIdList = new ArrayList<String>();

	/**
	 * Maps each in-flight target path to its temporary download path under /sdcard/tmp; the copy
	 * step reads the temporary path from here.
	 */
	private HashMap<String, String> mTempDownloadMap = new HashMap<String, String>();

	/**
	 * Paths already handed out by resolveFilePath and not yet finished. resolveFilePath checks
	 * this list as well as the disk, so two entries with the same file name in one push get
	 * distinct names before either file exists.
	 */
	private ArrayList<String> mResolvedFileList = new ArrayList<String>();

	/**
	 * In-memory copy of the ad rows that reportUpdateEntries reads. initTelecomAdsList rebuilds it
	 * from the provider, and insertTelecomAdsData appends to it.
	 */
	private ArrayList<TelecomAds> mTelecomAdsList = new ArrayList<TelecomAds>();

	// msgbox can save msg limited
	public static final int MSGBOX_LIMITED = 20;

	// url tag
	public final static String URL_TAG = "url";

	// number tag
	public final static String NUMBER_TAG = "number";

	// text tag
	public final static String TEXT_TAG = "text";

	public static final String PATH_STREAM = "/sdcard/telecom/stream";

	public static final String PATH_JPEG = "/sdcard/telecom/jpeg";

	public static final String PATH_MUSIC = "/sdcard/telecom/music";

	/**
	 * Directory that downloaded ad files are copied into; resolveFilePath names files here and the
	 * static deleteAllAds() empties it.
	 */
	public static final String PATH_ADS = "/sdcard/ads";

	public static final String PATH_UPDATE = "/sdcard/update";

	/**
	 * Read by parseTr069Config, which deletes the file after parsing.
	 */
	public static final String PATH_TR069_CONFIG = "/tmp/ConfigFile.xml";

	/**
	 * Single output file of generateReportInfoXml; reportUpdateEntries writes numbered
	 * /tmp/report_N.xml files instead.
	 */
	public static final String FILE_REPORT_XML = "/tmp/report.xml";

	/**
	 * Overwritten with the SIP_Account_Username value every time a config file parses, even when
	 * that value is null.
	 */
	private static String mUserId = "winline";

	/**
	 * Placeholder that stands in for ';' inside field values, so the record built by
	 * parsePushInfoContent can be split on ';'. parseTelecomMsg turns it back into ';'.
	 */
	public static final String SEMICOLON_ESC = "<#%58%#>";

	/**
	 * Count of unread rows, set by checkUnreadNews and shown in the notification text, so
	 * checkUnreadNews has to run before notifyByNotification.
	 */
	private int mUnreadCount = 0;

	// has url tag or not
	private static boolean has_url = false;

	// has number tag or not
	private static boolean has_number = false;

	/**
	 * Two worker threads for the remote IASSettings calls in getSipNumber and getDomain. The
	 * callers still block on the result; onDestroy shuts the pool down.
	 */
	private ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	/**
	 * Set true when a notification is posted and false by removeNotify.
	 */
	public static boolean hasNotifycation = false;

	@Override
	public void onCreate() {
		super.onCreate();
		if (DEBUG) {
			Log.i(TAG, "service is created...");
		}

		// mkdir creates only the last directory level; news files are written here by
		// parseNormalMsg and writeNewsFile.
		package_path = "/data/data/" + getPackageName() + "/file";
		File f = new File(package_path);
		if (!f.exists()) {
			f.mkdir();
		}
		// The static context is used by notifyLight, parseNormalMsg and updateDisplayTimes, so
		// those need onCreate to have run first.
		mContext = this;
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mDownloadHelper = DownloadHelper.getInstance();
		mDownloadHelper.addListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After shutdown the executor rejects new tasks, so getSipNumber and getDomain no longer
		// work on this instance.
		mExecutor.shutdown();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (DEBUG) {
			Log.v(TAG, "service is start...");
		}

		String action = intent.getAction();

		// A start with no action carries a plain-text message in PARAM4, which addNormalNews
		// parses and stores.
		if (action == null) {
			String msg = intent.getStringExtra("PARAM4");
			if (DEBUG) {
				Log.v(TAG, msg);
			}

			addNormalNews(msg);

			// The URL and number flags are static and parseNormalMsg only sets them, so they are
			// cleared here before the next plain-text message; only this branch stops the service.
			has_url = false;
			has_number = false;
			this.stopSelf();
		} else if (action.equals(ACTION_EVT_NEWS)) {
			// PARAM1 is passed on as the report protocol, PARAM3 is the recipient number used as a
			// fallback advertise number and report target, and PARAM4 is the XML file path.
			String messageType = intent.getStringExtra("PARAM1");
			String to = intent.getStringExtra("PARAM3");
			String file = intent.getStringExtra("PARAM4");
			if (DEBUG) {
				Log.i(TAG, "ACTION_EVT_NEWS : file = " + file
						+ ", number = " + to);
			}

			// Only a "pushinfo" push returns a non-empty record. Every other service type is fully
			// handled inside the parser and returns "".
			String data = parsePushInfoContent(file, messageType, to);

			if (data != null && data.length() != 0) {
				addTelecomNews(data);
			}
		} else if (action.equals(ACTION_DOWNLOAD_FINISH)) {
			String id = intent.getStringExtra("ID");
			// Ids this instance did not register are ignored. A known id is removed at once, so a
			// later duplicate result for it is also ignored.
			if (mDownloadIdList.contains(id)) {
				mDownloadIdList.remove(id);
			} else {
				return Service.START_NOT_STICKY;
			}
			boolean result = intent.getBooleanExtra("RESULT", false);
			String reason = intent.getStringExtra("REASON");
			if (result) {
				if (DEBUG) {
					Log.d(TAG, "download ok");
				}
				String tmpPath = mTempDownloadMap.get(id);
				// The copy runs on a background thread, so checkAdsFilesLimit below can run before
				// the new file is in place.
				copyTempFilesToTarget(tmpPath, id);

				mTempDownloadMap.remove(id);
				checkAdsFilesLimit();
			} else {
				// On failure the entry row with this path and any file at the path are removed,
				// and the ad row is dropped if it has no entries left.
				deleteAdsByFilePath(id);
				Log.e(TAG, "download failed " + reason);
			}
			// Releases the name reserved by resolveFilePath, so the same file name can be handed
			// out again.
			mResolvedFileList.remove(id);
		} else if (action.equals(ACTION_EVT_TR069_CONFIG_FINISH)) {
			parseTr069Config(PATH_TR069_CONFIG);
		} else if (action.equals(ACTION_TALKING_GET_AD_PATH)) {
			String adSlotId = intent.getStringExtra("AD_SLOT_ID");
			// Answers with an ACTION_TALKING_SET_AD_PATH broadcast rather than a return value.
			setTalkingAdPath(adSlotId);
		} else if (action.equals(ACTION_UPDATE_ADS_PLAY_TIMES)) {
			String path = intent.getStringExtra(EXTRA_ADS_PATH);
			if(!TextUtils.isEmpty(path)){
				updateDisplayTimes(path);
			}
		} else if (ACTION_NOTIFY_UNREAD.equals(action)) {
			// checkUnreadNews also refreshes mUnreadCount. If an unread row exists, the
			// notification is re-posted without sound (isNewMsg false); otherwise it is removed.
			News news = checkUnreadNews(this);
			if(news != null){
				notifyByNotification(news, false);
			}else{
				removeNotify(this);
			}
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * parse the tr069 config file
	 * 
	 * @param path
	 *            the path of tr069 config file
	 */
	private boolean parseTr069Config(String path) {
		// Returns false when the file is missing or the account name is empty, and true otherwise,
		// including when parsing throws. Each non-empty portal URL is broadcast as
		// ACTION_EVT_FUNCTION_URL_CHANGED with a TYPE code.
		File file = new File(path);
		if (!file.exists()) {
			Log.d(TAG, "parse push info content error: file empty!");
			return false;
		}
		DocumentBuilderFactory factory;
		DocumentBuilder builder;
		Element root = null;
		factory = DocumentBuilderFactory.newInstance();
		try {
			builder = factory.newDocumentBuilder();
			Document dom = builder.parse(file);
			root = dom.getDocumentElement();

			String telUrl = getElementsValue(root, "TEL_Portal");
			String infoUrl = getElementsValue(root, "Info_Portal");
			String bestUrl = getElementsValue(root, "Best_Portal");
			String account = getElementsValue(root, "SIP_Account_Username");

			// The assignment comes before the empty check, so an empty account still replaces the
			// previous value.
			mUserId = account;
			if (account == null || account.length() == 0) {
				return false;
			}

			String confUrl = getElementsValue(root, "Conf_Portal");

			// TYPE codes follow this order of checks rather than the order of reading: TEL 1, Best
			// 2, Info 3, Conf 4.
			if (!TextUtils.isEmpty(telUrl)) {
				Intent intent = new Intent(ACTION_EVT_FUNCTION_URL_CHANGED);
				intent.putExtra("TYPE", 1);
				intent.putExtra("URL", telUrl);
				sendBroadcast(intent);
			}
			if (!TextUtils.isEmpty(bestUrl)) {
				Intent intent = new Intent(ACTION_EVT_FUNCTION_URL_CHANGED);
				intent.putExtra("TYPE", 2);
				intent.putExtra("URL", bestUrl);
				sendBroadcast(intent);
			}
			if (!TextUtils.isEmpty(infoUrl)) {
				Intent intent = new Intent(ACTION_EVT_FUNCTION_URL_CHANGED);
				intent.putExtra("TYPE", 3);
				intent.putExtra("URL", infoUrl);
				sendBroadcast(intent);
			}
			if (!TextUtils.isEmpty(confUrl)) {
				Intent intent = new Intent(ACTION_EVT_FUNCTION_URL_CHANGED);
				intent.putExtra("TYPE", 4);
				intent.putExtra("URL", confUrl);
				sendBroadcast(intent);
			}
		} catch (Exception e) {
			Log.e(TAG, "parseTr069Config:", e);
		} finally {
			if (file != null) {
				// Runs on every exit after the existence check, including the early return for an
				// empty account and parse exceptions, so a config file is processed at most once.
				file.delete();
			}
		}
		return true;
	}

	/**
	 * parse the push info content
	 * 
	 * @param path
	 *            the path of xml file
	 */
	private String parsePushInfoContent(String path, String protocol, String to) {
		// Returns "" in every case except a well-formed "pushinfo" push. A missing file returns
		// without deleting anything. An exception is logged and gives "". The finally block
		// deletes the file only if serviceType was read as non-empty.
		File file = new File(path);
		if (!file.exists()) {
			Log.d(TAG, "parse push info content error: file empty!");
			return "";
		}

		DocumentBuilderFactory factory;
		DocumentBuilder builder;
		Element root = null;
		String serviceType = "";
		try {
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			Document dom = builder.parse(file);
			root = dom.getDocumentElement();
			serviceType = getElementsValue(root, "serviceType");
			if (serviceType == null || serviceType.length() == 0) {
				return "";
			}
			String msgType = getElementsValue(root, "msgType");
			if (msgType == null || msgType.length() == 0) {
				return "";
			}
			if (serviceType.equals("pushinfo")) {// 推送的文本消息
				String autoLinkString = getElementsValue(root, "autoLink");
				// autoLink defaults to News.URI_MANUAL_LINK. A non-numeric value throws
				// NumberFormatException, which the outer catch turns into an empty result.
				int autoLink = News.URI_MANUAL_LINK;
				if (autoLinkString != null && autoLinkString.length() != 0) {
					autoLink = Integer.valueOf(autoLinkString);
				}

				// decodeMessage base64-decodes the value as GB2312 text and gives null for an
				// absent or empty element, so null is normalised to "" here.
				String linkUri = decodeMessage(getElementsValue(root, "linkUri"));
				if (linkUri == null || linkUri.length() == 0) {
					linkUri = "";
				}

				String description = decodeMessage(getElementsValue(root,
						"content"));

				// A push needs content or a link. A link-only push keeps an empty description; a
				// push with neither is dropped.
				if (description == null || description.length() == 0) {
					if (linkUri == null || linkUri.length() <= 0) {
						return "";
					} else {
						description = "";
					}
				}

				// The title is at most 30 characters plus "...". A 45-character text gives its
				// first 30 characters followed by "...", 33 in total; an empty description gives
				// "<null>".
				String mTitle = null;
				if (description != null && description.length() > 0) {
					if (description.length() > 30) {
						mTitle = description.substring(0, 30) + "...";
					} else {
						mTitle = description;
					}
				} else {
					mTitle = "<null>";
				}
				// The pair "\n\r" is replaced first, then any remaining "\n", so a multi-line
				// title becomes one line; a lone "\r" stays.
				mTitle = mTitle.replaceAll("\n\r", " ").replaceAll("\n", " ");

				// 替换;
				serviceType = serviceType.replaceAll(";", SEMICOLON_ESC);
				// Every free-text field is escaped so the ';'-separated record below splits
				// unambiguously; autoLink is an int and needs no escaping.
				msgType = msgType.replaceAll(";", SEMICOLON_ESC);
				linkUri = linkUri.replaceAll(";", SEMICOLON_ESC);
				mTitle = mTitle.replaceAll(";", SEMICOLON_ESC);
				description = description.replaceAll(";", SEMICOLON_ESC);

				// The keys match those parseTelecomMsg looks for. "description" carries the
				// shortened title and "content" the full text, e.g.
				// "serviceType=pushinfo;msgType=t;autoLink=1;linkUri=;description=Hi;content=Hi;".
				String data = "serviceType=" + serviceType + ";msgType="
						+ msgType + ";autoLink=" + autoLink + ";linkUri="
						+ linkUri + ";description=" + mTitle + ";content="
						+ description + ";";

				return data;
			} else if (serviceType.equals("notify")) {
				String path1 = Environment.getExternalStorageDirectory()
						+ "/telecom/";
				// A statistics request needs both the advertise number from the XML and this
				// device's SIP number; either one missing returns without reporting.
				if (msgType.equals("adstatics")) {// 广告统计报告上报
					String advertiseNumber = getElementsValue(root,
							"advertiseNumber");

					// Blocks this thread until the remote settings call on mExecutor returns.
					String userId = getSipNumber();

					if (advertiseNumber == null || advertiseNumber.length() <= 0) {
						return "";
					}

					if (userId == null || userId.length() <= 0) {
						return "";
					}
					// reportUpdateEntries reads only mTelecomAdsList, so the list is reloaded from
					// the provider first.
					initTelecomAdsList();
					String domain = getDomain();
					// With a known domain the user id becomes number@domain, e.g. 1001 and domain
					// D give "1001@D".
					if (!TextUtils.isEmpty(domain)) {
						userId = userId + "@" + domain;
					}
					boolean status = reportUpdateEntries(userId,
							advertiseNumber, protocol, to);

					if (status) {
						if (DEBUG) {
							Log.i(TAG, "reportUpdateEntries success");
						}
					}
					// The outcome of the report is only logged; the caller always gets "".
					return "";
				} else if (msgType.equals("upgrade")) {
					path1 = path1 + "upgrade";
					// Only broadcasts the update event; the upgrade itself is not handled in this
					// class.
					showUpgradeDialog();
					return "";
				} else if (msgType.equals("addownload")) {
					if (DEBUG) {
						Log.i(TAG, "msgType = " + msgType);
					}

					String path2 = path1 + "addownload";
					int priority = 0;
					long time = 0;

					TelecomAds ads = new TelecomAds();
					ads.setServiceType(serviceType);
					ads.setMsgType(msgType);

					String advertiseNumber = getElementsValue(root,
							"advertiseNumber");
					// Without an advertiseNumber element, the recipient number from PARAM3 is
					// used, with "@domain" appended when the SIP domain is known.
					if (advertiseNumber != null && advertiseNumber.length() > 0) {
						ads.setAdvertiseNumber(advertiseNumber);
					} else {//没有广告号码时使用收到的号码作为广告号码，并拼接上服务器域名
						String domain = getDomain();
						if (!TextUtils.isEmpty(domain)) {
							ads.setAdvertiseNumber(to + "@" + domain);
						} else {
							ads.setAdvertiseNumber(to);
						}
					}

					// The slot id is optional at this point, but insertTelecomAds drops any ad
					// without one.
					String adSlotId = getElementsValue(root, "adSlotId");
					if (adSlotId != null && adSlotId.length() > 0) {
						ads.setAdSlotId(adSlotId);
					}

					// 获取时间
					time = System.currentTimeMillis();
					// The arrival time is stored as the ad row's "date" column.
					ads.setTime(time);

					NodeList adUpdateEntryList = root
							.getElementsByTagName("adUpdateEntry");

					// With no entries only an error is logged; the empty ad still goes on to
					// insertTelecomAds.
					if (adUpdateEntryList.getLength() < 1) {
						Log.e(TAG, "xml dom error: need <adUpdateEntry>");
					} else {
						for (int i = 0; i < adUpdateEntryList.getLength(); i++) {
							Node adUpdateEntryNode = adUpdateEntryList.item(i);
							NodeList adUpdateEntryNodeChildList = adUpdateEntryNode
									.getChildNodes();

							// The i-th contentId, priority and location are looked up across the
							// whole document, so each entry's fields are paired by their position
							// in document order rather than read from adUpdateEntryNode.
							String contentId = getElementsValue(root,
									"contentId", i);
							String priorityString = getElementsValue(root,
									"priority", i);
							String location = getElementsValue(root,
									"location", i);
							// Any missing field aborts the whole push: nothing is inserted, even
							// for entries already parsed, and the finally block still deletes the
							// XML file.
							if (contentId == null || contentId.length() == 0
									|| priorityString == null
									|| priorityString.length() == 0
									|| location == null || location.length() == 0) {
								Log.e(TAG,
										"contentId, priority or location is null...");
								return "";
							}
							// A non-numeric priority keeps the previous entry's value, starting
							// from 0. A digit string too large for int throws and is caught by the
							// outer handler.
							if (priorityString != null
									&& priorityString.matches("[0-9]*")) {
								priority = Integer.valueOf(priorityString);
							}
							// The stored file name is the text after the last '/', trimmed, e.g.
							// location "a/b/clip.avi" becomes /sdcard/ads/clip.avi before
							// de-duplication.
							String relativePath = location.substring(location
									.lastIndexOf('/') + 1).trim();
							String path3 = PATH_ADS + "/" + relativePath;
							// 自动重命名
							String resolvedPath = resolveFilePath(path3);
							if (DEBUG) {
								Log.i(TAG, "contentId = " + contentId);
								Log.i(TAG, "priority = " + priorityString);
								Log.i(TAG, "location = " + location);
							}
							// New entries start with zero play count and not alive; they become
							// alive only after the downloaded file is copied into place.
							ads.setAdUpdateEntry(contentId, priority, location,
									resolvedPath, 0, false);
						}
					}
					// Notifies AdsPlayManager even when insertTelecomAds dropped the ad for lack
					// of a slot id or number.
					insertTelecomAds(ads);
					notifyEntriesChanged();
				} else if (msgType.equals("configupdate")) {
					// The config update is only re-broadcast; parseTr069Config runs later, when
					// ACTION_EVT_TR069_CONFIG_FINISH arrives.
					Intent intent = new Intent(ACTION_EVT_TR069_CONFIG_UPDATE);
					sendBroadcast(intent);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "parsePushInfoContent", e);
		} finally {
			// A file whose serviceType could not be read is left on disk.
			if (!TextUtils.isEmpty(serviceType) && file != null) {
				file.delete();
			}
		}
		return "";
	}

	/**
	 * get the value of the element which has no children
	 * 
	 * @param root
	 *            the root element
	 * @param tagName
	 *            the name of the tag
	 * @return the value of the element which tag name is tagName
	 */
	private String getElementsValue(Element root, String tagName) {
		// Index 0 is the first element with this tag anywhere below root, in document order.
		return getElementsValue(root, tagName, 0);
	}

	/**
	 * get the value of the element which has no children
	 * 
	 * @param root
	 *            the root element
	 * @param tagName
	 *            the name of the tag
	 * @param index
	 *            the index of the element among those with this tag name
	 * @return the value of the element which tag name is tagName
	 */
	private String getElementsValue(Element root, String tagName, int index) {
		// Returns null when root is null, no element has the tag, the index is past the last
		// match, or the element has no children. Otherwise it returns the first child's node
		// value, which is the text for a text node and null for an element child; the text is not
		// trimmed.
		if (root == null) {
			Log.e(TAG, "the root element is null");
			return null;
		}
		NodeList list = root.getElementsByTagName(tagName);
		if (list.getLength() < 1) {
			Log.e(TAG, "xml dom error: need <" + tagName + ">");
			return null;
		}
		// NodeList.item returns null rather than throwing for an index out of range, which the
		// next check relies on.
		Node node = list.item(index);
		if (node == null) {
			Log.e(TAG, "xml dom error");
			return null;
		}
		NodeList child = node.getChildNodes();
		if (child.getLength() < 1) {
			Log.e(TAG, "the value if null");
			return null;
		}
		String value = child.item(0).getNodeValue();

		if (DEBUG) {
			Log.i(TAG, "getElementsValue(" + tagName + ") = " + value);
		}

		return value;
	}

	/**
	 * Replaces the list with one TelecomAds per ad row. Entry rows are attached only for ads that
	 * have a slot id, so ads without one report no statistics.
	 */
	private void initTelecomAdsList() {
		mTelecomAdsList.clear();

		// 初始化TelecomAdsList
		Cursor cursor = getContentResolver().query(NewsProvider.CONTENT_URI_AD,
				null, null, null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						String serviceType = cursor.getString(cursor
								.getColumnIndex("serviceType"));
						String msgType = cursor.getString(cursor
								.getColumnIndex("msgType"));
						String advertiseNumber = cursor
								.getString(cursor
										.getColumnIndex("advertiseNumber"));
						String adSlotId = cursor
								.getString(cursor
										.getColumnIndex("adSlotId"));
						long time = cursor.getLong(cursor
								.getColumnIndex("date"));
						long entriesId = cursor
								.getLong(cursor
										.getColumnIndex("entriesId"));

						TelecomAds mTelecomAds = new TelecomAds();
						mTelecomAds.setServiceType(serviceType);
						mTelecomAds.setMsgType(msgType);
						mTelecomAds.setAdvertiseNumber(advertiseNumber);
						mTelecomAds.setAdSlotId(adSlotId);
						mTelecomAds.setTime(time);
						mTelecomAds.setEntriesId(entriesId);

						if (adSlotId != null && adSlotId.length() > 0) {
							parseEntriesData(mTelecomAds);
						}

						mTelecomAdsList.add(mTelecomAds);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
	}

	private void parseEntriesData(TelecomAds mTelecomAds) {
		// Loads every entry row that shares this ad's entriesId. The id is a long read from the
		// database, so concatenating it into the selection yields a plain number.
		long entriesId = mTelecomAds.getEntriesId();
		String selection = "entriesId='"
				+ String.valueOf(entriesId) + "'";

		Cursor cursor = getContentResolver().query(
				NewsProvider.CONTENT_URI_ENTRY, null, selection, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						String contentId = cursor
								.getString(cursor
										.getColumnIndex("contentId"));
						int priority = cursor
								.getInt(cursor
										.getColumnIndex("priority"));
						String location = cursor
								.getString(cursor
										.getColumnIndex("location"));
						String path = cursor
								.getString(cursor
										.getColumnIndex("path"));
						int playTimes = cursor
								.getInt(cursor
										.getColumnIndex("playTimes"));

						boolean isAlive = false;
						int state = cursor
								.getInt(cursor
										.getColumnIndex("isAlive"));
						// isAlive is stored as an integer and only the value 1 counts as alive.
						if (1 == state) {
							isAlive = true;
						}

						mTelecomAds.setAdUpdateEntry(contentId, priority,
								location, path, playTimes, isAlive);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Writes one report covering all ads whose number matches exactly into FILE_REPORT_XML. It
	 * returns false only when nothing matches, and true even if writing failed.
	 */
	private boolean generateReportInfoXml(String userId, String advertiseNumber) {
		if (DEBUG) {
			Log.i(TAG, "generateReportInfoXml()...");
		}

		ArrayList<TelecomAds> mAdsList = new ArrayList<TelecomAds>();

		for (TelecomAds mAds : mTelecomAdsList) {
			String number = mAds.getAdvertiseNumber();
			// Compares numbers exactly, unlike the provider queries, which also accept the part
			// before '@'.
			if (number.equals(advertiseNumber)) {
				mAdsList.add(mAds);
			}
		}

		if (mAdsList.size() == 0) {
			return false;
		}

		XMLWriter writer = null;

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();

			Element adStatisticReportInfo = doc
					.createElement("adStatisticReportInfo");

			doc.appendChild(adStatisticReportInfo);

			// serviceType
			Element serviceType = doc.createElement("serviceType");
			serviceType.appendChild(doc.createTextNode("report"));
			adStatisticReportInfo.appendChild(serviceType);

			// msgType
			Element msgType = doc.createElement("msgType");
			msgType.appendChild(doc.createTextNode("advertise"));
			adStatisticReportInfo.appendChild(msgType);

			// userId
			Element userIdElement = doc.createElement("userId");
			userIdElement.appendChild(doc.createTextNode(userId));
			adStatisticReportInfo.appendChild(userIdElement);

			// advertiseNumber
			Element advertiseNumberElement = doc
					.createElement("advertiseNumber");
			advertiseNumberElement.appendChild(doc
					.createTextNode(advertiseNumber));
			adStatisticReportInfo.appendChild(advertiseNumberElement);

			Element statistic = doc.createElement("statistic");

			for (int i = 0; i < mAdsList.size(); i++) {
				TelecomAds mTelecomAds = mAdsList.get(i);
				for (int j = 0; j < mTelecomAds.getUpdateEntryNum(); j++) {
					Element statisticResultEntry = doc
							.createElement("statisticResultEntry");

					Element adSlotId = doc.createElement("adSlotId");
					adSlotId.appendChild(doc.createTextNode(mTelecomAds
							.getAdSlotId()));
					statisticResultEntry.appendChild(adSlotId);

					Element contentId = doc.createElement("contentId");
					contentId.appendChild(doc.createTextNode(mTelecomAds
							.getContentId(j)));
					statisticResultEntry.appendChild(contentId);

					Element impressNumber = doc.createElement("impressNumber");
					impressNumber.appendChild(doc.createTextNode(String
							.valueOf(mTelecomAds.getPlayTimes(j))));
					statisticResultEntry.appendChild(impressNumber);

					Element alive = doc.createElement("alive");
					if (mTelecomAds.getIsAlive(j)) {
						alive.appendChild(doc.createTextNode("true"));
					} else {
						alive.appendChild(doc.createTextNode("false"));
					}
					statisticResultEntry.appendChild(alive);

					statistic.appendChild(statisticResultEntry);
				}
			}

			adStatisticReportInfo.appendChild(statistic);

			// 创建XML文件,写入
			File dstFile = new File(FILE_REPORT_XML);
			// createNewFile leaves an existing file alone; the FileWriter below truncates it
			// anyway.
			dstFile.createNewFile();

			// The W3C DOM tree is converted to a dom4j document so dom4j's XMLWriter can serialise
			// it.
			org.dom4j.Document doc4j = parse(doc);
			writer = new XMLWriter(new FileWriter(dstFile));
			writer.write(doc4j);
			writer.close();
		} catch (Exception e) {
			Log.e(TAG, "generateReportInfoXml:", e);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "close wirte", e);
			}
		}
		return true;
	}

	/**
	 * Flattens every update entry of the matching ads, then sends them two per file. Five entries
	 * give report_1 (entries 0 and 1), report_2 (2 and 3) and report_3 (4), each announced by a
	 * report broadcast whose PARAM5 is the file path.
	 */
	private boolean reportUpdateEntries(String userId,
			String advertiseNumber, String protocol, String to) {
		if (DEBUG) {
			Log.i(TAG, "reportUpdateEntries()...");
		}

		ArrayList<HashMap<String, Object>> mEntriesList = new ArrayList<HashMap<String, Object>>();

		for (TelecomAds mAds : mTelecomAdsList) {
			String number = mAds.getAdvertiseNumber();
			if (number.equals(advertiseNumber)) {
				int updateEntryNum = mAds.getUpdateEntryNum();
				for (int j = 0; j < updateEntryNum; j++) {
					HashMap<String, Object> mEntries = new HashMap<String, Object>();
					mEntries.put("entry", mAds.getAdUpdateEntry(j));
					mEntries.put("adSlotId", mAds.getAdSlotId());
					mEntriesList.add(mEntries);
				}
			}
		}

		if (mEntriesList.size() == 0) {
			Log.i(TAG, "statisticResultEntry is empty...");
			return false;
		}

		XMLWriter writer = null;
		int reportNum = 0;
		// Steps by two because the inner loop takes entries i and i+1, stopping early at the end
		// of the list.
		for (int i = 0; i < mEntriesList.size(); i += 2) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.newDocument();

				Element adStatisticReportInfo = doc
						.createElement("adStatisticReportInfo");

				doc.appendChild(adStatisticReportInfo);

				// Literal "\r\n" text nodes between elements put each element on its own line in
				// the written file.
				adStatisticReportInfo.appendChild(doc.createTextNode("\r\n"));

				// serviceType
				Element serviceType = doc.createElement("serviceType");
				serviceType.appendChild(doc.createTextNode("report"));
				adStatisticReportInfo.appendChild(serviceType);

				adStatisticReportInfo.appendChild(doc.createTextNode("\r\n"));

				// msgType
				Element msgType = doc.createElement("msgType");
				msgType.appendChild(doc.createTextNode("advertise"));
				adStatisticReportInfo.appendChild(msgType);

				adStatisticReportInfo.appendChild(doc.createTextNode("\r\n"));

				// userId
				Element userIdElement = doc.createElement("userId");
				userIdElement.appendChild(doc.createTextNode(userId));
				adStatisticReportInfo.appendChild(userIdElement);

				adStatisticReportInfo.appendChild(doc.createTextNode("\r\n"));

				// advertiseNumber
				Element advertiseNumberElement = doc
						.createElement("advertiseNumber");
				advertiseNumberElement.appendChild(doc
						.createTextNode(advertiseNumber));
				adStatisticReportInfo.appendChild(advertiseNumberElement);

				adStatisticReportInfo.appendChild(doc.createTextNode("\r\n"));

				Element statistic = doc.createElement("statistic");
				statistic.appendChild(doc.createTextNode("\r\n"));

				// 1次上报2个updateEntries
				for (int j = i; j < mEntriesList.size() && j <= i + 1; j++) {
					HashMap<String, Object> mEntries = mEntriesList.get(j);

					AdUpdateEntry adEntry = (AdUpdateEntry) mEntries
							.get("entry");
					String adSlotId = (String) mEntries.get("adSlotId");

					Element statisticResultEntry = doc
							.createElement("statisticResultEntry");
					statisticResultEntry.appendChild(doc.createTextNode("\r\n"));

					Element adSlotIdElement = doc.createElement("adSlotId");
					adSlotIdElement.appendChild(doc.createTextNode(adSlotId));
					statisticResultEntry.appendChild(adSlotIdElement);

					statisticResultEntry.appendChild(doc.createTextNode("\r\n"));

					Element contentId = doc.createElement("contentId");
					contentId.appendChild(doc.createTextNode(adEntry
							.getContentId()));
					statisticResultEntry.appendChild(contentId);

					statisticResultEntry.appendChild(doc.createTextNode("\r\n"));

					Element impressNumber = doc.createElement("impressNumber");
					impressNumber.appendChild(doc.createTextNode(String
							.valueOf(adEntry.getPlayTimes())));
					statisticResultEntry.appendChild(impressNumber);

					statisticResultEntry.appendChild(doc.createTextNode("\r\n"));

					Element alive = doc.createElement("alive");
					if (adEntry.isAlive()) {
						alive.appendChild(doc.createTextNode("true"));
					} else {
						alive.appendChild(doc.createTextNode("false"));
					}
					statisticResultEntry.appendChild(alive);

					statisticResultEntry.appendChild(doc.createTextNode("\r\n"));

					statistic.appendChild(statisticResultEntry);

					statistic.appendChild(doc.createTextNode("\r\n"));
				}

				adStatisticReportInfo.appendChild(statistic);

				adStatisticReportInfo.appendChild(doc.createTextNode("\r\n"));

				// 创建文件, 包含2个statisticResultEntry项
				reportNum++;
				// Numbering restarts at 1 on each call, so a new report overwrites the files of
				// the previous one.
				String filePath = "/tmp/report_" + String.valueOf(reportNum)
						+ ".xml";
				File dstFile = new File(filePath);
				dstFile.createNewFile();

				org.dom4j.Document doc4j = parse(doc);
				writer = new XMLWriter(new FileWriter(dstFile));
				writer.write(doc4j);
				writer.close();
				// The writer is nulled after closing, so the finally block closes it only when an
				// exception left it open.
				writer = null;

				// 上报
				Intent intent = new Intent("com.fanvil.news.ACTION.REPORT_NEWS");

				int dataType = 100;
				intent.putExtra("PARAM1", dataType);

				// PARAM2 is the fixed line name "sip1"; PARAM3 and PARAM4 both carry the recipient
				// number from the incoming push.
				intent.putExtra("PARAM2", "sip1");
				intent.putExtra("PARAM3", to);

				intent.putExtra("PARAM4", to);
				intent.putExtra("PARAM5", filePath);

				// After each file is sent, play counts for the whole number are reset in the
				// provider. The later files still carry the earlier counts, because they are built
				// from AdUpdateEntry objects loaded before the loop.
				sendBroadcast(intent);

				// clear statisticResultEntry's field playTimes
				clearPlayTimes(advertiseNumber);
			} catch (Exception e) {
				Log.e(TAG, "reportUpdateEntries:", e);
				// Any exception ends the loop and returns false; files already broadcast are not
				// recalled.
				return false;
			} finally {
				try {
					if (writer != null) {
						writer.close();
					}
				} catch (Exception e) {
					Log.e(TAG, "close wirte:", e);
					return false;
				}
			}
		}
		return true;
	}

	private void clearPlayTimes(String advertiseNumber) {
		// read entriesId of number "advertiseNumber"
		long[] entriesId = getEntriesId(advertiseNumber);

		if (entriesId == null || entriesId.length == 0) {
			return;
		}

		for (int i = 0; i < entriesId.length; i++) {
			ContentValues values = new ContentValues();
			values.put("playTimes", 0);

			String where = "entriesId='"
					+ String.valueOf(entriesId[i]) + "'";

			getContentResolver().update(NewsProvider.CONTENT_URI_ENTRY, values,
					where, null);
		}

		notifyEntriesChanged();
	}

	/**
	 * parse the Document to Document which come from dom4j
	 * 
	 * @param mDocument
	 *            the Document
	 * @return the document after parse
	 */
	public static org.dom4j.Document parse(org.w3c.dom.Document mDocument) throws Exception {
		// A null DOM document gives null instead of an exception.
		if (mDocument == null) {
			return null;
		}
		return new DOMReader().read(mDocument);
	}

	/**
	 * decode the special GB18030 character
	 * 
	 * @param src
	 *            the source string
	 * @return the string after decode
	 */
	private String decodeGB18030(String src) {
		if (src == null) {
			return null;
		}

		try {
			// Encodes src with the platform default charset, then decodes those bytes as GB18030.
			byte[] b = src.getBytes();
			return new String(b, "gb18030");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "decodeGB18030:", e);
			return null;
		}
	}

	/**
	 * decode the base64 string
	 * 
	 * @param src
	 *            the source string
	 * @return the string after decode
	 */
	private String decodeMessage(String src) {
		// Empty or null input gives null, which callers treat as an absent value.
		if (src == null || src.length() == 0) {
			return null;
		}
		return Base64.decode(src, "GB2312");
	}

	/**
	 * parse message, save it to a file and add it to message box
	 * 
	 * 
	 * @param msg
	 *            message content
	 */
	private void addNormalNews(String msg) {

		if (msg == null)
			return;

		// parse message to entity
		NormalNews news = parseNormalMsg(msg);
		boolean writeFile = false;
		boolean writeData = false;
		if (news != null) {
			// writeNewsFile returns true when the news has no file, so a message with no text part
			// is still inserted.
			writeFile = writeNewsFile(news);
			// add to database
			if (writeFile) {
				writeData = insertNormalNewsData(news);
			}
		}

		// add news to database an file into database successful
		if (writeFile && writeData) {
			// Refreshes mUnreadCount before the notification text is built from it. The urgent
			// toast and the NewsManager refresh follow the notification.
			checkUnreadNews(mContext);
			// notify new news coming by notification,toast dialog
			notifyByNotification(news, true);
			notifyByToast(news);
			notifyNewsManager();
		}

	}

	/**
	 * parse message & add to message box
	 * 
	 * 
	 * @param msg
	 *            message content
	 */
	private void addTelecomNews(String msg) {

		if (msg == null)
			return;

		// parse message to entity
		TelecomNews news = parseTelecomMsg(msg);
		boolean writeData = false;
		if (news != null) {
			writeData = insertTelecomNewsData(news);
		}

		// add news into database successful
		if (writeData) {
			checkUnreadNews(mContext);
			// notify new news coming by notification
			notifyByNotification(news, true);
			notifyNewsManager();
		}

	}

	private void addTelecomAds(String msg) {

		if (msg == null)
			return;
		TelecomAds ads = parseTelecomAds(msg);

		insertTelecomAds(ads);
		notifyEntriesChanged();
	}

	private TelecomAds parseTelecomAds(String msg) {

		return null;
	}

	/**
	 * Drops ads missing a slot id or advertise number. Otherwise it updates when any ad row exists
	 * for the number and inserts when none does.
	 */
	private void insertTelecomAds(TelecomAds ads) {
		if (DEBUG) {
			Log.i(TAG, "insertTelecomAdsData();");
		}

		String adSlotId = ads.getAdSlotId();
		String advertiseNumber = ads.getAdvertiseNumber();
		if (adSlotId == null || adSlotId.length() == 0 || advertiseNumber == null
				|| advertiseNumber.length() == 0) {
			Log.e(TAG,
					"parse wrong, there are no element \"adSlotId\" or \"advertiseNumber\"");
			return;
		}
		
		String[] projection = new String[] { "adSlotId" };
		// Matches the stored number or its part before '@'. An incoming "1001@D" finds rows stored
		// as "1001@D" or "1001", but an incoming "1001" does not find "1001@D".
		String selection = "advertiseNumber=? OR advertiseNumber=?";
		String[] selectionArgs = new String[] { ads.getAdvertiseNumber(),
				parseAdvertiseNumber(ads.getAdvertiseNumber()) };

		Cursor cursor = getContentResolver().query(NewsProvider.CONTENT_URI_AD,
				projection, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				// Only the number decides whether an ad exists; a different slot id for the same
				// number still goes to the update path.
				if (cursor.getCount() > 0) {
					updateTelecomAdsData(ads);
					return;
				}
			} finally {
				cursor.close();
			}
		}
		insertTelecomAdsData(ads);
	}

	private void insertTelecomAdsData(TelecomAds ads) {
		// Added to the in-memory list before any provider write, even if the loop below returns
		// early.
		mTelecomAdsList.add(ads);

		if (DEBUG) {
			Log.i(TAG, "insertTelecomAds();");
		}

		int updateEntryNum = ads.getUpdateEntryNum();

		if (DEBUG) {
			Log.i(TAG, "insertTelecomAds(): updateEntryNum = " + updateEntryNum);
		}

		String advertiseNumber = ads.getAdvertiseNumber();
		// The current time in milliseconds becomes the entriesId that links this ad row to its
		// entry rows.
		long entriesId = System.currentTimeMillis();
		ads.setEntriesId(entriesId);

		ArrayList<String> contentIdMarkList = new ArrayList<String>();
		// Entries are handled in order. contentId "0" deletes all ads of the number and returns
		// before the ad row is written. Priority 0 blocks later entries with the same contentId,
		// so (A,0),(A,3) downloads nothing for A, while (A,3),(A,0) downloads A.
		entries: for (int i = 0; i < updateEntryNum; i++) {
			String contentId = ads.getContentId(i);
			int priority = ads.getPriority(i);
			String location = ads.getLocation(i);
			String path = ads.getPath(i);

			if (contentId.equals("0")) {
				deleteAllAds(advertiseNumber);
				return;
			} else if (priority == 0) {
				contentIdMarkList.add(contentId);
			} else {
				for (String contentIdMark : contentIdMarkList) {
					if (contentId.equals(contentIdMark)) {
						continue entries;
					}
				}
				// The entry row is inserted before the download starts, so the download result can
				// find it by path.
				setUpdateEntiesData(true, i, ads);
				downloadAds(location, path);
			}
		}
		// The ad row is written last, after all entry rows.
		setTelecomAdsData(true, ads);
	}

	private void updateTelecomAdsData(TelecomAds ads) {
		if (DEBUG) {
			Log.i(TAG, "updateTelecomAds();");
		}

		int updateEntryNum = ads.getUpdateEntryNum();

		String adSlotId = ads.getAdSlotId();
		String advertiseNumber = ads.getAdvertiseNumber();
		// Reuses the entriesId of the first stored ad row for this number; the slot id takes no
		// part in the lookup.
		long entriesId = getEntriesId(adSlotId, advertiseNumber);
		ads.setEntriesId(entriesId);

		for (int i = 0; i < updateEntryNum; i++) {
			String contentId = ads.getContentId(i);
			int priority = ads.getPriority(i);
			String location = ads.getLocation(i);
			String path = ads.getPath(i);

			if (DEBUG) {
				Log.i(TAG, "contentId = " + contentId);
				Log.i(TAG, "priority = " + priority);
				Log.i(TAG, "location = " + location);
			}

			// In an update, contentId "0" also wipes every ad of the number and skips the ad row
			// update.
			if (contentId.equals("0")) {
				deleteAllAds(advertiseNumber);
				return;
			} else if (priority == 0) {
				// Priority 0 removes the stored entry rows and files for that contentId.
				deleteAdsByContentId(entriesId, contentId);
			} else if (shouldDownloadUpdateEntries(i, ads)) {
				downloadAds(location, path);
			}
		}

		// Rewrites the ad row's types, number, date and slot id under the reused entriesId.
		setTelecomAdsData(false, ads);
	}

	private void notifyEntriesChanged() {
		// AdsPlayManager is asked to reload after every change to entry rows or play counts.
		AdsPlayManager mAdsPlayManager = AdsPlayManager
				.getInstance(this);
		mAdsPlayManager.notifyChanged();
	}

	/**
	 * Inserts a new ad row, or updates the row with the same entriesId, and returns whether the
	 * provider reported a result.
	 */
	private boolean setTelecomAdsData(boolean insert, TelecomAds ads) {
		ContentValues values = new ContentValues();

		values.put("entriesId", ads.getEntriesId());

		values.put("serviceType", ads.getServiceType());
		values.put("msgType", ads.getMsgType());
		values.put("advertiseNumber",
				ads.getAdvertiseNumber());

		values.put("date", ads.getTime());
		values.put("adSlotId", ads.getAdSlotId());

		long entriesId = ads.getEntriesId();
		values.put("entriesId", entriesId);

		if (insert) {
			// 添加数据到数据库
			Uri uri = getContentResolver().insert(NewsProvider.CONTENT_URI_AD,
					values);
			if (uri != null) {
				return true;
			}
		} else {
			String where = "entriesId='"
					+ String.valueOf(entriesId) + "'";
			int row = getContentResolver().update(
					NewsProvider.CONTENT_URI_AD, values, where, null);
			if (row > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Has a side effect: when no entry row exists for this entriesId and contentId, it inserts one
	 * and returns true. Otherwise it releases the path reserved by resolveFilePath and returns
	 * false.
	 */
	private boolean shouldDownloadUpdateEntries(int index, TelecomAds ads) {
		String contentId = ads.getContentId(index);
		String advertiseNumber = ads.getAdvertiseNumber();
		long entriesId = ads.getEntriesId();

		String selection = "entriesId='"
				+ String.valueOf(entriesId) + "' AND contentId=?";
		String[] selectionArgs = new String[] { contentId };

		String[] projection = new String[] { "_id" };

		Cursor cursor = getContentResolver().query(
				NewsProvider.CONTENT_URI_ENTRY, projection, selection,
				selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() == 0) {
					setUpdateEntiesData(true, index, ads);
					return true;
				} else {
					if (DEBUG) {
						Log.i(TAG, "shouldDownloadUpdateEntries: contentId = "
								+ contentId + "," + "advertiseNumber = "
								+ advertiseNumber + " has exists,ignore it");
					}
				}
			} finally {
				cursor.close();
			}
		}
		mResolvedFileList.remove(ads.getPath(index));
		return false;
	}

	/**
	 * Writes one entry row from the ad's index-th update entry. With insert false, the rows and
	 * files for that contentId are deleted first, so the insert replaces them.
	 */
	private boolean setUpdateEntiesData(boolean insert, int index,
			TelecomAds ads) {

		String adSlotId = ads.getAdSlotId();
		String advertiseNumber = ads.getAdvertiseNumber();
		String contentId = ads.getContentId(index);
		int priority = ads.getPriority(index);
		String location = ads.getLocation(index);
		String path = ads.getPath(index);
		int playTimes = ads.getPlayTimes(index);
		boolean isAlive = ads.getIsAlive(index);
		long entriesId = ads.getEntriesId();

		ContentValues values = new ContentValues();
		values.put("adSlotId", adSlotId);
		values.put("entriesId", entriesId);
		values.put("contentId", contentId);
		values.put("priority", priority);
		values.put("location", location);
		values.put("path", path);
		values.put("playTimes", playTimes);
		values.put("advertiseNumber", advertiseNumber);

		if (isAlive) {
			values.put("isAlive", 1);
		} else {
			values.put("isAlive", 0);
		}

		if (!insert) {// 更新
			deleteAdsByContentId(entriesId, contentId);
		}

		// 添加数据到数据库
		Uri uri = getContentResolver()
				.insert(NewsProvider.CONTENT_URI_ENTRY, values);

		if (uri != null) {
			return true;
		}

		return false;
	}

	/**
	 * The target path serves as the download id and as the key in both maps. The maps are filled
	 * before the download starts, so even an immediate result finds them.
	 */
	private void downloadAds(String location, String path) {
		if (DEBUG) {
			Log.i(TAG, "downloadAds(): location = " + location + ", path = "
					+ path);
		}
		String tmpPath = getTempDownloadPath(path);
		mTempDownloadMap.put(path, tmpPath);
		mDownloadIdList.add(path);
		mDownloadHelper.download(path, location, tmpPath);
	}

	/**
	 * Places the file name after the last '/' under /sdcard/tmp, e.g. /sdcard/ads/clip(1).avi
	 * becomes /sdcard/tmp/clip(1).avi. Empty input gives null.
	 */
	private String getTempDownloadPath(String path) {
		String tmpPath = null;
		if (TextUtils.isEmpty(path)) {
			return tmpPath;
		}
		int s = path.lastIndexOf("/") + 1;
		if (s == -1) {
			return tmpPath;
		}
		String tmp = path.substring(s, path.length());
		tmpPath = "/sdcard/tmp/" + tmp;
		return tmpPath;
	}

	/**
	 * delete all contents of and database and the files which path is value of
	 * the field path in database
	 * 
	 * @param advertiseNumber
	 */
	private void deleteAllAds(String advertiseNumber) {
		// Collects the file paths of entry rows for the number or its part before '@', deletes
		// those files, then deletes the ad and entry rows with the same condition. The in-memory
		// download maps are not touched.
		if (DEBUG) {
			Log.i(TAG, "deleteAllAds: advertiseNumber = " + advertiseNumber);
		}

		ArrayList<String> pathList = new ArrayList<String>();

		String where = "advertiseNumber=? OR advertiseNumber=?";
		String[] whereArgs = new String[] { advertiseNumber,
				parseAdvertiseNumber(advertiseNumber) };

		Cursor cursor = getContentResolver().query(
				NewsProvider.CONTENT_URI_ENTRY,
				new String[] { "path" }, where, whereArgs,
				null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						String path = cursor
								.getString(cursor
										.getColumnIndex("path"));
						if (path != null) {
							pathList.add(path);
						}

					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}

		// delete files from resource
		for (int i = 0; i < pathList.size(); i++) {
			String path = pathList.get(i);
			File file = new File(path);
			if (file != null && file.exists()) {
				file.delete();
			}
		}
		// delete data from database
		getContentResolver().delete(NewsProvider.CONTENT_URI_AD, where, whereArgs);
		getContentResolver().delete(NewsProvider.CONTENT_URI_ENTRY, where, whereArgs);
	}

	/**
	 * delete all the files in PATH_ADS
	 */
	public static void deleteAllAds() {
		// Deletes only the files directly inside PATH_ADS; provider rows stay, and listFiles
		// returns null when the path is not a directory.
		if (DEBUG) {
			Log.i(TAG, "deleteAllAds();");
		}

		File dir = new File(PATH_ADS);
		if (dir.exists()) {
			File[] fileList = dir.listFiles();
			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					if (fileList[i].exists()) {
						fileList[i].delete();
					}
				}
			}
		}
	}

	/**
	 * delete the update entries with this content id and their files
	 * 
	 * @param entriesId
	 * @param contentId
	 * @return
	 */
	private boolean deleteAdsByContentId(long entriesId, String contentId) {

		// Removes the files and entry rows for one contentId under one entriesId and returns true
		// if any row was deleted. The ad row stays even when it has no entries left.
		String where = "entriesId='"
				+ String.valueOf(entriesId) + "' AND contentId=?";
		String[] whereArgs = new String[] { contentId };
		String projection[] = new String[] { "path" };

		Cursor cursor = getContentResolver().query(
				NewsProvider.CONTENT_URI_ENTRY, projection, where, whereArgs, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						String path = cursor
								.getString(cursor
										.getColumnIndex("path"));
						if (DEBUG) {
							Log.i(TAG, "deleteAdsByContentId(): path = " + path);
						}
						File file = new File(path);
						if (file != null && file.exists()) {
							file.delete();
						}
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}

		int row = getContentResolver().delete(NewsProvider.CONTENT_URI_ENTRY,
				where, whereArgs);

		if (row > 0) {
			return true;
		}
		return false;
	}

	/**
	 * delte data and files by entries id
	 * 
	 * @param entriesId
	 *            the id of entries
	 * @return delete successed or others
	 */
	private boolean deleteAdsBySlotId(long entriesId) {

		// Removes the files, the entry rows and the ad row of one entriesId; returns true when
		// entry rows were deleted.
		String where = "entriesId='"
				+ String.valueOf(entriesId) + "'";
		String projection[] = new String[] { "path" };

		Cursor cursor = getContentResolver().query(
				NewsProvider.CONTENT_URI_ENTRY, projection, where, null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						String path = cursor
								.getString(cursor
										.getColumnIndex("path"));
						if (DEBUG) {
							Log.i(TAG, "deleteAdsByContentId(): path = " + path);
						}
						File file = new File(path);
						if (file != null && file.exists()) {
							file.delete();
						}
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}

		int row = getContentResolver().delete(NewsProvider.CONTENT_URI_ENTRY,
				where, null);
		getContentResolver().delete(NewsProvider.CONTENT_URI_AD, where, null);

		if (row > 0) {
			return true;
		}
		return false;
	}

	/**
	 * delete file if download failed
	 * 
	 * @param path
	 *            file path
	 */
	private void deleteAdsByFilePath(String path) {
		// Takes the entriesId of the first entry row with this path, deletes every entry row with
		// the path, and only then deletes the file and drops the ad row if it is left with no
		// entries.
		if (DEBUG) {
			Log.i(TAG, "deleteAdsByFilePath(): path = " + path);
		}

		String where = "path=?";
		String[] whereArgs = new String[] { path };

		Cursor cursor = getContentResolver().query(
				NewsProvider.CONTENT_URI_ENTRY,
				new String[] { "entriesId" }, where, whereArgs,
				null);

		// 0 stands for "no row found", and checkAdSlotIdEmpty ignores 0.
		long entriesId = 0L;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					entriesId = cursor.getLong(cursor
							.getColumnIndex("entriesId"));
				}
			} finally {
				cursor.close();
			}
		}

		int row = getContentResolver().delete(NewsProvider.CONTENT_URI_ENTRY,
				where, whereArgs);

		if (row < 1) {
			if (DEBUG) {
				Log.e(TAG,
						"deleteAdsByFilePath():" + "error, the file is nonexistent");
			}
		} else {
			File file = new File(path);
			if (file != null && file.exists()) {
				file.delete();
			}
			checkAdSlotIdEmpty(entriesId);
		}
	}

	/**
	 * Creates the target directory on the calling thread, then copies on a new thread. Success
	 * marks the entry alive, deletes the temp file and notifies the player; any exception removes
	 * the entry via deleteAdsByFilePath.
	 */
	private void copyTempFilesToTarget(final String tmpPath,
			final String targetPath) {

		if (DEBUG) {
			Log.i(TAG, "copyTempFilesToTarget: tempPath = " + tmpPath
					+ ",targetPath = " + targetPath);
		}

		if (TextUtils.isEmpty(tmpPath) || TextUtils.isEmpty(targetPath)) {
			return;
		}

		File adsFile = new File(targetPath);
		File parentFile = adsFile.getParentFile();
		// 文件夹必须存在
		if (parentFile != null && !parentFile.exists()) {
			parentFile.mkdirs();
		}

		new Thread() {
			public void run() {
				try (FileInputStream in = new FileInputStream(tmpPath);
						FileOutputStream out = new FileOutputStream(targetPath)) {

					int count = 0;
					// read returns -1 at end of stream, so the loop ends there; a zero-byte read
					// writes nothing and reads again.
					do {
						byte[] buffer = new byte[1024];
						count = in.read(buffer);
						if (count > 0) {
							out.write(buffer, 0, count);
						}
					} while (count != -1);

					in.close();
					out.flush();
					out.close();
					setAdsAliveByFilePath(targetPath);
					Log.i(TAG, "copyTempFilesToTarget success...");
					deleteMyFile(tmpPath);
					notifyEntriesChanged();
				} catch (Exception ex) {
					Log.e(TAG, "copyTempFilesToTarget:", ex);
					deleteAdsByFilePath(targetPath);
				}
			}
		}.start();

	}

	/**
	 * Returns File.delete's result; an empty path returns false.
	 */
	private boolean deleteMyFile(String path) {
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file != null) {
				return file.delete();
			}
		}
		return false;
	}

	/**
	 * Marks entry rows with this path alive only for a non-empty .avi file. Other extensions and
	 * empty files stay not alive but keep their rows; a missing file removes its entry.
	 */
	private void setAdsAliveByFilePath(String path) {
		if (DEBUG) {
			Log.i(TAG, "setAdsAliveByFilePath(): path = " + path);
		}

		File dstFile = new File(path);
		if (dstFile != null && dstFile.exists()) {
			if (!isFileSuspendSupported(path)) {
				if (DEBUG) {
					Log.i(TAG, "setAdsAliveByFilePath: path = " + path + " is not avi");
				}
				return;
			}
			String where = "path=?";
			String[] whereArgs = new String[] { path };
			ContentValues values = new ContentValues();
			if (dstFile.length() > 0) {
				values.put("isAlive", 1);
				int row = getContentResolver().update(
						NewsProvider.CONTENT_URI_ENTRY, values, where, whereArgs);
				if (row < 1) {
					if (DEBUG) {
						Log.e(TAG,
								"setAdsAliveByFilePath():" + "error, update file failed...");
					}
				}
			}
		} else {
			if (DEBUG) {
				Log.i(TAG, "setAdsAliveByFilePath: path = " + path + " is not exists");
			}
			deleteAdsByFilePath(path);
		}
	}

	/**
	 * Reserves and returns a free name: when /sdcard/ads/clip.avi is taken, the result is
	 * clip(1).avi, then clip(2).avi, and so on. The result is added to mResolvedFileList until its
	 * download finishes.
	 */
	private String resolveFilePath(String path) {
		File initFile = new File(path);
		// The suffix starts at the last '.' in the whole path; with no '.' it is empty and the
		// "(n)" goes at the end.
		String suffix = path.lastIndexOf(".") < 0 ? ""
				: path.substring(path.lastIndexOf("."), path.length());
		int indexStart = path.length() - suffix.length();
		String alias = "";
		// append "(n)" before the suffix until the path is neither taken nor on disk
		for (int i = 0;; i++) {
			if (i > 0) {
				alias = "(" + String.valueOf(i) + ")";
			} else {
				alias = "";
			}
			path = path.substring(0, indexStart) + alias + suffix;
			initFile = new File(path);
			if (!mResolvedFileList.contains(path) && !initFile.exists()) {
				break;
			}
		}
		if (DEBUG) {
			Log.i(TAG, "resolveFilePath(): resolvedPath = " + path);
		}

		mResolvedFileList.add(path);

		return path;
	}

	/**
	 * Returns the entriesId of every ad row whose number equals the argument or its part before
	 * '@'; an empty array when none match.
	 */
	private long[] getEntriesId(String advertiseNumber) {
		ArrayList<Long> entriesId = new ArrayList<Long>();

		String selection = "advertiseNumber=? OR advertiseNumber=?";
		String[] selectionArgs = new String[] { advertiseNumber,
				parseAdvertiseNumber(advertiseNumber) };

		String[] projection = new String[] { "entriesId" };

		Cursor cursor = getContentResolver().query(NewsProvider.CONTENT_URI_AD,
				projection, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						long id = cursor.getLong(cursor
								.getColumnIndex("entriesId"));
						entriesId.add(Long.valueOf(id));
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}

		long[] entries = new long[entriesId.size()];
		for (int i = 0; i < entriesId.size(); i++) {
			entries[i] = entriesId.get(i);
		}
		return entries;
	}

	/**
	 * Returns the first matching entriesId, or -1 when none match; adSlotId is not part of the
	 * query.
	 */
	private long getEntriesId(String adSlotId, String advertiseNumber) {
		long entriesId = -1;

		String selection = "advertiseNumber=? OR advertiseNumber=?";
		String[] selectionArgs = new String[] { advertiseNumber,
				parseAdvertiseNumber(advertiseNumber) };

		String[] projection = new String[] { "entriesId" };

		Cursor cursor = getContentResolver().query(NewsProvider.CONTENT_URI_AD,
				projection, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					entriesId = cursor.getLong(cursor
							.getColumnIndex("entriesId"));
				}
			} finally {
				cursor.close();
			}
		}
		return entriesId;
	}

	private String parseAdvertiseNumber(String advertiseNumber) {
		String theNumber = null;
		if (advertiseNumber.contains("@")) {
			theNumber = advertiseNumber.substring(0, advertiseNumber.indexOf("@"));
		}

		if (theNumber != null) {
			return theNumber;
		}
		return advertiseNumber;
	}

	private NormalNews parseNormalMsg(String msg) {

		NormalNews news = new NormalNews();
		String title = null;
		String url = null;
		String number = null;
		String content = null;
		String urgencyState = "normal";
		String readState = "unread";
		int messageFormat = 0;
		int textFormat = 0;

		// use ";" to split msg.
		String[] msgArr = msg.split(";");
		Log.v("parseNormalMsg-split-;", msg);

		// ergodic every array
		for (int m = 0; m < msgArr.length; m++) {
			Log.v("parseNormalMsg-split-;", Integer.toString(m) + ":"
					+ msgArr[m]);

			// The limit of 2 keeps any '=' inside the value. Parts without '=' are ignored, and a
			// ';' inside the text cuts it short.
			String[] data = msgArr[m].split("=", 2);
			String tag = null;
			String tagValue = null;
			if (data.length == 2) {
				Log.v("parseNormalMsg-data_length;", "2");
				tag = data[0];
				tagValue = data[1];
				Log.d("arg1:", tag);
				Log.d("arg2:", tagValue);
			}

			if (tag != null && tag.equals(URL_TAG)) {
				Log.v("parseNormalMsg-tag", "url");
				if (tagValue.startsWith("http://")
						|| tagValue.startsWith("https://")) {
					has_url = true;
					url = tagValue;
				}
			} else if (tag != null && tag.equals(NUMBER_TAG)) {
				if (data[1].startsWith("sip")) {
					has_number = true;
					number = tagValue;
				}
			} else if (tag != null && tag.equals(TEXT_TAG)) {

				// parse the text format.
				if (tagValue.contains("<html>")) {
					Log.v("parseNormalMsg-arg1", "has <html>");
					// Any "<html>" anywhere in the text selects HTML format, which picks the .html
					// file name and enables the <title> element rule below.
					textFormat = News.FORMAT_HTML;
				} else {
					textFormat = News.FORMAT_TEXT;
				}

				// The marker is removed from the stored text; urgency selects the urgent icon and
				// the toast.
				if (tagValue.contains("<urgency>")) {
					Log.v("parseNormalMsg-arg1", "has <urgency>");
					urgencyState = "urgency";
					// Delete the flag of urgentState
					tagValue = tagValue.replace("<urgency>", "");
				}

				// The whole text goes out in a playlist broadcast and null is returned, so the
				// message is neither stored nor notified.
				if (tagValue.contains("<playlist:")) {
					Intent adPlayIntent = new Intent("com.broadcom.bavs.intent.action.AD");
					Log.d("NewService-before", tagValue);
					adPlayIntent.putExtra("playlist", tagValue);
					mContext.sendBroadcast(adPlayIntent);
					return null;
				}

				// "<title:Foo>rest" gives title "Foo" and content "rest"; (?s) lets '.' match line
				// breaks, and the end is the first '>' after the prefix.
				if (tagValue.matches("(?s).*<title:.*>.*")) {
					String titleFormat_begin = "<title:";
					String titleFormat_end = ">";

					int tBegin = tagValue.indexOf(titleFormat_begin)
							+ titleFormat_begin.length();
					int tEnd = tagValue.indexOf(titleFormat_end, tBegin);

					title = tagValue.substring(tBegin, tEnd);
					Log.v("parseNormalMsg-title;", title);

					tagValue = tagValue.replace(titleFormat_begin + title
							+ titleFormat_end, "");
					Log.v("parseNormalMsg-title;", tagValue);
				} else if (textFormat == News.FORMAT_HTML && tagValue.matches("(?s).*<title>.*</title>.*")) {
					String titleFormat_begin = "<title>";
					String titleFormat_end = "</title>";

					int tBegin = tagValue.indexOf(titleFormat_begin)
							+ titleFormat_begin.length();
					int tEnd = tagValue.indexOf(titleFormat_end, tBegin);

					title = tagValue.substring(tBegin, tEnd);
				} else if (tagValue.length() > 30) {
					title = tagValue.substring(0, 30) + "...";
				} else {
					title = tagValue;
				}

				// If a message has several text parts, the last one wins.
				content = tagValue;
			}
		}

		// set msg's format
		if (has_url && has_number) {
			// The flags are static and only set during parsing, so the format reflects every part
			// seen since onStartCommand last cleared them.
			messageFormat = News.MSG_HAS_NUMBER_AND_URL;
		} else if (has_url) {
			messageFormat = News.MSG_HAS_URL;
		} else if (has_number) {
			messageFormat = News.MSG_HAS_NUMBER;
		}

		// set date
		Date date = new Date();
		// file name
		String fileName = null;
		// The file name is the arrival time in milliseconds; with no text part the format stays 0,
		// but content is also null, so no file is created.
		if (textFormat == News.FORMAT_HTML) {
			fileName = String.valueOf(date.getTime()) + ".html";
		} else if (textFormat == News.FORMAT_TEXT) {
			fileName = String.valueOf(date.getTime()) + ".txt";
		}
		// create file
		File file = null;
		if (content != null) {
			file = new File(package_path, fileName);
			// An existing file with the same millisecond name is reused, and the news is then
			// stored as "readed".
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, "create html file excption:", e);
				}
			} else {
				readState = "readed";
			}
		}

		news.setTitle(title);
		news.setUrl(url);
		news.setNumber(number);
		news.setContent(content);
		news.setDate(date);
		news.setFile(file);
		news.setUrgencyState(urgencyState);
		// default unreaded
		news.setReadState(readState);
		news.setMsgFormat(messageFormat);
		news.setTextFormat(textFormat);

		return news;
	}

	/**
	 * Rebuilds a TelecomNews from the record made by parsePushInfoContent, restoring escaped
	 * semicolons and mapping description to the title.
	 */
	private TelecomNews parseTelecomMsg(String msg) {

		TelecomNews news = new TelecomNews();
		// use ";" to split msg.
		String[] msgArr = msg.split(";");
		Log.v("parseNormalMsg-split-;", msg);

		// ergodic every array
		for (int m = 0; m < msgArr.length; m++) {
			Log.v("parseTelecomMsg-split-;", Integer.toString(m) + ":"
					+ msgArr[m]);

			// split drops trailing empty strings, so "linkUri=" gives one element and empty values
			// are never set. The value itself is taken after the first '=', so any '=' inside it
			// survives.
			String[] data = msgArr[m].split("=");
			if (data.length >= 2) {
				Log.v("parseTelecomMsg-data_length;", "2");

				String tag = data[0];
				String tagValue = msgArr[m].substring(
						msgArr[m].indexOf("=") + 1, msgArr[m].length());
				Log.d("arg1:", tag);
				Log.d("arg2:", tagValue);

				if (tag != null) {
					if (tagValue == null && tagValue.length() == 0) {
						break;
					}
					if (tag.trim().equals("serviceType")) {
						news.setServiceType(tagValue.replaceAll(SEMICOLON_ESC, ";"));
					} else if (tag.trim().equals("msgType")) {
						news.setMsgType(tagValue.replaceAll(SEMICOLON_ESC, ";"));
					} else if (tag.trim().equals("autoLink")) {
						// The autoLink value was written as an int by parsePushInfoContent, so it
						// parses back as a number.
						news.setAutoLink(Integer.valueOf(tagValue));
					} else if (tag.trim().equals("linkUri")) {
						news.setLinkUri(tagValue.replaceAll(SEMICOLON_ESC, ";"));

						Log.i(TAG, "parseTelecomMsg: linkUri = " + news.getLinkUri());
					} else if (tag.trim().equals("description")) {
						news.setTitle(tagValue.replaceAll(SEMICOLON_ESC, ";"));
					} else if (tag.trim().equals("content")) {
						news.setContent(tagValue.replaceAll(SEMICOLON_ESC, ";"));
					}
				}
			}
		}

		// set date
		Date date = new Date();
		news.setDate(date);
		news.setUrgencyState("normal");
		news.setReadState("unread");

		return news;
	}

	// write the news content into its file under the package path
	private boolean writeNewsFile(NormalNews news) {
		if (DEBUG) {
			Log.v(TAG, "write news file" + String.valueOf(news.getDate().getTime()));
		}

		// Returns true when there is no file to write; only a failure to write the content returns
		// false.
		boolean writeSuccess = true;

		if (news.getFile() != null) {
			try {
				File file = news.getFile();
				PrintWriter pw = new PrintWriter(file);
				pw.write(news.getContent());
				pw.close();
			} catch (Exception e) {
				writeSuccess = false;
				Log.e(TAG, "write news html file exception:" + e.getMessage());
			}
		}

		return writeSuccess;
	}

	/**
	 * Stores a plain-text news row with its file path, then trims the table through
	 * checkMessageLimit.
	 */
	private boolean insertNormalNewsData(NormalNews news) {
		ContentValues values = new ContentValues();
		values.put("title", news.getTitle());
		values.put("url", news.getUrl());
		values.put("number", news.getNumber());
		values.put("date", news.getDate().getTime());

		if (DEBUG) {
			Log.v(TAG, "news date --> " + String.valueOf(news.getDate().getTime()));
		}

		if (news.getFile() != null) {
			values.put("file", news.getFile().getAbsolutePath());
		}
		values.put("readState", news.getReadState());
		values.put("messageFormat", news.getMsgFormat());
		values.put("urgency", news.getUrgencyState());
		values.put("textFormate", news.getTextFormat());
		values.put("type", "com.news.type.normal");

		// 添加数据到数据库
		Uri uri = getContentResolver().insert(NewsProvider.CONTENT_URI, values);

		if (uri == null) {
			if (DEBUG) {
				Log.e(TAG, "insertNormalNewsData:add news to database failed...");
			}
			return false;
		}

		if (DEBUG) {
			Log.v(TAG, "insertNormalNewsData:add news to database success...");
		}

		checkMessageLimit();

		return true;
	}

	/**
	 * Telecom news keeps its text in the content column instead of a file, and the table is
	 * trimmed after the insert.
	 */
	private boolean insertTelecomNewsData(TelecomNews telecomNews) {
		ContentValues values = new ContentValues();

		values.put("type", "com.news.type.telecom");
		values.put("serviceType",
				telecomNews.getServiceType());
		values.put("msgType", telecomNews.getMsgType());
		values.put("autoLink", telecomNews.getAutoLink());
		values.put("linkUri",
				telecomNews.getLinkUri());

		values.put("title", telecomNews.getTitle());
		values.put("content", telecomNews.getContent());
		values.put("readState",
				telecomNews.getReadState());
		values.put("urgency",
				telecomNews.getUrgencyState());
		values.put("date", telecomNews.getDate().getTime());

		// 添加数据到数据库
		Uri uri = getContentResolver().insert(NewsProvider.CONTENT_URI, values);

		if (uri == null) {
			if (DEBUG) {
				Log.e(TAG,
						"insertTelecomNewsData:add news to database failed...");
			}
			return false;
		}

		if (DEBUG) {
			Log.v(TAG,
					"insertTelecomNewsData:add news to database success...");
		}

		checkMessageLimit();

		return true;
	}

	/**
	 * notify new news coming by notification, ringing a tone for a new message
	 */
	private void notifyByNotification(News news, boolean isNewMsg) {

		// Plays the default sound only for new messages. The content line is the
		// notification_multiple string filled with mUnreadCount, and reusing NOTIFY_CODE replaces
		// any earlier notification.
		mNotification = new Notification();

		if (isNewMsg) {
			mNotification.defaults = Notification.DEFAULT_SOUND;
		} else {
			mNotification.defaults = 0;
		}

		mNotification.tickerText = news.getTitle();
		// set icon
		mNotification.icon = R.drawable.notify_new_message;

		String urgency = news.getUrgencyState();
		if (urgency != null && urgency.equals("urgency")) {
			mNotification.icon = R.drawable.ic_urgency;
		}

		// notification event information
		Intent i = new Intent(this, NewsManager.class);
		// NEW_TASK is needed to start an activity from a service context; CLEAR_TOP brings an
		// existing NewsManager to the front.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras.
		PendingIntent pi = PendingIntent.getActivity(this, 1, i,
				PendingIntent.FLAG_UPDATE_CURRENT);

		String contentInfo = String.valueOf(mUnreadCount);
		CharSequence content = getString(R.string.notification_multiple,
				contentInfo);
		mNotification.setLatestEventInfo(this, news.getTitle(), content, pi);

		// send notification
		mNotificationManager.notify(NOTIFY_CODE, mNotification);
		hasNotifycation = true;
		notifyLight(true);
		notifyLauncherShortCut(this);
	}

	/**
	 * notify new urgent news coming by toast
	 */
	private void notifyByToast(News news) {

		// Only urgent news gets a toast, shown with a custom layout: icon, title and full content.
		if (news.getUrgencyState().equals("urgency")) {

			Toast toast = new Toast(this);

			View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.toast_view, null);

			ImageView iamgeView = (ImageView) view
					.findViewById(R.id.toast_image);

			TextView title = (TextView) view.findViewById(R.id.toast_title);
			TextView content = (TextView) view.findViewById(R.id.toast_text);

			if (news.getUrgencyState().equals("urgency")) {
				// get resources(image) by xml and set this imageview.
				iamgeView.setImageResource(R.drawable.ic_urgency);
			} else {
				iamgeView.setImageResource(R.drawable.icon);
			}

			title.setText(news.getTitle());
			content.setText(news.getContent());

			toast.setView(view);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private String getSipNumber() {
		NewsManagerApp app = (NewsManagerApp) getApplicationContext();
		final IASSettings settings = app.getASSettings();
		if (settings == null) {
			return null;
		}
		Future<String> future = mExecutor.submit(new Callable<String>() {
			@Override
			public String call() {
				String sip = null;
				try {
					sip = settings.getSipNumber(0);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return sip;
			}
		});

		try {
			return future.get();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the "sip_line" setting with a default of 1, or 0 when settings are null or the
	 * remote call fails.
	 */
	private int getSipLines(IASSettings settings) {
		if (settings != null) {
			try {
				return settings.getInt("sip_line", 1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Replies with the current ad path from AdsPlayManager, or a fixed movie file when none is
	 * set; priority is always sent as 0.
	 */
	private void setTalkingAdPath(String adSlotId) {
		AdsPlayManager mAdsPlayManager = AdsPlayManager.getInstance(this);
		String path = mAdsPlayManager.getAdPath();

		if (DEBUG) {
			Log.i(TAG, "setTalkingAdPath(): path = " + path);
		}

		if (path == null || path.length() == 0) {
			path = "/sdcard/Movies/01.avi";
		}

		int priority = 0;

		Intent intent = new Intent(ACTION_TALKING_SET_AD_PATH);
		intent.putExtra("AD_PATH", path);
		intent.putExtra("AD_PRIORITY", priority);

		sendBroadcast(intent);
	}
	
	/**
	 * Clears the flag here and in BootReceiver, stops the indicator light and asks the launcher to
	 * refresh its count.
	 */
	public void removeNotify(Context context){
		mNotificationManager.cancel(NOTIFY_CODE);
		hasNotifycation = false;
		BootReceiver.hasNotifycation = false;
		notifyLight(false);
		notifyLauncherShortCut(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Static, and depends on mContext being set by onCreate; the boolean PARAM1 turns the light on
	 * or off.
	 */
	private static void notifyLight(boolean blink) {
		Intent intent = new Intent(ACTION_EVT_NEWS);
		intent.putExtra("PARAM1", blink);
		mContext.sendBroadcast(intent);
	}

	/**
	 * The tag names this package, so the launcher refreshes the unread count shown on its
	 * shortcut.
	 */
	public static void notifyLauncherShortCut(Context context) {
		Intent intent = new Intent("com.android.launcher.EVT_COUNT_CHANGED");
		intent.putExtra("tag", "com.news.manager");
		context.sendBroadcast(intent);
	}
	
	/**
	 * Sets mUnreadCount to the number of unread rows of every type. It returns a News holding only
	 * the first unread row's title and state, or null if that row has an empty title, even when
	 * other unread rows exist.
	 */
	private News checkUnreadNews(Context context){
		News news = null;
		String projection[] = {"_id", "title", "readState"};
		String where = "readState='unread'";
		Cursor cursor = context.getContentResolver().query(NewsProvider.CONTENT_URI, projection, where, null, null);
		if(cursor != null){
			try{
				mUnreadCount = cursor.getCount();
				if(cursor.moveToFirst()){
					String title = cursor.getString(cursor.getColumnIndex("title"));
					String readState = cursor.getString(cursor.getColumnIndex("readState"));
					if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(readState)){
						news = new News();
						news.setTitle(title);
						news.setReadState(readState);
					}
				}
			} finally{
				cursor.close();
			}
		}
		return news;
	}
	
	/**
	 * keep at most 500 messages in the database by deleting the first one
	 */
	private void checkMessageLimit() {
		// counts will count.
		int count = 0;
		// Only the first row in the provider's order is deleted, one per call. Since every insert
		// is followed by this check, a table at the limit plus one drops back to the limit.
		int deleteId = -1;
		Cursor c = getContentResolver().query(NewsProvider.CONTENT_URI,
				new String[] { "_id" }, null, null, null);
		if (c != null) {
			count = c.getCount();
			try {
				if (c.moveToFirst()) {
					deleteId = c.getInt(c.getColumnIndex("_id"));
				}
			} finally {
				c.close();
			}
		}
		// if number of messages is bigger than limited,subtracting
		if (count > News.MESSAGE_LIMIT && deleteId > -1) {

			if (DEBUG) {
				Log.i(TAG, "checkMessageLimit: count = " + count
						+ ",delete id = " + deleteId);
			}

			String where = "_id=" + deleteId;
			getContentResolver().delete(NewsProvider.CONTENT_URI, where, null);
		}
	}

	/**
	 * When the entry count exceeds News.ADS_FILE_LIMIT, removes one entry: the first row's file,
	 * every entry row with that path, and the ad row if it is left with no entries.
	 */
	private void checkAdsFilesLimit() {
		if (DEBUG) {
			Log.i(TAG, "checkAdsFilesLimit...");
		}

		// counts will count.
		int count = 0;

		Cursor c = getContentResolver().query(
				NewsProvider.CONTENT_URI_ENTRY,
				new String[] { "_id" }, null, null,
				null);
		if (c != null) {
			count = c.getCount();

			if (DEBUG) {
				Log.i(TAG, "checkAdsFilesLimit:count = " + count);
			}

			c.close();
		}
		// delete earliest added
		if (count > News.ADS_FILE_LIMIT) {
			String path = null;
			long entriesId = 0L;

			Cursor cc = getContentResolver().query(
					NewsProvider.CONTENT_URI_ENTRY,
					new String[] { "path",
							"entriesId" }, null, null, null);
			if (cc != null) {
				try {
					if (cc.moveToFirst()) {
						path = cc.getString(cc
								.getColumnIndex("path"));
						entriesId = cc.getLong(cc
								.getColumnIndex("entriesId"));
						File file = new File(path);
						if (file != null) {
							Log.i(TAG, "checkAdsFileLimit: path = \""
									+ path + "\" deleted");
							file.delete();
						}
					}

				} finally {
					cc.close();
				}
			}
			if (path != null) {
				String where = "path=?";
				getContentResolver().delete(NewsProvider.CONTENT_URI_ENTRY,
						where, new String[] { path });

				checkAdSlotIdEmpty(entriesId);
			}

		}
	}

	/**
	 * Case-insensitive extension test: "clip.AVI" passes, "clip.mp4" does not.
	 */
	private boolean isFileSuspendSupported(String path) {
		path = path.toLowerCase();

		if (path.endsWith(".avi")) {
			return true;
		}

		return false;
	}

	/**
	 * An entriesId of 0 means unknown and is skipped. Otherwise the ad row is deleted once no
	 * entry rows refer to it.
	 */
	private void checkAdSlotIdEmpty(long entriesId) {
		if (entriesId != 0L) {
			int count = 0;
			Cursor cursor = getContentResolver().query(
					NewsProvider.CONTENT_URI_ENTRY,
					new String[] { "entriesId" }, "entriesId=?",
					new String[] { String.valueOf(entriesId) }, null);
			if (cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}

			if (count == 0) {
				String where = "entriesId='"
						+ String.valueOf(entriesId) + "'";
				getContentResolver().delete(NewsProvider.CONTENT_URI_AD, where,
						null);
			}
		}
	}

	/**
	 * Increments the first matching row's play count and writes the result to every row with that
	 * path; an unknown path (-1) is skipped, but the player is notified either way.
	 */
	private void updateDisplayTimes(String path) {
		String projection[] = { "playTimes" };
		String where = "path=?";
		String[] whereArgs = new String[] { path };
		Cursor cursor = getContentResolver().query(
				NewsProvider.CONTENT_URI_ENTRY, projection, where, whereArgs, null);
		int playTimes = -1;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					playTimes = cursor.getInt(cursor
							.getColumnIndex("playTimes"));
				}
			} finally {
				cursor.close();
			}
		}
		if (playTimes > -1) {
			ContentValues values = new ContentValues();
			values.put("playTimes", playTimes + 1);
			mContext.getContentResolver().update(
					NewsProvider.CONTENT_URI_ENTRY, values, where, whereArgs);
		}
		notifyEntriesChanged();
	}

	/**
	 * Restarts the UPDATE action only when NewsManager is alive and the root of its task.
	 * SINGLE_TOP reuses an instance already at the top instead of creating another.
	 */
	private void notifyNewsManager() {
		if(NewsManager.instance != null && NewsManager.instance.isTaskRoot()){
			Intent intent = new Intent();
			intent.setAction("com.news.manager.UPDATE");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	private void showUpgradeDialog() {
		// Only broadcasts the update event with its category; the dialog itself comes from
		// whatever receives it.
		Intent intent = new Intent("com.broadcom.bavs.intent.action.EVT_UPDATE");
		intent.addCategory("com.broadcom.bavs.intent.category.BROADEVT");
		sendBroadcast(intent);
	}
	
	private String getDomain() {
		NewsManagerApp app = (NewsManagerApp) getApplicationContext();
		final IASSettings settings = app.getASSettings();
		if (settings == null) {
			return null;
		}
		Future<String> future = mExecutor.submit(new Callable<String>() {
			@Override
			public String call() {
				String sip = null;
				try {
					sip = settings.getSipDomain(0);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return sip;
			}
		});

		try {
			return future.get();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void onDownloadComplete(String id) {
		// Mirrors the success branch for ACTION_DOWNLOAD_FINISH; removing the id first ensures a
		// download reported both ways is copied once.
		if (mDownloadIdList.contains(id)) {
			mDownloadIdList.remove(id);
		} else {
			return;
		}
		if (DEBUG) {
			Log.d(TAG,"download ok id = " + id);
		}
		String tmpPath = mTempDownloadMap.get(id);
		copyTempFilesToTarget(tmpPath, id);

		mTempDownloadMap.remove(id);
		checkAdsFilesLimit();
		mResolvedFileList.remove(id);
	}

	@Override
	public void onDownloadFailed(String id, String reason) {
		// Unlike the broadcast failure branch, this path also drops the temporary path mapping.
		if (mDownloadIdList.contains(id)) {
			mDownloadIdList.remove(id);
		} else {
			return;
		}
		deleteAdsByFilePath(id);
		mTempDownloadMap.remove(id);
		Log.e(TAG, "download failed " + reason);
		mResolvedFileList.remove(id);
	}
}
