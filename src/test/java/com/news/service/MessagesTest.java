/*
 * Checks how the phone's broadcasts become stored news, notifications, toasts and outgoing
 * broadcasts. SMS texts arrive as CMD_SEMS, push files as CMD_NEWS, and TR-069 configs as a
 * written file plus a finish broadcast. Each Phone helper settles or delivers, so rows and
 * broadcasts can be read right after the send.
 */
package com.news.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.news.Phone;
import com.news.manager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

/** The phone's broadcasts reach the inbox through the receivers and NewsService. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private final Phone phone = new Phone();

	/**
	 * Push text fields are Base64 of GB2312 bytes, so Chinese content survives the trip.
	 */
	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(Charset.forName("GB2312")));
	}

	private NotificationManager notifications() {
		return (NotificationManager) phone.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void smsBecomesUrgentNewsWithFileNotificationAndToast() throws Exception {
		// The urgency marker makes an urgent news with messageFormat 7, whose text goes to a file
		// under the app's file folder, along with a notification and a toast showing the title.
		phone.sms("url%61http://127.0.0.1/a;number=sip%59100;text=<urgency>Storm warning");

		ContentValues row = phone.rows(NewsProvider.CONTENT_URI).get(0);
		assertEquals("Storm warning", row.getAsString("title"));
		assertEquals("urgency", row.getAsString("urgency"));
		assertEquals("unread", row.getAsString("readState"));
		assertEquals(7, (int) row.getAsInteger("messageFormat"));
		assertEquals("sip:100", row.getAsString("number"));
		File file = new File(row.getAsString("file"));
		assertEquals("/data/data/com.news.manager/file", file.getParent());
		assertEquals("Storm warning", new String(Files.readAllBytes(file.toPath())));
		assertEquals("1 unread news",
				shadowOf(shadowOf(notifications()).getNotification(NewsService.NOTIFY_CODE)).getContentText());
		TextView toastTitle = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_title);
		assertEquals("Storm warning", toastTitle.getText().toString());
	}

	@Test
	public void smsTitleAndFormatRules() throws Exception {
		// Five texts in order. A title tag with a number gives format 5; html with a url takes its
		// title element, format 6 and an .html file. A long plain text is cut to 30 characters
		// plus dots. Html without a title keeps the whole text, and a url with a query is kept
		// whole. An unclosed title tag stays literal.
		phone.sms("number=sip:100;text=<title:Weather>Sunny all day");
		phone.sms("url=http://127.0.0.1/b;text=<html><title>Page</title>body</html>");
		phone.sms("text=abcdefghijklmnopqrstuvwxyz0123456789");
		phone.sms("url=http://127.0.0.1/c?page=1;text=<html>body</html>");
		phone.sms("text=<title:Weather");

		List<ContentValues> rows = phone.rows(NewsProvider.CONTENT_URI);
		assertEquals("Weather", rows.get(0).getAsString("title"));
		assertEquals(5, (int) rows.get(0).getAsInteger("messageFormat"));
		assertEquals("Page", rows.get(1).getAsString("title"));
		assertEquals(6, (int) rows.get(1).getAsInteger("messageFormat"));
		assertTrue(rows.get(1).getAsString("file").endsWith(".html"));
		assertEquals("abcdefghijklmnopqrstuvwxyz0123...", rows.get(2).getAsString("title"));
		assertEquals(0, (int) rows.get(2).getAsInteger("messageFormat"));
		assertEquals("<html>body</html>", rows.get(3).getAsString("title"));
		assertEquals("http://127.0.0.1/c?page=1", rows.get(3).getAsString("url"));
		assertEquals("<title:Weather", rows.get(4).getAsString("title"));
		assertNull("a normal news makes no toast", ShadowToast.getLatestToast());
	}

	@Test
	public void playlistTextIsBroadcastAsAdAndNotStored() {
		// A playlist text is passed on as an AD broadcast with the whole text in its playlist
		// extra, and no row is stored.
		phone.sms("text=<playlist:ad1.avi>");

		assertEquals(0, phone.rows(NewsProvider.CONTENT_URI).size());
		assertEquals("<playlist:ad1.avi>",
				phone.broadcasts("com.broadcom.bavs.intent.action.AD").get(0).getStringExtra("playlist"));
	}

	@Test
	public void pushInfoBecomesTelecomNewsAndItsFileIsDeleted() throws Exception {
		String content = "天气预报：明天晴，气温十五到二十五度，东南风三级，空气质量良好，适宜出行";
		File file = phone.push("<serviceType>pushinfo</serviceType><msgType>weather</msgType><autoLink>1</autoLink>"
				+ "<linkUri>" + base64("http://127.0.0.1/w") + "</linkUri><content>" + base64(content) + "</content>");

		ContentValues row = phone.rows(NewsProvider.CONTENT_URI).get(0);
		assertEquals("com.news.type.telecom", row.getAsString("type"));
		// Titles longer than 30 characters keep the first 30 plus "...", while content keeps the
		// full text.
		assertEquals(content.substring(0, 30) + "...", row.getAsString("title"));
		assertEquals(content, row.getAsString("content"));
		assertEquals("http://127.0.0.1/w", row.getAsString("linkUri"));
		assertEquals("weather", row.getAsString("msgType"));
		assertEquals(1, (int) row.getAsInteger("autoLink"));
		assertNotNull(shadowOf(notifications()).getNotification(NewsService.NOTIFY_CODE));
		// Phone.push writes a temp file, and handling the push removes it.
		assertFalse(file.exists());
	}

	@Test
	public void pushWithoutTypeOrTextStoresNothing() throws Exception {
		// A missing serviceType, msgType or content each stores nothing; the file with no
		// serviceType is left on disk, while the one with no content is deleted.
		File noService = phone.push("<msgType>weather</msgType><content>" + base64("x") + "</content>");
		phone.push("<serviceType>pushinfo</serviceType><content>" + base64("x") + "</content>");
		File noText = phone.push("<serviceType>pushinfo</serviceType><msgType>weather</msgType>");

		assertEquals(0, phone.rows(NewsProvider.CONTENT_URI).size());
		assertTrue("a file without serviceType stays", noService.exists());
		assertFalse(noText.exists());
		noService.delete();
	}

	@Test
	public void pushNotifyUpgradeAndConfigUpdateAreBroadcast() throws Exception {
		// Notify pushes of msgType upgrade and configupdate become an update event broadcast and a
		// TR-069 config update broadcast.
		phone.push("<serviceType>notify</serviceType><msgType>upgrade</msgType>");
		phone.push("<serviceType>notify</serviceType><msgType>configupdate</msgType>");

		assertTrue(phone.broadcasts("com.broadcom.bavs.intent.action.EVT_UPDATE").get(0)
				.hasCategory("com.broadcom.bavs.intent.category.BROADEVT"));
		assertEquals(1, phone.broadcasts(NewsService.ACTION_EVT_TR069_CONFIG_UPDATE).size());
	}

	private void tr069(String body) throws Exception {
		// Writes the config, wrapped in a Config element, where the service reads it, then sends
		// the finish broadcast and settles.
		Files.write(new File(NewsService.PATH_TR069_CONFIG).toPath(), ("<Config>" + body + "</Config>").getBytes("UTF-8"));
		phone.broadcast(new Intent(NewsService.ACTION_EVT_TR069_CONFIG_FINISH));
	}

	@Test
	public void tr069ConfigBroadcastsEachPortal() throws Exception {
		tr069("<TEL_Portal>http://127.0.0.1/tel</TEL_Portal><Best_Portal>http://127.0.0.1/best</Best_Portal>"
				+ "<Info_Portal>http://127.0.0.1/info</Info_Portal><Conf_Portal>http://127.0.0.1/conf</Conf_Portal>"
				+ "<SIP_Account_Username>2000</SIP_Account_Username>");

		// Each portal becomes one URL-changed broadcast, with TYPE 1 to 4 in the order TEL, Best,
		// Info, Conf, and the config file is deleted after reading.
		List<Intent> changed = phone.broadcasts(NewsService.ACTION_EVT_FUNCTION_URL_CHANGED);
		String[] urls = { "tel", "best", "info", "conf" };
		assertEquals(4, changed.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(i + 1, changed.get(i).getIntExtra("TYPE", 0));
			assertEquals("http://127.0.0.1/" + urls[i], changed.get(i).getStringExtra("URL"));
		}
		assertFalse(new File(NewsService.PATH_TR069_CONFIG).exists());
	}

	@Test
	public void tr069ConfigWithoutAccountBroadcastsNothing() throws Exception {
		// Without SIP_Account_Username no portal is broadcast, but the file is still deleted.
		tr069("<TEL_Portal>http://127.0.0.1/tel</TEL_Portal>");

		assertEquals(0, phone.broadcasts(NewsService.ACTION_EVT_FUNCTION_URL_CHANGED).size());
		assertFalse(new File(NewsService.PATH_TR069_CONFIG).exists());
	}

	@Test
	public void unreadNotificationAtBootAndItsCancel() {
		// A row with only a title and an unread state is enough to count as unread.
		ContentValues values = new ContentValues();
		values.put("title", "Old news");
		values.put("readState", "unread");
		phone.app.getContentResolver().insert(NewsProvider.CONTENT_URI, values);

		// Boot makes the service post the unread notification and tell the launcher once that the
		// count changed.
		phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("1 unread news",
				shadowOf(shadowOf(notifications()).getNotification(NewsService.NOTIFY_CODE)).getContentText());
		assertEquals(1, phone.broadcasts("com.android.launcher.EVT_COUNT_CHANGED").size());

		values.put("readState", "readed");
		phone.app.getContentResolver().update(NewsProvider.CONTENT_URI, values, null, null);
		// Once no row is unread, an explicit NOTIFY_UNREAD start cancels the notification.
		phone.app.startService(new Intent(NewsService.ACTION_NOTIFY_UNREAD).setClass(phone.app, NewsService.class));
		phone.settle();
		assertNull(shadowOf(notifications()).getNotification(NewsService.NOTIFY_CODE));
	}
}
