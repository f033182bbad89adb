/*
 * Keeps the report address and subject in static fields shared by every instance. It builds on
 * ExceptionActivity, whose onCreate has already set the layout and report text before the tap
 * handler is wired.
 */
package com.quamedor.onedollar.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.application.ExceptionHandler;

/**
 * The crash report screen: application.ExceptionHandler catches an uncaught exception and starts
 * it with the report, which ExceptionActivity shows. Once email reports are enabled, a tap on the
 * report sends it to that address.
 */
public class ErrorActivity extends ExceptionActivity {
	private static String sReportEmail;
	private static String sReportSubject;

	public static void registerNewErrorHandler(Activity activity) {
		// Replaces any default handler set before, for every thread that has no handler of its
		// own.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(activity));
	}

	/**
	 * The handler starts the report screen from the activity it holds, so a new one is installed.
	 */
	public static void setCurrentActivity(Activity activity) {
		registerNewErrorHandler(activity);
	}

	public static void enableEmailReports(String email, String subject) {
		sReportEmail = email;
		sReportSubject = subject;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Checked once in onCreate, so enableEmailReports must run before the screen opens for a
		// tap to send anything.
		if (sReportEmail != null) {
			findViewById(R.id.tv_error).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					// This type limits the chooser to apps that handle email messages; the chooser
					// is given no title.
					intent.setType("message/rfc822");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[]{sReportEmail});
					intent.putExtra(Intent.EXTRA_SUBJECT, sReportSubject);
					intent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("error"));
					startActivity(Intent.createChooser(intent, null));
				}
			});
		}
	}
}
