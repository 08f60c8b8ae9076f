package com.dordeno.textLater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class IntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		if(ManagerService.SMS_SENT.equals(intent.getAction())) {
			return;//a send's status; the due messages were all handled when it was sent
		}
		Intent i = new Intent(ctx, ManagerService.class);
		// The action is passed on so the service can tell a boot broadcast from an alarm.
		i.setAction(intent.getAction());
		//The ManagerService releases this wakelock once it has processed the scheduled messages
		ManagerService.mWakeLock = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
			.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ManagerService.TAG);
		// Held from here so the device cannot sleep before the service has run.
		ManagerService.mWakeLock.acquire();
		ctx.startService(i);
	}
}
