package com.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.news.service.NewsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in runs and tests: the app's data folder, broadcasts, the main looper, and one
 * living NewsService that gets every started service intent.
 */
public class Phone {
	public final Application app = RuntimeEnvironment.getApplication();
	private NewsService service;
	private int startId;

	public Phone() {
		new File("/data/data/com.news.manager").mkdirs();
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

	/** Idles the main looper and hands started service intents on until nothing is left to do. */
	public void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null) {
				service().onStartCommand(started, 0, ++startId);
			} else if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
					&& shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			} else {
				sleep();
			}
		}
	}

	/** Waits for work off the main thread (a copy, a download) to reach the condition. */
	public void await(BooleanSupplier condition) {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			sleep();
			settle();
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
