/*
 * Broadcast receiver that starts PullService for boot-completed, alarm and connectivity-change
 * broadcasts, marking the intent with a flag that names the trigger.
 */
package com.zendalor.orochi.pull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PullReceiver extends BroadcastReceiver{
	public static final String CONNECT_CHANGED = "android.net.conn.CONNECTIVITY_CHANGE";
	public static final String ALARM_ACTION = "android.kola.action.ALARM_ACTION";
	@Override
	public void onReceive(Context context, Intent intent) {
		String id = intent.getAction();
		// setFlags replaces every flag on the intent, so only the trigger flag reaches the
		// service.
		Intent i = new Intent(context, PullService.class);
		boolean isContinue = false;
		// flags tell the service what triggered it
		if(id.equals(Intent.ACTION_BOOT_COMPLETED)) {
			i.setFlags(PullService.FLAG_BOOT);
			isContinue = true;
		} else if(id.equals(ALARM_ACTION)){
			i.setFlags(PullService.FLAG_ALARM);
			isContinue = true;
		} else if (id.equals(CONNECT_CHANGED)){
			i.setFlags(PullService.FLAG_NETWORK);
			isContinue = true;
		}
		// Any other action leaves isContinue false, so the service is not started.
		if(isContinue) {
			context.startService(i);
		}
	}
}
