package com.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.news.service.NewsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in runs and tests: the app's data folder, broadcasts, the main looper, the
 * background tasks, and one living NewsService that gets every started service intent.
 */
public class Phone {
	public final Application app = RuntimeEnvironment.getApplication();
	private final PausedExecutorService background = new PausedExecutorService();
	private NewsService service;
	private int startId;

	public Phone() {
		new File("/data/data/com.news.manager").mkdirs();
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

	/** Idles the main looper and hands each started service intent to the service. */
	public void deliver() {
		Intent started;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(app).getNextStartedService();
			if (started != null) {
				service().onStartCommand(started, 0, ++startId);
			}
		} while (started != null);
	}

	/** Delivers, then runs the app's queued background tasks, until nothing is left to do. */
	public void settle() {
		do {
			deliver();
		} while (background.runAll() > 0);
	}

	/** Waits for a thread of the app's own (a copy) to reach the condition. */
	public void await(BooleanSupplier condition) {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			sleep();
			deliver();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not reached");
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
