/*
 * Reacts to every broadcast the same way, without checking the action: it starts NewsService with
 * the NOTIFY_UNREAD action and keeps the last received context in a static field.
 */
package com.news.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.news.service.NewsService;

public class BootReceiver extends BroadcastReceiver {
    public static boolean hasNotifycation = false;
    private static Context context = null;
    @Override
    public void onReceive(Context context, Intent intent) {
	 BootReceiver.context=context;
	 Intent newsintent = new Intent(context, NewsService.class);
	 newsintent.setAction("com.news.service.NewsService.action.NOTIFY_UNREAD");
	 context.startService(newsintent);
    }
    
   

}
