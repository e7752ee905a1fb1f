/*
 * Checks that the boot-completed broadcast and StartService.startServ each request NotifyService,
 * and that neither does while the game's process is listed as running. Requested starts are read
 * from the shadow application's record instead of being run.
 */
package com.pelrovex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// запуск NotifyService: при загрузке устройства и из игры
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * sendBroadcast only queues delivery on the main looper; idle() runs it so the receiver has
	 * acted before anything is checked.
	 */
	private void bootCompleted() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootCompletedStartsNotifyService() {
		bootCompleted();
		// This returns and removes the oldest recorded start request, or null if there is none.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotifyService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void startServStartsNotifyService() {
		StartService.startServ(app);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotifyService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void neitherStartsWhileGameProcessRuns() {
		ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
		game.processName = "com.ezhstudio.universal.game";
		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Both start paths must see this process in the running list and skip starting the
		// service.
		shadowOf(manager).setProcesses(Collections.singletonList(game));

		bootCompleted();
		StartService.startServ(app);
		// Null means neither path requested a start, since nothing had been recorded before this
		// test.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
