package com.belteza.ftmmorpg;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(formUri = "http://crashreports.example:5984/acra-mmorpg/_design/acra-storage/_update/report", formUriBasicAuthLogin = "acra", formUriBasicAuthPassword = "YOUR_PASSWORD_HERE", httpMethod = org.acra.sender.HttpSender.Method.PUT, reportType = org.acra.sender.HttpSender.Type.JSON)
public class GameApplication extends Application {

	@Override
	public void onCreate() {
		// load the AsyncTask class on the main thread
		try {
			// Forcing the class to load on the main thread makes its static handler bind to the
			// main looper, even if AsyncTask is first used elsewhere.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			// ignored
		}

		// The following line triggers the initialization of ACRA
		ACRA.init(this);
		// ACRA.init runs before super.onCreate, so crashes in the rest of startup are still
		// reported.
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
