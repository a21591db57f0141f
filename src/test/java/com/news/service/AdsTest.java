/*
 * Tests the ad pipeline against a local HTTP server on a free port, which answers 200 with the
 * body "ad <path>" for paths under /ads/ and 404 otherwise. Each test pushes an addownload or
 * adstatics notify through Phone; the service turns it into ad and entry rows, downloads and file
 * copies. Copies run on the app's own threads, so tests wait with await() before reading rows. The
 * ads and tmp folders and the report files are emptied before and after each test, so no test sees
 * another's files.
 */
package com.news.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;

import com.fanvil.mtservice.ASSettingsStandIn;
import com.news.Phone;
import com.news.manager.NewsManagerApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/** Ads are downloaded from a server on 127.0.0.1, chosen for calls, counted and reported. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private final Phone phone = new Phone();
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		clean();
		// Port 0 lets the system pick a free port, which is read back into base after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = ("ad " + path).getBytes("UTF-8");
			int status = path.startsWith("/ads/") ? 200 : 404;
			// A length of -1 sends the 404 with no body, so only ad paths yield content.
			exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (status == 200) {
					out.write(body);
				}
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Finishing queued work and letting copy threads end before stopping the server keeps late
		// downloads and copies from running after cleanup.
		phone.settle();
		phone.await(() -> true);
		server.stop(0);
		clean();
	}

	private static void clean() {
		for (String dir : new String[] { NewsService.PATH_ADS, "/sdcard/tmp" }) {
			File[] files = new File(dir).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
		new File("/tmp/report_1.xml").delete();
		new File("/tmp/report_2.xml").delete();
	}

	/** A notify push of msgType addownload, its downloads run; each entry is {contentId, priority, location}. */
	private void addownload(String number, String[]... entries) throws Exception {
		phone.push(adXml(number, entries));
		phone.settle();
	}

	/**
	 * Builds the pushInfo body; a null number omits advertiseNumber, and each location is base
	 * plus the path, so downloads reach this server.
	 */
	private String adXml(String number, String[]... entries) {
		StringBuilder xml = new StringBuilder("<serviceType>notify</serviceType><msgType>addownload</msgType>");
		if (number != null) {
			xml.append("<advertiseNumber>").append(number).append("</advertiseNumber>");
		}
		xml.append("<adSlotId>slot1</adSlotId>");
		for (String[] entry : entries) {
			xml.append("<adUpdateEntry><contentId>").append(entry[0]).append("</contentId><priority>")
					.append(entry[1]).append("</priority><location>").append(base).append(entry[2])
					.append("</location></adUpdateEntry>");
		}
		return xml.toString();
	}

	private ContentValues entry(String path) {
		for (ContentValues row : phone.rows(NewsProvider.CONTENT_URI_ENTRY)) {
			if (path.equals(row.getAsString("path"))) {
				return row;
			}
		}
		return null;
	}

	private boolean alive(String path) {
		ContentValues row = entry(path);
		// An entry counts as ready when its row is alive and the same name under tmp is gone, e.g.
		// /sdcard/ads/a.avi needs /sdcard/tmp/a.avi to be absent.
		return row != null && row.getAsInteger("isAlive") == 1 && !new File(path.replace("/ads/", "/tmp/")).exists();
	}

	private String adForCall() {
		// Asks for an ad as a call does and returns the AD_PATH of the latest answer, so earlier
		// answers in the same test are skipped.
		phone.broadcast(new Intent(NewsService.ACTION_TALKING_GET_AD_PATH));
		List<Intent> answers = phone.broadcasts(NewsService.ACTION_TALKING_SET_AD_PATH);
		return answers.get(answers.size() - 1).getStringExtra("AD_PATH");
	}

	@Test
	public void addownloadStoresDownloadsAndCopiesTheAds() throws Exception {
		new File(NewsService.PATH_ADS).mkdirs();
		// An existing b.jpg makes the downloaded one land as b(1).jpg instead of overwriting it.
		Files.write(new File("/sdcard/ads/b.jpg").toPath(), new byte[] { 1 });
		addownload("8000", new String[] { "1", "5", "/ads/a.avi" }, new String[] { "2", "3", "/ads/b.jpg" });

		phone.await(() -> alive("/sdcard/ads/a.avi") && new File("/sdcard/ads/b(1).jpg").exists());
		ContentValues ad = phone.rows(NewsProvider.CONTENT_URI_AD).get(0);
		assertEquals("8000", ad.getAsString("advertiseNumber"));
		assertEquals("slot1", ad.getAsString("adSlotId"));
		assertEquals("ad /ads/a.avi", new String(Files.readAllBytes(new File("/sdcard/ads/a.avi").toPath())));
		ContentValues jpg = entry("/sdcard/ads/b(1).jpg");
		assertEquals(ad.getAsLong("entriesId"), jpg.getAsLong("entriesId"));
		assertEquals(3, (int) jpg.getAsInteger("priority"));
		assertEquals("only an .avi is made alive", 0, (int) jpg.getAsInteger("isAlive"));
	}

	@Test
	public void knownNumberDeletesByPriorityZeroAndContentIdZero() throws Exception {
		addownload("8000", new String[] { "1", "5", "/ads/c.avi" }, new String[] { "2", "3", "/ads/d.avi" });
		phone.await(() -> alive("/sdcard/ads/c.avi") && alive("/sdcard/ads/d.avi"));

		// For the known number 8000, priority 0 deletes the entry with that contentId and its
		// file; contentId 0 then clears every entry, the ad row and the remaining files.
		addownload("8000", new String[] { "1", "0", "/ads/c.avi" });
		assertEquals(1, phone.rows(NewsProvider.CONTENT_URI_ENTRY).size());
		assertFalse(new File("/sdcard/ads/c.avi").exists());

		addownload("8000", new String[] { "0", "1", "/ads/e.avi" });
		assertEquals(0, phone.rows(NewsProvider.CONTENT_URI_ENTRY).size());
		assertEquals(0, phone.rows(NewsProvider.CONTENT_URI_AD).size());
		assertFalse(new File("/sdcard/ads/d.avi").exists());
	}

	@Test
	public void failedDownloadRemovesItsEntry() throws Exception {
		// The server answers 404 outside /ads/, so this download fails and its entry row is
		// removed.
		addownload("8000", new String[] { "1", "5", "/missing/f.avi" });

		assertEquals(0, phone.rows(NewsProvider.CONTENT_URI_ENTRY).size());
	}

	@Test
	public void overTenEntriesTheOldestGoes() throws Exception {
		// Eleven entries, contentIds 1 to 11, for one ad; with ten kept, the first stored,
		// contentId 1, is dropped and contentId 2 becomes the oldest.
		String[][] entries = new String[11][];
		for (int i = 0; i < 11; i++) {
			entries[i] = new String[] { String.valueOf(i + 1), "1", "/ads/n" + i + ".avi" };
		}
		addownload("8000", entries);
		phone.await(() -> alive("/sdcard/ads/n10.avi"));

		List<ContentValues> left = phone.rows(NewsProvider.CONTENT_URI_ENTRY);
		assertEquals(10, left.size());
		assertEquals("2", left.get(0).getAsString("contentId"));
	}

	@Test
	public void downloadFinishBroadcastCompletesOrDropsAWaitingDownload() throws Exception {
		// Pushing without settle leaves both downloads waiting, so the finish broadcasts below
		// decide them: g completes from a file already in tmp, and h fails and loses its entry.
		phone.push(adXml("8000", new String[] { "1", "5", "/ads/g.avi" }, new String[] { "2", "5", "/ads/h.avi" }));
		new File("/sdcard/tmp").mkdirs();
		Files.write(new File("/sdcard/tmp/g.avi").toPath(), "fetched by the phone".getBytes("UTF-8"));

		phone.app.sendBroadcast(new Intent(NewsService.ACTION_DOWNLOAD_FINISH).putExtra("ID", "/sdcard/ads/g.avi")
				.putExtra("RESULT", true));
		phone.app.sendBroadcast(new Intent(NewsService.ACTION_DOWNLOAD_FINISH).putExtra("ID", "/sdcard/ads/h.avi")
				.putExtra("RESULT", false).putExtra("REASON", "no space"));
		phone.deliver();

		phone.await(() -> alive("/sdcard/ads/g.avi"));
		assertEquals(1, phone.rows(NewsProvider.CONTENT_URI_ENTRY).size());
		// Settling now runs the queued download tasks; g stays alive, so the late result does not
		// undo the broadcast's outcome.
		phone.settle();
		assertEquals("the late download result is ignored", 1, (int) entry("/sdcard/ads/g.avi").getAsInteger("isAlive"));
	}

	@Test
	public void callGetsTheAdOfHighestPriorityLessPlaysAndPlaysAreCounted() throws Exception {
		// With no ads stored, a call gets a default movie path.
		assertEquals("/sdcard/Movies/01.avi", adForCall());

		addownload("8000", new String[] { "1", "1", "/ads/x.avi" }, new String[] { "2", "2", "/ads/y.avi" });
		phone.await(() -> alive("/sdcard/ads/x.avi") && alive("/sdcard/ads/y.avi"));

		// The higher-priority y comes first and its play count rises to 1; the next call gets x,
		// the one with fewer plays.
		assertEquals("/sdcard/ads/y.avi", adForCall());
		assertEquals(1, (int) entry("/sdcard/ads/y.avi").getAsInteger("playTimes"));
		assertEquals("/sdcard/ads/x.avi", adForCall());

		// An explicit play-times broadcast adds one more play to x, taking it from 1 to 2.
		phone.broadcast(new Intent(NewsService.ACTION_UPDATE_ADS_PLAY_TIMES).putExtra("avi_file", "/sdcard/ads/x.avi"));
		assertEquals(2, (int) entry("/sdcard/ads/x.avi").getAsInteger("playTimes"));
	}

	@Test
	public void adStatisticsAreReportedOnceTheSettingsServiceIsBound() throws Exception {
		shadowOf(phone.app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(NewsManagerApp.ACTION_BIND_SERVICE_SETTINGS).setPackage("com.fanvil.mtservice"),
				new ComponentName("com.fanvil.mtservice", "Settings"),
				new ASSettingsStandIn().setLine(0, "2000", "127.0.0.1"));
		String statics = "<serviceType>notify</serviceType><msgType>adstatics</msgType>"
				+ "<advertiseNumber>10000@127.0.0.1</advertiseNumber>";
		phone.push(statics);
		phone.settle();
		// The first adstatics push is handled before the binding arrives, so no report is made.
		assertEquals("nothing before the binding arrives", 0, phone.broadcasts("com.fanvil.news.ACTION.REPORT_NEWS").size());

		// A null number gives an ad without advertiseNumber.
		addownload(null, new String[] { "1", "1", "/ads/p.avi" }, new String[] { "2", "1", "/ads/q.avi" },
				new String[] { "3", "1", "/ads/r.avi" });
		phone.await(() -> alive("/sdcard/ads/p.avi") && alive("/sdcard/ads/q.avi") && alive("/sdcard/ads/r.avi"));
		phone.broadcast(new Intent(NewsService.ACTION_UPDATE_ADS_PLAY_TIMES).putExtra("avi_file", "/sdcard/ads/r.avi"));
		phone.push(statics);
		phone.settle();

		List<Intent> reports = phone.broadcasts("com.fanvil.news.ACTION.REPORT_NEWS");
		// Two report files, numbered from 1, are broadcast: entry 2 is in the first, entry 3 with
		// its one play in the second, and after reporting r's play count is back to 0.
		assertEquals(2, reports.size());
		assertEquals("/tmp/report_1.xml", reports.get(0).getStringExtra("PARAM5"));
		String first = new String(Files.readAllBytes(new File("/tmp/report_1.xml").toPath()), "UTF-8");
		String second = new String(Files.readAllBytes(new File("/tmp/report_2.xml").toPath()), "UTF-8");
		assertTrue(first, first.contains("<userId>2000@127.0.0.1</userId>") && first.contains("<contentId>2</contentId>"));
		assertTrue(second, second.contains("<contentId>3</contentId>") && second.contains("<impressNumber>1</impressNumber>"));
		assertEquals(0, (int) entry("/sdcard/ads/r.avi").getAsInteger("playTimes"));
	}
}
