/*
 * Checks the inbox activity through the provider and the UI. Each test stores rows straight into
 * NewsProvider and opens the inbox through Phone. It then clicks, presses keys or answers dialogs,
 * and calls settle() so queued loads and service work finish before it asserts. List positions
 * count from the top, where the newest date sits.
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
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.news.Phone;
import com.news.news.News;
import com.news.service.NewsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The inbox as it opens from the launcher, and what a user does there. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
	private final Phone phone = new Phone();
	private NewsManager inbox;
	private ListView list;

	/**
	 * Inserts one normal-type row and returns its new id; the date decides list order, so a row
	 * meant to appear higher is given a larger date.
	 */
	private long store(String title, String readState, boolean locked, long date) {
		ContentValues values = new ContentValues();
		values.put("type", News.NEWS_NORMAL_TYPE);
		values.put("title", title);
		values.put("readState", readState);
		values.put("urgency", "normal");
		values.put("locked", locked ? 1 : 0);
		values.put("date", date);
		return ContentUris.parseId(phone.app.getContentResolver().insert(NewsProvider.CONTENT_URI, values));
	}

	private void open() {
		inbox = phone.openInbox();
		list = inbox.getListView();
	}

	/**
	 * Joins the adapter's titles in list order with single spaces, e.g. "New Old" for two rows.
	 */
	private String titles() {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			titles.append(((News) list.getItemAtPosition(i)).getTitle()).append(' ');
		}
		return titles.toString().trim();
	}

	private View row(int position) {
		// getChildAt indexes only the views on screen, so the adapter position is shifted by the
		// first visible one; a row that is off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * Acts on the most recent dialog, so it must follow directly the step that shows the intended
	 * one.
	 */
	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
	}

	private void key(int keyCode) {
		// Sends a full down and up pair, as a real key press does, then settles so any dialog or
		// started activity is in place.
		inbox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		inbox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		phone.settle();
	}

	@Test
	public void inboxListsNewestFirstWithUnreadBoldAndCounts() {
		store("Old", "readed", false, 1000);
		store("New", "unread", false, 2000);
		open();

		// Date 2000 sorts above 1000, and only the unread row is bold; the header splits the count
		// into "1 unread of" and "2".
		assertEquals("New Old", titles());
		assertEquals(Typeface.BOLD, ((TextView) row(0).findViewById(R.id.listRaw_title)).getTypeface().getStyle());
		assertEquals(Typeface.NORMAL, ((TextView) row(1).findViewById(R.id.listRaw_title)).getTypeface().getStyle());
		assertEquals("1 unread of", ((TextView) inbox.findViewById(R.id.title_unread)).getText().toString());
		assertEquals("2", ((TextView) inbox.findViewById(R.id.title_sum)).getText().toString());

		// Marking Old unread and urgent, then reloading, checks that a row view first drawn as
		// read gets its style set again.
		ContentValues urgent = new ContentValues();
		urgent.put("readState", "unread");
		urgent.put("urgency", "urgency");
		phone.app.getContentResolver().update(NewsProvider.CONTENT_URI, urgent, "title=?", new String[] { "Old" });
		inbox.loadNews();
		phone.settle();
		assertEquals("the read row's view now shows an unread urgent news", Typeface.BOLD,
				((TextView) row(1).findViewById(R.id.listRaw_title)).getTypeface().getStyle());
	}

	@Test
	public void emptyInboxShowsTheEmptyText() {
		open();

		TextView empty = (TextView) inbox.findViewById(android.R.id.empty);
		assertEquals("No news", empty.getText().toString());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	@Test
	public void clickAndDpadCentreOpenTheRowInNewsView() {
		long id = store("One", "unread", false, 1000);
		open();

		// Both a click and the centre key must start NewsView with the row's id in an int extra
		// named _id.
		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(inbox).getNextStartedActivity();
		assertEquals(NewsView.class.getName(), opened.getComponent().getClassName());
		assertEquals(id, opened.getIntExtra("_id", -1));

		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(id, shadowOf(inbox).getNextStartedActivity().getIntExtra("_id", -1));
	}

	@Test
	public void lockIconTogglesTheLock() {
		store("One", "unread", false, 1000);
		open();

		// Each tap on the lock icon flips the stored state, and the item read again after settle
		// shows the new value.
		row(0).findViewById(R.id.listRaw_locked).performClick();
		phone.settle();
		assertTrue(((News) list.getItemAtPosition(0)).isLocked());
		row(0).findViewById(R.id.listRaw_locked).performClick();
		phone.settle();
		assertFalse(((News) list.getItemAtPosition(0)).isLocked());
	}

	@Test
	public void delKeyAsksThenDeletesTheSelectedRowOrShowsTheLockedDialog() {
		store("Kept", "readed", true, 1000);
		store("Gone", "unread", false, 2000);
		open();

		// With no explicit selection the key acts on position 0, the newest row, Gone; the
		// positive answer confirms the delete.
		key(KeyEvent.KEYCODE_DEL);
		answer(DialogInterface.BUTTON_POSITIVE);
		phone.settle();
		assertEquals("Kept", titles());

		// The second press targets the locked Kept: the row survives, and a dialog naming it takes
		// the place of the delete.
		key(KeyEvent.KEYCODE_DEL);
		answer(DialogInterface.BUTTON_POSITIVE);
		phone.settle();
		assertEquals("\"Kept\" is locked and cannot be deleted.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(1, phone.rows(NewsProvider.CONTENT_URI).size());
	}

	@Test
	public void menuDeleteRemovesEveryUnlockedRowAndCancelCloses() {
		store("Kept", "readed", true, 1000);
		store("A", "unread", false, 2000);
		store("B", "readed", false, 3000);
		open();

		// Menu item id 1 deletes every unlocked row after confirmation; id 2 closes the inbox.
		shadowOf(inbox).clickMenuItem(1);
		answer(DialogInterface.BUTTON_POSITIVE);
		phone.settle();
		assertEquals("Kept", titles());

		shadowOf(inbox).clickMenuItem(2);
		assertTrue(inbox.isFinishing());
	}

	/**
	 * Depth-first search for the first clickable TextView whose text matches, used to reach the
	 * multi-select Delete button, which has no id the test knows.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isClickable()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void longPressStartsMultiSelectWhoseDeleteRemovesTheCheckedRows() {
		store("Kept", "readed", false, 1000);
		store("A", "unread", false, 2000);
		store("B", "readed", false, 3000);
		open();

		View first = row(0);
		long now = SystemClock.uptimeMillis();
		// Holds the touch on row 0 past the tap and long-press timeouts, with 100 ms to spare, so
		// the list fires a long press rather than a tap before the up event.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, first.getTop() + 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10,
				first.getTop() + 5, 0));
		// In multi-select a tap toggles a row's check, so rows 0 and 1 are both checked and the
		// count reads 2.
		shadowOf(list).performItemClick(1);

		assertEquals("2", ((TextView) inbox.getWindow().getDecorView().findViewById(R.id.selected_conv_count))
				.getText().toString());
		find(inbox.getWindow().getDecorView(), "Delete").performClick();
		phone.settle();
		assertEquals("Kept", titles());
	}
}
