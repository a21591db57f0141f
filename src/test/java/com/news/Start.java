/*
 * Runnable entry point rather than an assertion test: it optionally feeds one SMS through Phone,
 * opens the inbox, then prints the unread and total header texts, each list title, or the empty
 * text when the list has no rows.
 */
package com.news;

import android.widget.ListView;
import android.widget.TextView;

import com.news.manager.NewsManager;
import com.news.manager.R;
import com.news.news.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the phone would: mvn -q test -Dtest=Start [-Dsms=TEXT]. An SMS text goes in
 * as a CMD_SEMS broadcast, then the inbox opens from the launcher intent and is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() {
		Phone phone = new Phone();
		// An unset or empty sms property skips the SMS step, so the run shows only what the
		// provider already holds.
		String sms = System.getProperty("sms");
		if (sms != null && sms.length() > 0) {
			phone.sms(sms);
		}
		NewsManager inbox = phone.openInbox();
		System.out.println(((TextView) inbox.findViewById(R.id.title_unread)).getText() + " "
				+ ((TextView) inbox.findViewById(R.id.title_sum)).getText());
		ListView list = inbox.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println(((News) list.getItemAtPosition(i)).getTitle());
		}
		if (list.getCount() == 0) {
			System.out.println(((TextView) inbox.findViewById(android.R.id.empty)).getText());
		}
	}
}
