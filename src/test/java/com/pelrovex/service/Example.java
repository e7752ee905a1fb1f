/*
 * Drives the game's two calls, registration and then start, against whatever server the property
 * names, then runs the NotifyService that startServ requested under Robolectric. It polls the
 * shadow NotificationManager and prints the first notification's title and the data URI its tap
 * intent opens, or "No notification"; nothing is asserted.
 */
package com.pelrovex.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Пример: часть игры и часть Android под Robolectric, сервер задаёт -Dpelrovex.server
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The ID is set first because the requests carry it as android_id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-player");

		// игра
		StartService.registrationServ(app, "42");
		StartService.startServ(app);

		// Android: запускает сервис, который попросил startServ
		Intent started = shadowOf(app).getNextStartedService();
		// The shadow only records the start request, so the service is built from that intent and
		// driven by hand; create() must come before startCommand.
		Robolectric.buildService(NotifyService.class, started).create().startCommand(0, 1);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification may appear after startCommand returns, so this polls 100 times at 100
		// ms, about ten seconds.
		for (int i = 0; i < 100; i++) {
			List<Notification> shown = shadowOf(manager).getAllNotifications();
			if (!shown.isEmpty()) {
				Notification notification = shown.get(0);
				System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " -> " + shadowOf(notification.contentIntent).getSavedIntent().getData());
				return;
			}
			Thread.sleep(100);
		}
		System.out.println("No notification");
	}
}
