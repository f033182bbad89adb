/*
 * Turns an uncaught exception into a text report, starts ErrorActivity with it, and ends the
 * process. The report has three sections: the stack trace, device build fields, and firmware
 * fields. It goes to the activity as the "error" extra. The Activity given at construction is the
 * context used to start the error screen.
 */
package com.quamedor.onedollar.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import com.quamedor.onedollar.activities.ErrorActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Shows the crash report with device information in ExceptionActivity, then kills the process.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Activity myContext;
	private final String LINE_SEPARATOR = "\n";

	public ExceptionHandler(Activity context) {
		myContext = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {

		// printStackTrace writes into the StringWriter, so the full trace, with its causes,
		// becomes one string.
		StringWriter stackTrace = new StringWriter();
		exception.printStackTrace(new PrintWriter(stackTrace));
		String stackTraceAsString = stackTrace.toString();

		String brand = Build.BRAND;
		String device = Build.DEVICE;
		String model = Build.MODEL;
		String id = Build.ID;
		String product = Build.PRODUCT;

		String sdk = Build.VERSION.SDK;
		String release = Build.VERSION.RELEASE;
		String incremental = Build.VERSION.INCREMENTAL;

		Intent intent = new Intent(myContext, ErrorActivity.class);
		StringBuilder sb = new StringBuilder();
		sb.append("************ CAUSE OF ERROR ************\n\n");
		sb.append(stackTraceAsString);
		sb.append("\n");
		sb.append("************ DEVICE INFORMATION ***********\n");
		sb.append("Brand: ");
		sb.append(brand);
		sb.append("\n");
		sb.append("Device: ");
		sb.append(device);
		sb.append("\n");
		sb.append("Model: ");
		sb.append(model);
		sb.append("\n");
		sb.append("Id: ");
		sb.append(id);
		sb.append("\n");
		sb.append("Product: ");
		sb.append(product);
		sb.append("\n");
		sb.append("\n");
		sb.append("************ FIRMWARE ************\n");
		sb.append("SDK: ");
		sb.append(sdk);
		sb.append("\n");
		sb.append("Release: ");
		sb.append(release);
		sb.append("\n");
		sb.append("Incremental: ");
		sb.append(incremental);
		sb.append("\n");

		// The receiving activity reads the report under the key "error".
		intent.putExtra("error", sb.toString());
		myContext.startActivity(intent);

		Process.killProcess(Process.myPid());
		System.exit(10);

	}

}
