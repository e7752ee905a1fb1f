/*
 * Starts NotifyService when a broadcast arrives, unless a running process whose name contains a
 * fixed substring is found; StartService.startServ repeats this check for callers inside the app.
 */
package com.pelrovex.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

@SuppressLint("NewApi")
public class BootUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// проверка, запущен ли уже процесс приложения
		boolean serviceRunning = false;

		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = manager.getRunningAppProcesses();
		// The flag is set if any listed process name contains the substring; the loop keeps
		// scanning after a match, which changes nothing.
		for (ActivityManager.RunningAppProcessInfo proc : procList) {
			if (proc.processName.contains("ezhstudio.universal"))
				serviceRunning = true;
		}

		if (!serviceRunning) {

			Intent myIntent = new Intent(context, NotifyService.class);
			context.startService(myIntent);

		}

	}

}
