/*
 * Logs crashes for the whole process. init installs the single shared instance as the default
 * handler for uncaught exceptions. On a crash it writes the stack trace to a file in the app's
 * private "error" directory, then kills the process. init must run before any crash, because the
 * handler needs the Context saved there.
 */
package com.DorriRio.modmanger;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static ExceptionHandler exceptionHandler;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context ctx;
	private boolean inited = false;

	ExceptionHandler() {

	}

	public static ExceptionHandler getInstance() {
		if (exceptionHandler == null)
			exceptionHandler = new ExceptionHandler();
		return exceptionHandler;

	}

	/**
	 * Saves the previous default handler before replacing it with this instance.
	 */
	public void init(Context ctx) {
		if (inited) {
			return;
		} else {
			this.ctx = ctx;
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	public void uncaughtException(Thread p1, Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		// Names the log file with the current epoch milliseconds in hex. For example, 1000 ms
		// gives "3e8".
		String filename = Long.toHexString(System.currentTimeMillis());
		// getDir creates the private "error" directory if it does not exist yet.
		File file = ctx.getDir("error", Context.MODE_PRIVATE);
		File crashfile = new File(file, filename);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(crashfile);
			fos.write(sw.toString().getBytes());
			fos.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Kills the process whether or not the write succeeded, so the app exits after every
		// uncaught exception.
		android.os.Process.killProcess(android.os.Process.myPid());
		return;


	}

}
