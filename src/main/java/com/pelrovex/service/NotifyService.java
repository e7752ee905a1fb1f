/*
 * Polls a server from a background thread and, when the reply is usable, posts a status-bar
 * notification that opens a web link. onCreate appends the device's ANDROID_ID to the request URL,
 * onStartCommand starts the thread once, and onDestroy clears the flag that keeps its loop going.
 * Each pass sleeps updateTime seconds, and a request is sent only once period seconds have passed
 * since the static startTime. getHttpData sets startTime and fills notifTitle and notifLink, which
 * notif then reads to build the notification.
 */
package com.pelrovex.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class NotifyService extends Service {
	public static final String ID = "idishkka";
	private Context context;
	final String LOG_TAG = "myLogs";
	public static final String SETTINGS_FILE = "Nimpha_notify_service";

	private static int updateTime = 1 * 60; // раз в 1 минуту
											// проверка
	private static int startTime = 0;
	private static int period = 4 * 60 * 60; // запрос сервака раз в 4 часа

	private String notifTitle = "";
	private String notifLink = "";
	private boolean sound = true;
	private boolean vibro = true;
	/**
	 * The pelrovex.server system property overrides the default host; the URL is complete only
	 * after onCreate appends the ID.
	 */
	private String url = System.getProperty("pelrovex.server", "http://203.0.113.10:81") + "/gameplay.php?android_id=";

	private String android_id = "";

	NotificationManager notificationManager;

	/**
	 * volatile so the worker thread sees the false written by onDestroy and leaves its loop after
	 * its current sleep.
	 */
	private volatile boolean isRunning = false;
	Thread task;
	{
		// Built once per service instance; a Thread can be started only once, which is why
		// onStartCommand guards start with isRunning.
		task = new Thread(new Runnable() {
			public void run() {
				while (isRunning) {
					try {
						if (isRunning) {
							// проверка сколько прошло времени с прошлого запроса
							// (раз в 4 часа)
							if (startTime + period < (int) (System.currentTimeMillis() / 1000)) {
								boolean success = getHttpData("utf-8", url);
								if (success) {
									notif();
								}
							}
						} else
							break;
						TimeUnit.SECONDS.sleep(updateTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		context = this;
		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		url = url + android_id; // ID

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!isRunning) {
			isRunning = true;
			task.start();
		}
		// START_STICKY asks the system to recreate the service if its process is killed; a new
		// instance builds a new thread.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		super.onDestroy();
	}

	public void notif() {
		int icon = R.drawable.ic_launcher; // иконка
		CharSequence tickerText = notifTitle; // текст в строке состояния
		long when = System.currentTimeMillis(); // когда отображается

		CharSequence contentTitle = notifTitle; // заголовок в расширенном
												// режиме

		Notification notification = new Notification(icon, tickerText, when);

		// notifLink has already passed the http or https scheme check in getHttpData before the
		// thread calls notif.
		Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notifLink));
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, "", contentIntent);

		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		if (sound)
			notification.defaults |= Notification.DEFAULT_SOUND;
		if (vibro)
			notification.defaults |= Notification.DEFAULT_VIBRATE;

		// A fixed id means each new notification replaces the previous one instead of adding
		// another.
		notificationManager.notify(1, notification); // id уведомления

	}

	@SuppressLint("NewApi")
	public boolean getHttpData(String encoding, String url) {
		boolean result = false;

		try {
			URL u = new URL(url);
			// Открываем соединение
			HttpURLConnection connect = (HttpURLConnection) u.openConnection();
			// устанавливаем метод get
			connect.setRequestMethod("GET");

			connect.setConnectTimeout(40000);
			connect.connect();
			int sc = connect.getResponseCode();
			switch (sc) {
			// 200 falls through to 201, so both count as success; any other code skips to
			// disconnect and returns false.
			case HttpURLConnection.HTTP_OK:

			case HttpURLConnection.HTTP_CREATED:
				// данные получены успешно

				startTime = (int) (System.currentTimeMillis() / 1000);

				BufferedReader br = new BufferedReader(new InputStreamReader(
						connect.getInputStream(), encoding));
				StringBuilder sb = new StringBuilder();
				String line;
				try {
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}
				} finally {
					br.close();
				}

				// ответ: первая строка - заголовок, вторая - ссылка
				String[] parts = sb.toString().split("\n");
				if (parts == null)
					return false;
				if (parts.length < 2)
					return false;
				if (parts.length == 2) {
					notifTitle = parts[0];
					notifLink = parts[1];
					if (notifLink.isEmpty())
						return false;
					// открываем только веб-ссылки
					String scheme = Uri.parse(notifLink).getScheme();
					// A link with no scheme gives null, which neither comparison matches, so it is
					// rejected too.
					if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
						return false;
					return true;
				}
			}
			connect.disconnect();
			return result;

		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		return result;
	}

}
