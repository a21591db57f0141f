/*
 * Exercises the single-news screen. Rows are inserted straight into NewsProvider, NewsView is
 * built with the row id as an int extra, and settle() runs its loading before text, icon and
 * dialog checks. The four soft keys and the icon are pressed as a user would, and each press
 * settles so that the next news, dialog or finish is visible.
 */
package com.news.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.news.Phone;
import com.news.news.News;
import com.news.service.NewsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The news screen. */
@RunWith(RobolectricTestRunner.class)
public class NewsViewTest {
	private final Phone phone = new Phone();
	private NewsView view;

	/**
	 * A normal news whose messageFormat picks the action (the tests below use 5 to dial the
	 * number, 6 to open the url and 0 for none) and whose file holds the text; a null file means
	 * no text.
	 */
	private long normal(String title, int format, String file) {
		ContentValues values = new ContentValues();
		values.put("type", News.NEWS_NORMAL_TYPE);
		values.put("title", title);
		values.put("messageFormat", format);
		values.put("textFormate", 2);
		values.put("number", "sip:100");
		values.put("url", "http://127.0.0.1/n");
		values.put("file", file);
		return insert(values);
	}

	private long telecom(String content, String link, int autoLink, boolean locked) {
		ContentValues values = new ContentValues();
		values.put("type", News.NEWS_TELECOM_TYPE);
		values.put("title", content);
		values.put("content", content);
		values.put("linkUri", link);
		values.put("autoLink", autoLink);
		values.put("msgType", "weather");
		values.put("locked", locked ? 1 : 0);
		return insert(values);
	}

	private long insert(ContentValues values) {
		values.put("readState", "unread");
		values.put("date", 1000);
		return ContentUris.parseId(phone.app.getContentResolver().insert(NewsProvider.CONTENT_URI, values));
	}

	private void open(long id) {
		// The long id is narrowed to int, matching the int extra the screen reads.
		view = Robolectric.buildActivity(NewsView.class, new Intent(phone.app, NewsView.class).putExtra("_id", (int) id))
				.setup().get();
		phone.settle();
	}

	private String text() {
		return ((TextView) view.findViewById(R.id.view_text)).getText().toString();
	}

	private int icon() {
		// Reads which drawable resource the icon's background was made from, for comparison with
		// R.drawable ids.
		return shadowOf(view.findViewById(R.id.view_image).getBackground()).getCreatedFromResId();
	}

	private void press(int softKey) {
		view.findViewById(softKey).performClick();
		phone.settle();
	}

	private void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.settle();
	}

	@Test
	public void normalNewsShowsDateAndItsFileTextAndIsMarkedRead() throws Exception {
		// The file lives under the app's data folder, which Phone creates, and is deleted at the
		// end so later tests start without it.
		File file = new File("/data/data/com.news.manager/file/viewtest.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "Storm warning".getBytes("UTF-8"));
		long id = normal("Storm", 0, file.getPath());
		open(id);

		assertEquals("Storm warning", text());
		assertTrue(((TextView) view.findViewById(R.id.view_date)).getText().length() > 0);
		// Opening the news alone changes its readState from unread to readed.
		assertEquals("readed", phone.rows(NewsProvider.CONTENT_URI).get(0).getAsString("readState"));
		file.delete();
	}

	@Test
	public void newsWithoutFileShowsEmptyTextAndTelecomShowsContentAndLink() {
		long plain = normal("No file", 0, null);
		long telecom = telecom("Sunny", "http://127.0.0.1/w", 0, false);

		open(plain);
		assertEquals("This news has no text", text());
		open(telecom);
		assertEquals("Sunny\nhttp://127.0.0.1/w", text());
	}

	@Test
	public void prevAndNextWrapRound() {
		long first = telecom("A", null, 0, false);
		telecom("B", null, 0, false);
		telecom("C", null, 0, false);
		open(first);

		// From A, softKey3 wraps back to the last news, C, and softKey2 wraps forward to A, then
		// moves on to B.
		press(R.id.softKey3);
		assertEquals("C", text());
		press(R.id.softKey2);
		assertEquals("A", text());
		press(R.id.softKey2);
		assertEquals("B", text());
	}

	@Test
	public void deleteAsksThenShowsTheNextAndALockedNewsShowsTheDialog() {
		long first = telecom("A", null, 0, false);
		telecom("B", null, 0, true);
		open(first);

		// softKey1 deletes after a yes and then shows the following news; on the locked B it shows
		// a dialog instead, and the screen stays open.
		press(R.id.softKey1);
		yes();
		assertEquals("B", text());
		press(R.id.softKey1);
		yes();
		assertEquals("\"B\" is locked and cannot be deleted.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(view.isFinishing());
	}

	@Test
	public void deletingTheLastNewsAndExitClose() {
		long only = telecom("A", null, 0, false);
		long other = telecom("B", null, 0, false);
		open(other);
		// softKey4 closes the screen.
		press(R.id.softKey4);
		assertTrue(view.isFinishing());

		// Removing B leaves A as the only news, so deleting it leaves nothing to show and the
		// screen finishes.
		phone.app.getContentResolver().delete(NewsProvider.CONTENT_URI, "_id=" + other, null);
		open(only);
		press(R.id.softKey1);
		yes();
		assertTrue(view.isFinishing());
	}

	@Test
	public void actionButtonDialsAndLinksOpen() {
		long call = normal("Call", 5, null);
		normal("Plain", 0, null);
		long web = normal("Web", 6, null);
		long link = telecom("Linked", "http://127.0.0.1/l", 1, false);

		open(call);
		// Format 5 shows the call icon; tapping it starts a call to tel: plus the number and
		// closes the screen.
		assertEquals(R.drawable.ic_call, icon());
		view.findViewById(R.id.view_image).performClick();
		Intent dial = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:sip:100", dial.getDataString());
		assertTrue(view.isFinishing());
		open(call);
		// The next news, Plain with format 0, leaves the icon unclickable.
		press(R.id.softKey2);
		assertFalse("the next news has nothing to dial", view.findViewById(R.id.view_image).isClickable());

		open(web);
		// A format 6 news, or a telecom news with autoLink 1, starts its link as soon as it opens,
		// with no tap.
		assertEquals("http://127.0.0.1/n", shadowOf(view).getNextStartedActivity().getDataString());
		open(link);
		assertEquals("http://127.0.0.1/l", shadowOf(view).getNextStartedActivity().getDataString());
		// The telecom icon follows msgType, here weather.
		assertEquals(R.drawable.ic_weather, icon());
	}
}
