/*
 * Drives NewsProvider through the Robolectric application's ContentResolver, so every call goes
 * through the provider's URI matching. One test runs a full insert, query, update and delete round
 * on each of the three content URIs, using one text column per table and counting rows with a
 * small query helper. The other test checks that an unknown path under the same authority makes
 * every operation throw.
 */
package com.news.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Other apps use the three tables through the provider; other paths are refused. */
@RunWith(RobolectricTestRunner.class)
public class NewsProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Counts the rows that match a raw where clause, with no selection arguments;
	 * try-with-resources closes each cursor so repeated counts don't leak it.
	 */
	private int count(Uri uri, String where) {
		try (Cursor c = resolver.query(uri, null, where, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void eachTableTakesInsertQueryUpdateDelete() {
		Uri[] tables = { NewsProvider.CONTENT_URI, NewsProvider.CONTENT_URI_AD, NewsProvider.CONTENT_URI_ENTRY };
		String[] columns = { "title", "adSlotId", "contentId" };
		for (int i = 0; i < tables.length; i++) {
			ContentValues values = new ContentValues();
			values.put(columns[i], "a");
			resolver.insert(tables[i], values);
			assertEquals(1, count(tables[i], columns[i] + "='a'"));

			values.put(columns[i], "b");
			// The values now hold "b" in the same column, so the row with 'a' is rewritten in
			// place, and update must report exactly one changed row.
			assertEquals(1, resolver.update(tables[i], values, columns[i] + "='a'", null));
			assertEquals(1, count(tables[i], columns[i] + "='b'"));

			assertEquals(1, resolver.delete(tables[i], columns[i] + "='b'", null));
			// A null filter counts every row, so this only holds if the table was empty before the
			// insert.
			assertEquals(0, count(tables[i], null));
		}
	}

	@Test
	public void otherPathsAreRefused() {
		Uri other = Uri.parse("content://" + NewsProvider.AUTHORITY + "/other");
		ContentValues values = new ContentValues();
		values.put("title", "x");
		assertThrows(IllegalArgumentException.class, () -> resolver.insert(other, values));
		assertThrows(IllegalArgumentException.class, () -> resolver.update(other, values, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.delete(other, null, null));
		// For query the test only requires a RuntimeException, a looser check than the
		// IllegalArgumentException required for the writes.
		assertThrows(RuntimeException.class, () -> resolver.query(other, null, null, null, null));
	}
}
