/*
 * Routes incoming broadcasts to NewsService by action. SEMS commands have escaped separators in
 * their fourth parameter turned back into plain characters before the four PARAM extras are
 * forwarded. News commands forward the same extras unchanged under the EVT_NEWS action. The TR069
 * finish event is forwarded as a bare action, a RESET broadcast is dropped, and any other intent
 * is redirected to the service as is.
 */
package com.news.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.news.service.NewsService;

public class MSGReceiver extends BroadcastReceiver {
    private final String ACTION_CMD_SEMS = "com.broadcom.bavs.intent.action.CMD_SEMS";
    private final String ACTION_CMD_NEWS = "com.broadcom.bavs.intent.action.CMD_NEWS";
    private final String ACTION_EVT_TR069_CONFIG_FINISH = "com.broadcom.bavs.intent.action.EVT_TR069_CONFIG_FINISH";
    public static final String ACTION_TALKING_GET_AD_PATH  =
        "com.broadcom.voipapp.CallActivity.intent.action.GET_AD_PATH";

    @Override
    public void onReceive(Context context, Intent intent) {
	if (intent.getAction().equals(ACTION_CMD_SEMS)) {
	    Log.d("MSGReceiver-action:", ACTION_CMD_SEMS);
	    String messageSeq = intent.getStringExtra("PARAM1");
	    String serviceType = intent.getStringExtra("PARAM2");
	    String serviceNum = intent.getStringExtra("PARAM3");
	    String smsMessage = intent.getStringExtra("PARAM4");
	    Log.d("MSGReceiver", smsMessage);

            // decode escaped separators
            smsMessage = smsMessage.replaceAll("%61", "=");
            smsMessage = smsMessage.replace("%58", ";");
            smsMessage = smsMessage.replace("%59", ":");

	    String content = "protocol=" + messageSeq 
		+ ";number=" + serviceNum + ";" + smsMessage;
	    Log.d("MSGReceiver-msg:", content);
	    // Unlike the other branches, no action is set on this intent; only the component and the
	    // four extras identify it.
	    Intent sendintent = new Intent(context, NewsService.class);
	    sendintent.putExtra("PARAM1", messageSeq);
	    sendintent.putExtra("PARAM2", serviceType);
	    sendintent.putExtra("PARAM3", serviceNum);
	    sendintent.putExtra("PARAM4", smsMessage);
	    context.startService(sendintent);
	} else if (intent.getAction().equals(ACTION_CMD_NEWS)) {
	    Log.d("MSGReceiver-action:", ACTION_CMD_NEWS);
	    String messageSeq = intent.getStringExtra("PARAM1");
	    String serviceType = intent.getStringExtra("PARAM2");
	    String serviceNum = intent.getStringExtra("PARAM3");
	    String smsMessage = intent.getStringExtra("PARAM4");
	    Log.d("MSGReceiver: ", smsMessage);
	    Intent sendintent = new Intent(context, NewsService.class);
	    sendintent.setAction("com.broadcom.bavs.intent.action.EVT_NEWS");
	    sendintent.putExtra("PARAM1", messageSeq);
	    sendintent.putExtra("PARAM2", serviceType);
	    sendintent.putExtra("PARAM3", serviceNum);
	    sendintent.putExtra("PARAM4", smsMessage);
	    context.startService(sendintent);
	} else if (intent.getAction().equals(ACTION_EVT_TR069_CONFIG_FINISH)) {
		Log.d("MSGReceiver-action: " + ACTION_EVT_TR069_CONFIG_FINISH, "");

		Intent sendintent = new Intent(context, NewsService.class);
		sendintent.setAction(ACTION_EVT_TR069_CONFIG_FINISH);
		context.startService(sendintent);
	} else {
	    if (intent.getAction().equals("com.android.voipservice.intent.action.RESET")) {
		return ;
	    }
	    // Reuses the received intent, so its action and all extras reach the service unchanged;
	    // only the target component is replaced.
	    intent.setClass(context, NewsService.class);
	    context.startService(intent);
	}
    }
}
