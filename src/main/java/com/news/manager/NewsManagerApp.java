package com.news.manager;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.fanvil.mtservice.IASSettings;

/**
 * Application that binds lazily to the IASSettings service.
 */
public class NewsManagerApp extends Application {

	private IASSettings mIASSettings = null;
	public static final String ACTION_BIND_SERVICE_SETTINGS = "com.fanvil.mtservice.intent.action.BIND_SERVICE_SETTINGS";
	private ServiceConnection mIASSettingsKeyServiceConnection;

	@Override
	public void onCreate() {
		super.onCreate();

	}

	/**
	 * The first call only starts binding and returns null. The binder arrives later in
	 * onServiceConnected. After a disconnect it is null again, and the next call binds anew,
	 * releasing the earlier binding.
	 */
	public IASSettings getASSettings() {
		if (mIASSettings == null) {
			bindASSettings();
		}
		return mIASSettings;
	}

	private void bindASSettings() {
		if (mIASSettingsKeyServiceConnection != null) {
			unbindService(mIASSettingsKeyServiceConnection);
		}
		mIASSettingsKeyServiceConnection = new ServiceConnection() {

			public void onServiceDisconnected(ComponentName name) {
				mIASSettings = null;

			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mIASSettings = IASSettings.Stub.asInterface(service);

			}
		};

		Intent it = new Intent(ACTION_BIND_SERVICE_SETTINGS);
		it.setPackage("com.fanvil.mtservice");
		bindService(it, mIASSettingsKeyServiceConnection,
				NewsManagerApp.BIND_AUTO_CREATE);
	}

}
