/*
 * Drives the app under Robolectric as the phone would: AsyncTask work goes to a paused executor,
 * and started service intents go to one NewsService by hand. Any step that may queue work must be
 * followed by settle(), which pumps the looper, the service queue and the executor until all are
 * quiet. The app's own copy threads are out of the looper's reach, so await() polls for them.
 * rows() and broadcasts() read back results for assertions.
 */
package com.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;

import com.news.manager.NewsManager;
import com.news.service.NewsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in runs and tests: the app's data folder, broadcasts, the main looper, the
 * background tasks, and one living NewsService that gets every started service intent.
 */
public class Phone {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * AsyncTasks wait here and run only when settle() calls runAll(), so each test decides when
	 * background work happens.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	/**
	 * Built on first use, so every delivered intent reaches the same instance and whatever state
	 * it keeps.
	 */
	private NewsService service;
	/**
	 * Incremented before each onStartCommand, so the first delivered intent gets start id 1.
	 */
	private int startId;

	public Phone() {
		// The app's data folder must exist before tests or the app write files under it.
		new File("/data/data/com.news.manager").mkdirs();
		// Must be set before any AsyncTask executes, or those tasks would bypass the paused
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	public NewsService service() {
		if (service == null) {
			service = Robolectric.buildService(NewsService.class).create().get();
		}
		return service;
	}

	/** Sends the broadcast and runs what it starts. */
	public void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		settle();
	}

	/** Sends an SMS text as the phone's CMD_SEMS broadcast and runs what it starts. */
	public void sms(String text) {
		broadcast(new Intent("com.broadcom.bavs.intent.action.CMD_SEMS").putExtra("PARAM1", "1")
				.putExtra("PARAM2", "sms").putExtra("PARAM3", "10000").putExtra("PARAM4", text));
	}

	/** Opens the inbox from the app's launcher intent and lets it load. */
	public NewsManager openInbox() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		NewsManager inbox = Robolectric.buildActivity(NewsManager.class, launch).setup().get();
		settle();
		return inbox;
	}

	/** Writes a push file and announces it with CMD_NEWS, as the phone does for a pushed message. */
	public File push(String body) throws IOException {
		File file = File.createTempFile("push", ".xml");
		Files.write(file.toPath(), ("<pushInfo>" + body + "</pushInfo>").getBytes("UTF-8"));
		app.sendBroadcast(new Intent("com.broadcom.bavs.intent.action.CMD_NEWS").putExtra("PARAM1", "sip")
				.putExtra("PARAM3", "10000").putExtra("PARAM4", file.getPath()));
		deliver();
		return file;
	}

	/** Idles the main looper and hands each started service intent to the service. */
	public void deliver() {
		Intent started;
		do {
			// Idling first lets receivers run and call startService before the queue is read;
			// looping again catches services that start further services.
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(app).getNextStartedService();
			if (started != null) {
				service().onStartCommand(started, 0, ++startId);
			}
		} while (started != null);
	}

	/** Delivers, then runs the app's queued background tasks, until nothing is left to do. */
	public void settle() {
		// runAll returns how many tasks ran; a task may post to the looper or start services, so
		// the loop repeats until a pass runs none.
		do {
			deliver();
		} while (background.runAll() > 0);
	}

	/** Waits for the app's own threads (the ad copies) to reach the condition and end. */
	public void await(BooleanSupplier condition) {
		// Polls every 10 ms for at most 1000 rounds, stopping early only when the condition holds
		// and no NewsService nested-class frame is on any thread; deliver() runs between polls, so
		// the work those threads post gets handled.
		for (int i = 0; i < 1000 && !(condition.getAsBoolean() && !copying()); i++) {
			sleep();
			deliver();
		}
		// After the limit a still-running thread is tolerated, but a false condition fails the
		// test.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not reached");
		}
	}

	private static boolean copying() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(NewsService.class.getName() + "$")) {
					return true;
				}
			}
		}
		return false;
	}

	/** The rows of one of the provider's tables, in the order they were stored. */
	public List<ContentValues> rows(Uri table) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		// Sorting by _id gives insertion order; each row's columns are copied into a fresh
		// ContentValues.
		try (Cursor c = app.getContentResolver().query(table, null, null, null, "_id")) {
			while (c.moveToNext()) {
				ContentValues row = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, row);
				rows.add(row);
			}
		}
		return rows;
	}

	/** The broadcasts that the app has sent with this action. */
	public List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		// Robolectric records every broadcast sent through the application, so this also returns
		// those the tests send themselves, such as the sms() ones.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
