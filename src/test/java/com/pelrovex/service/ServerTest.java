/*
 * Before each test, an HttpServer on a free loopback port answers /gameplay.php with the current
 * status and answer fields and queues each raw query, so tests can check exactly what was sent.
 * The server URL goes into the pelrovex.server property and is cleared after the test. The tests
 * check the registration query, a two-line answer that becomes a notification, and the answers
 * getHttpData rejects.
 */
package com.pelrovex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// регистрация и уведомления против локального сервера, на который указывает pelrovex.server
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The server thread adds to the queue and the test thread polls with a timeout, so it must be
	 * a thread-safe queue.
	 */
	private final BlockingQueue<String> queries = new LinkedBlockingQueue<>();
	private HttpServer server;
	private String serverUrl;
	/**
	 * The handler reads status and answer on each request, so changing them mid-test affects only
	 * later requests; JUnit makes a new instance per test, so both start at 200 and empty.
	 */
	private int status = 200;
	private String answer = "";

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the real port is read back from getAddress
		// below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/gameplay.php", exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			// The body length has to be known before sendResponseHeaders, so the answer is encoded
			// first.
			byte[] body = answer.getBytes("utf-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("pelrovex.server", serverUrl);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "player1");
		// startTime статичен: после ответа другой сервис ждал бы 4 часа
		Field startTime = NotifyService.class.getDeclaredField("startTime");
		startTime.setAccessible(true);
		// The receiver is null because the field is static.
		startTime.setInt(null, 0);
	}

	@After
	public void stopServer() {
		System.clearProperty("pelrovex.server");
		server.stop(0);
	}

	@Test
	public void registrationSendsPlayer() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM country becomes android_country=ru in both expected queries.
		shadowOf(tm).setSimCountryIso("ru");

		// The locale qualifier drives android_lang: "ru" is sent as the three-letter "rus".
		RuntimeEnvironment.setQualifiers("ru");
		StartService.registrationServ(app, "7");
		assertEquals("android_id=player1&game_id=7&android_lang=rus&android_country=ru",
				queries.poll(10, TimeUnit.SECONDS));

		// языка нет в списке: eng
		RuntimeEnvironment.setQualifiers("kk");
		StartService.registrationServ(app, "7");
		assertEquals("android_id=player1&game_id=7&android_lang=eng&android_country=ru",
				queries.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void twoLineAnswerBecomesNotification() throws Exception {
		// The answer is a title line then a link line, with a trailing newline.
		answer = "New level\nhttp://example.com/level\n";
		ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class).create().startCommand(0, 1);
		// The service query carries only android_id, unlike registration.
		assertEquals("android_id=player1", queries.poll(10, TimeUnit.SECONDS));

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		for (int i = 0; i < 100 && shown.isEmpty(); i++) {
			Thread.sleep(100);
			shown = shadowOf(manager).getAllNotifications();
		}
		service.destroy();

		// There must be exactly one notification.
		assertEquals(1, shown.size());
		Notification notification = shown.get(0);
		assertEquals("New level", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, opens.getAction());
		assertEquals("http://example.com/level", opens.getDataString());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// This compares with equality, so no defaults other than sound and vibrate may be set.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
	}

	@Test
	public void otherAnswersShowNothing() throws Exception {
		// get() skips create(), so getHttpData runs directly with no service lifecycle.
		NotifyService service = Robolectric.buildService(NotifyService.class).get();
		String url = serverUrl + "/gameplay.php?android_id=player1";

		answer = "New level\n";
		// A single line, with no link, gives false.
		assertFalse(service.getHttpData("utf-8", url));
		answer = "New level\nhttp://example.com/level\nmore\n";
		// Three lines give false even when the first two are a valid pair.
		assertFalse(service.getHttpData("utf-8", url));
		// ссылка не на веб-страницу
		answer = "New level\nfile:///sdcard/level\n";
		assertFalse(service.getHttpData("utf-8", url));
		// A 404 with a valid two-line body still gives false, so the status is checked and not
		// just the body.
		status = 404;
		answer = "New level\nhttp://example.com/level\n";
		assertFalse(service.getHttpData("utf-8", url));

		server.stop(0);
		// With the server stopped the connection fails, and the result is false rather than an
		// exception.
		assertFalse(service.getHttpData("utf-8", url));
	}
}
