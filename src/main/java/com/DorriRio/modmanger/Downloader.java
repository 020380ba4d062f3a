/*
 * Runs as an AsyncTask that downloads a mod's files into /sdcard/WarshipGirlsRmod/<mod name> while
 * a modal dialog shows progress. It then checks each file against its expected MD5, writes
 * mod.manifest and, optionally, mod.info, and registers the mod with DownloadListManger.
 * onPreExecute runs on the UI thread and builds the dialog and three Handlers bound to that
 * thread. The background work in download() reports only through those Handlers, so onPreExecute
 * must run before it, which execute() guarantees. The Cancel button sets the cancelled flag, which
 * the copy loop polls. onCancelled then closes the dialog.
 */
package com.DorriRio.modmanger;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class Downloader extends AsyncTask{

	/**
	 * Holds install paths parallel to mfilenames, passed on to ModGenerator for the manifest.
	 */
	private String[] mipth;
	private String mclass;
	private URL[] murls;
	/**
	 * Equals the URL count and bounds the loops over murls, mfilenames and mmd5, so all three need
	 * at least this many entries.
	 */
	private int max;
	/**
	 * Root folder for mods. The constructor appends the mod name to it.
	 */
	private String mpth = "/sdcard/WarshipGirlsRmod";
	private String[] mfilenames;
	private String[] mmd5;
	private String minfo;

	protected void onPreExecute() {
		AlertDialog.Builder ad = new AlertDialog.Builder(Application.getContext());
		vg = (ViewGroup) LayoutInflater.from(Application.getContext()).inflate(R.layout.progress, null);
		ad.setView(vg);
		progressName = (TextView) vg.findViewById(R.id.progressname);
		pb = (ProgressBar) vg.findViewById(R.id.progressbar0);
		progressInfo = (TextView) vg.findViewById(R.id.progressinfo);
		ad.setNegativeButton("取消", new CancelClickListener());
		ad.setTitle("下载中");
		AlertDialog dialog = ad.create();
		this.ad = dialog;
		dialog.setCanceledOnTouchOutside(false);
		// With both flags off, the Back key and outside touches cannot dismiss the dialog. Only
		// the Cancel button or code closes it.
		dialog.setCancelable(false);
		dialog.show();
		// Each Handler binds to the Looper of the thread running onPreExecute, which is the UI
		// thread. Messages sent from download() therefore update the views on that thread.
		statusHandler = new StatusHandler();
		progressHandler = new ProgressHandler();
		errorHandler = new ErrorHandler();
		super.onPreExecute();
	}

	protected void onProgressUpdate(Object[] progress) {
		super.onProgressUpdate(progress);
	}

	/**
	 * Runs on the UI thread after doInBackground returns once cancel was called, in place of
	 * onPostExecute.
	 */
	protected void onCancelled() {
		ad.cancel();
		super.onCancelled();
	}

	protected Object doInBackground(Object[] p1) {
		download();
		return null;
	}

	/**
	 * Parses every URL up front, so a bad address throws MalformedURLException before the task
	 * starts. The destination becomes mpth + "/" + mname.
	 */
	public Downloader(String[] url, String[] name, String mname, String[] mmd5, String[] mipth, String minfo, String mclass) throws MalformedURLException {

		this.murls = new URL[url.length];

		for (int i = 0; i < url.length; i++) {

			murls[i] = new URL(url[i]);
		}
		this.max = murls.length;
		this.mfilenames = name;
		mpth = mpth + "/" + mname;
		this.mmd5 = mmd5;
		this.minfo = minfo;
		this.mipth = mipth;
		this.mclass = mclass;
	}

	public void download() {
			String tmpname;
            try {
                for (int i = 0; i < max; i++) {
                    URLConnection urlcon = murls[i].openConnection();
                    tmpname = mfilenames[i];
                    statusHandler.sendMessage(statusHandler.obtainMessage(0, tmpname));
                    // getContentLength returns -1 when the server sends no length. The progress
                    // total is then negative.
                    filetotallength = urlcon.getContentLength();
                    urlcon.connect();
                    InputStream is = urlcon.getInputStream();
                    // A file name that would escape mpth makes resolveInside throw. The catch
                    // below reports it.
                    File tmp = resolveInside(mpth, tmpname);
                    if (!tmp.getParentFile().exists()) {
                        tmp.getParentFile().mkdirs();
                    }
                    // delete removes an empty directory that sits where the file should go, so
                    // createNewFile can make the file.
                    if (tmp.isDirectory()) {
                        tmp.delete();
                    }
                    if (!tmp.exists()) {
                        tmp.createNewFile();
                    }
                    FileOutputStream fos = new FileOutputStream(tmp);
                    byte[] buffer = new byte[1024];
                    int len = -1;
                    int bytes = 0;
                    // The cancelled flag is checked before every read, so cancelling stops within
                    // one 1024-byte chunk. The partial file stays on disk.
                    while (!isCancelled() && (len = is.read(buffer)) != -1) {
                        bytes += len;
                        // Progress is sent as "bytes@total". For example, after three 1024-byte
                        // chunks of a 4096-byte file the message is "3072@4096".
                        progressHandler.sendMessage(progressHandler.obtainMessage(0, String.valueOf(bytes) + "@" + String.valueOf(filetotallength)));
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                    fos.close();
                    is.close();
                    // A cancelled task returns before the MD5 check and the manifest, and
                    // onCancelled closes the dialog.
                    if (isCancelled()) {
                        return;
                    }
                }
                statusHandler.sendMessage(statusHandler.obtainMessage(0, "校验中"));
                for (int i = 0;
                     i < max; i++) {
                    // During the check, the bar counts files checked, for example "2@5".
                    progressHandler.sendMessage(progressHandler.obtainMessage(0, String.valueOf(i + 1) + "@" + String.valueOf(max)));
                    // getHash returns 32 lowercase hex digits and equals is case-sensitive, so the
                    // expected MD5 must be lowercase. On a mismatch the task reports it, closes
                    // the dialog and writes no manifest.
                    if (!HashFile.getHash(mpth + "/" + mfilenames[i]).equals(mmd5[i])) {
                        errorHandler.sendMessage(errorHandler.obtainMessage(0, "校验文件:" + mfilenames[i] + "时出错"));
                        ad.cancel();
                        return;
                    }
                }
                statusHandler.sendMessage(statusHandler.obtainMessage(0, "生成配置文件......"));
                File mnf = new File(mpth + "/mod.manifest");
                ModGenerator mg = new ModGenerator(mfilenames, mipth);
                FileWriter fwt = new FileWriter(mnf);
                fwt.write(mg.generateManifest());
                fwt.flush();
                fwt.close();
                // mod.info is written only when info is non-null and non-empty.
                if (minfo == null || minfo.equals("")) {

                } else {
                    FileWriter fwt2 = new FileWriter(mpth + "/mod.info");
                    fwt2.write(minfo);
                    fwt2.flush();
                    fwt2.close();
                }

            }
            catch(Throwable e){
                ad.cancel();
                errorHandler.sendMessage(errorHandler.obtainMessage(0, "出错:" + e.getMessage()));
                cancel(false);
				return;
            }
            // The folder name is the last part of mpth, which is the mod name the constructor
            // appended.
            String modDirName = new File(mpth).getName();
            DownloadListManger.add(mclass,modDirName,minfo,modDirName);
			// The success message also goes through errorHandler, so it shows as a snackbar.
			errorHandler.sendMessage(errorHandler.obtainMessage(0, "下载完成"));
            ad.cancel();
    }

	/**
	 * cancel(false) does not interrupt the worker thread. download() stops only when it next
	 * checks isCancelled.
	 */
	class CancelClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface p1, int p2) {

			cancel(false);
		}
	}

	class StatusHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			progressName.setText(msg.obj.toString());
		}

	}

	class ProgressHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			String i = msg.obj.toString();
			// Splits at the first "@" into done and total. done is clamped to total. For example,
			// "512@1024" sets the bar to 512 of 1024 and the text to "50.0%", while "2048@1024"
			// shows "100.0%".
			String[] j = i.split("@", 2);
			int k = Integer.parseInt(j[0]);
			int h = Integer.parseInt(j[1]);
			if(k > h){
				k = h;
			}
			pb.setMax(h);
			pb.setProgress(k);
			float u = (float) k / h;
			progressInfo.setText(String.valueOf(
					u * 100) + "%");

		}

	}

	class ErrorHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Shows each message as a long snackbar on the main view from Application.
			Snackbar.make(Application.getMainView(),msg.obj.toString(), Snackbar.LENGTH_LONG).show();
		}

	}
	private static File resolveInside(String base, String name) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String targetPath = new File(base, name).getCanonicalPath();
		if (!targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return new File(base + "/" + name);
	}

	/**
	 * Reads the stream to its end into one array and closes the stream before returning.
	 */
	byte[] readAllData(InputStream is) throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len = -1;
		while ((len = is.read(buf)) != -1) {
			baos.write(buf, 0, len);
		}
		byte[] data = baos.toByteArray();
		is.close();
		baos.close();
		return data;
	}

	private TextView progressName;
	private ProgressBar pb;
	private TextView progressInfo;
	private AlertDialog ad;
	private Handler statusHandler;
	private Handler progressHandler;
	private Handler errorHandler;

	/**
	 * Set on the background thread to the length of the file currently downloading.
	 */
	private int filetotallength;
	private ViewGroup vg;


}
