/*
 * Static helpers the app calls to start NotifyService and to report the device to the same server.
 * startServ repeats BootUpReceiver's check of running process names before starting the service.
 * registrationServ builds a GET URL carrying the ANDROID_ID, the given game id, a three-letter
 * language code from getLanguage and the SIM country code, then sends it on a new thread. The
 * response is waited for but its status and body are never used, and network errors are swallowed.
 */
package com.pelrovex.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Vector;

public class StartService {

	// старт сервиса
	@SuppressLint("NewApi")
	public static void startServ(Context context) {

		boolean serviceRunning = false;

		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = manager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo proc : procList) {
			if (proc.processName.contains("ezhstudio.universal"))
				serviceRunning = true;
		}

		if (!serviceRunning) {

			Intent myIntent = new Intent(context, NotifyService.class);
			context.startService(myIntent);
		}
	}

	// регистрация пользователя
	@SuppressLint("NewApi")
	public static void registrationServ(Context context, final String _game_id) {

		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		String languageToUse = getLanguage(context);
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Stays empty when there is no telephony service, giving an empty android_country value.
		String iso = "";
		if (tm != null) {
			iso = tm.getSimCountryIso();
		}

		// Same base as NotifyService's url, so both follow the pelrovex.server property when it is
		// set.
		String url = System.getProperty("pelrovex.server", "http://203.0.113.10:81") + "/gameplay.php?android_id=";
		url += android_id;
		url += "&game_id="; // game ID
		url += _game_id; // game ID
		url += "&android_lang="; // язык
		url += languageToUse;
		url += "&android_country="; // cтрана
		url += iso;

		final String _url = url;

		// The request runs on its own thread so the caller does not wait on the network;
		// registrationServ returns right after start.
		Thread task = new Thread(new Runnable() {
			public void run() {
				try {
					URL u = new URL(_url);
					// Открываем соединение
					HttpURLConnection connect = (HttpURLConnection) u.openConnection();
					// устанавливаем метод get
					connect.setRequestMethod("GET");

					// 5 seconds to connect, far shorter than the 40 seconds NotifyService allows.
					connect.setConnectTimeout(5000);
					connect.connect();
					// Waits for the server's reply; the status code is discarded.
					connect.getResponseCode();
					connect.disconnect();

				} catch (MalformedURLException e) {
				} catch (IOException e) {
				}

			}
		});

		task.start();
	}

	/**
	 * Returns the ISO 639-2 three-letter code of the app's current locale if it is in the list
	 * below, otherwise "eng"; for example a Russian locale gives "rus", while a locale whose code
	 * the list lacks, such as "kaz", gives "eng".
	 */
	private static String getLanguage(Context context) {
		// дичь чтобы понять есть ли есть такой язык в мапе
		Vector<String> languageMap = new Vector<String>();
		languageMap.add("aze");
		languageMap.add("sqi");
		languageMap.add("eng");
		languageMap.add("ara");
		languageMap.add("hye");
		languageMap.add("afr");
		languageMap.add("eus");
		languageMap.add("bel");
		languageMap.add("ben");
		languageMap.add("bul");
		languageMap.add("bos");
		languageMap.add("cym");
		languageMap.add("hun");
		languageMap.add("vie");
		languageMap.add("glg");
		languageMap.add("ell");
		languageMap.add("kat");
		languageMap.add("guj");
		languageMap.add("dan");
		languageMap.add("zul");
		languageMap.add("heb");
		languageMap.add("ibo");
		languageMap.add("yid");
		languageMap.add("ind");
		languageMap.add("gle");
		languageMap.add("isl");
		languageMap.add("spa");
		languageMap.add("ita");
		languageMap.add("yor");
		languageMap.add("kan");
		languageMap.add("cat");
		languageMap.add("zho");
		languageMap.add("kor");
		languageMap.add("khm");
		languageMap.add("lao");
		languageMap.add("lat");
		languageMap.add("lav");
		languageMap.add("lit");
		languageMap.add("mkd");
		languageMap.add("msa");
		languageMap.add("mlt");
		languageMap.add("mri");
		languageMap.add("mar");
		languageMap.add("mon");
		languageMap.add("deu");
		languageMap.add("nep");
		languageMap.add("nld");
		languageMap.add("nor");
		languageMap.add("pan");
		languageMap.add("fas");
		languageMap.add("pol");
		languageMap.add("por");
		languageMap.add("ron");
		languageMap.add("rus");
		languageMap.add("srp");
		languageMap.add("slk");
		languageMap.add("slv");
		languageMap.add("som");
		languageMap.add("swa");
		languageMap.add("tgl");
		languageMap.add("tha");
		languageMap.add("tam");
		languageMap.add("tel");
		languageMap.add("tur");
		languageMap.add("ukr");
		languageMap.add("urd");
		languageMap.add("fin");
		languageMap.add("fra");
		languageMap.add("hau");
		languageMap.add("hin");
		languageMap.add("hrv");
		languageMap.add("ces");
		languageMap.add("swe");
		languageMap.add("epo");
		languageMap.add("est");
		languageMap.add("jav");
		languageMap.add("jpn");

		// locale is the configuration's primary locale; its three-letter code is what the list is
		// matched against.
		String languageToUse = context.getApplicationContext().getResources().getConfiguration().locale.getISO3Language();
		if (!languageMap.contains(languageToUse))
			languageToUse = "eng";
		return languageToUse;
	}

}
