package com.zendalor.orochi.pull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PullReceiver extends BroadcastReceiver{
	public static final String CONNECT_CHANGED = "android.net.conn.CONNECTIVITY_CHANGE";
	public static final String ALARM_ACTION = "android.kola.action.ALARM_ACTION";
	@Override
	public void onReceive(Context context, Intent intent) {
		// The action is not null-checked; a broadcast without one would throw here.
		String id = intent.getAction();
		Intent i = new Intent(context, PullService.class);
		boolean isContinue = false;
		// flags tell the service what triggered it: 1 boot, 2 alarm, 3 connectivity change
		if(id.equals(Intent.ACTION_BOOT_COMPLETED)) {
			i.setFlags(1);
			isContinue = true;
		} else if(id.equals(ALARM_ACTION)){
			i.setFlags(2);
			isContinue = true;
		} else if (id.equals(CONNECT_CHANGED)){
			i.setFlags(3);
			isContinue = true;
		}
		// Unknown actions are ignored, so the service only starts for boot, alarm or connectivity
		// broadcasts.
		if(isContinue) {
			context.startService(i);
		}
	}
}
