/*
 * Loads the mod catalogue in the background and shows it in a list. onPreExecute opens a
 * non-cancelable progress dialog and creates the UI-thread handler. doInBackground fetches JSON
 * text and fills static parallel arrays, one slot per item, then messages that handler, which
 * closes the dialog and sets a ListViewAdapter on the static listView. Failures go through
 * showerr.
 */
package com.DorriRio.modmanger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUpdater extends AsyncTask {
	private static ListView listView;
	private String mJSONstr;
	private Handler mUIHandler;
	private Handler merrmsgHandler;
	private static String[] mnames;
	private static String[] mRnames;
	private String[] murls;
	private URL[] mdraws;
	private static String[] describs;
	private static String[] mtag;
	private Context mctx;
	private boolean[] mavail;
	private AlertDialog progressDialog;
	private static int processedCount;// 记录已处理的数量
	private static int limit;// 处理完成限制
	private static Handler uiHandler;
	private static String[] authors;
	private static int count = 0;
	protected final static String murl = "http://www.modserver.example/servlet?";
	/**
	 * Hands out indexes 0 to limit-1, one per call, then returns -1 and posts the completion
	 * message. With three URLs, calls return 0, 1 and 2, and the fourth call sees processedCount 4
	 * > 3. limit is static and set only while it is 0, so murls must already be filled and the
	 * first value persists. count starts at 0 and only rises here, so every call past the limit
	 * posts again.
	 */
	protected int getcurrprocessnum() {
		if (limit == 0) {// 初始化限制
			limit = murls.length;
		}
		int tmp = processedCount;
		processedCount++;
		if (processedCount > limit) {
			if (count < 0) {
				count++;
			} else {
				// 如果所有事件完成，发送消息表明处理完成
				uiHandler.sendMessage(uiHandler.obtainMessage(0, "a"));
			}
			return -1;
		} else {
			return tmp;
		}
	}

	// 关闭进度条并终结AsyncTask
	private void finishTask() {
		progressDialog.cancel();
		cancel(false);
	}

	/**
	 * Only this constructor sets the static listView that ListUpdateHandler fills; an instance
	 * made with the other constructor uses whichever list was set last.
	 */
	public DataUpdater(Context ctx, Handler merrmsgHandler, ListView lv) {
		mctx = ctx;
		this.merrmsgHandler = merrmsgHandler;
		listView = lv;
	}

	public DataUpdater(Context ctx, String Jsonstr, Handler UIHandler,
			Handler errmsgHandler) {
		mJSONstr = Jsonstr;
		mUIHandler = UIHandler;
		mctx = ctx;
		merrmsgHandler = errmsgHandler;
	}

	/**
	 * The message reaches the error handler even when it is null, but the file write and
	 * finishTask need a non-null message, so an error without a message leaves the dialog open.
	 */
	private void showerr(Throwable t) {
		if (merrmsgHandler != null)
			merrmsgHandler.sendMessage(merrmsgHandler.obtainMessage(0,
					t.getMessage()));
		if (t.getMessage() != null) {
			File err = new File("/sdcard/err.txt");
			try {
				FileOutputStream o = new FileOutputStream(err);
				o.write(t.getMessage().getBytes());
				o.flush();
				o.close();
			} catch (IOException e) {

			}
			finishTask();
		}
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(mctx);
		progressDialog.setTitle("请稍等");
		progressDialog.setMessage("正在处理数据");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		// Built here on the UI thread, so messages sent from doInBackground are handled on that
		// thread.
		uiHandler = new ListUpdateHandler();
	}

	@Override
	protected Object doInBackground(Object[] args) {
		processedCount = 0;
		try {
			mJSONstr = Nekwork.getMainData(1, -1);
		}
		catch (Throwable t) {
			showerr(t);
			return null;
		}

		try {
			// 开始处理数据

			JSONObject json = new JSONObject(mJSONstr);
			JSONArray jsonarry = json.getJSONArray("array");// 初始化主JSONArray

			int size = jsonarry.length();
			mnames = new String[size];
			mRnames = new String[size];
			murls = new String[size];
			mdraws = new URL[size];
			describs = new String[size];
			mavail = new boolean[size];
			mtag = new String[size];
			authors = new String[size];
			// Every key is required: a missing one throws, the rest of the parse is skipped and
			// showerr runs, leaving the arrays partly filled.
			for (int i = 0; i < size; i++) {
				JSONObject j = jsonarry.getJSONObject(i);
				mnames[i] = j.getString("className");
				mRnames[i] = j.getString("name");
				authors[i] = j.getString("by");
				describs[i] = j.getString("info");
				String icon = j.getString("icon");
				murls[i] = icon;
				JSONArray t = j.getJSONArray("tag");
				StringBuilder b = new StringBuilder();
				// Joins tags with @END@, e.g. ["a","b"] becomes a@END@b; an empty tag array gives
				// an empty string.
				for (int m = 0; m < t.length(); m++) {
					if (m != 0)
						b.append("@END@");
					b.append(t.getString(m));
				}
				mtag[i] = b.toString();
			}
			uiHandler.sendEmptyMessage(0);
		} catch (JSONException j) {
			showerr(j);
		}
		return null;
	}

	/**
	 * Reads to end-of-stream in 1 KB chunks and closes the stream before returning the bytes.
	 */
	byte[] readAllData(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int len = -1;
		byte[] tmp = new byte[1024];
		while ((len = in.read(tmp)) != -1) {
			bo.write(tmp, 0, len);
		}
		tmp = bo.toByteArray();
		in.close();
		bo.close();
		return tmp;
	}

	/**
	 * Returns the UTF-8 body only for HTTP 200; any other code gives one fixed failure text, and
	 * an exception keeps the initial one.
	 */
	public String getServerResult(String str) {
		URL url = null;

		HttpURLConnection connection = null;
		InputStream is;
		int len = 0;
		byte[] data;
		String data_string = "网络连接失败";
		try {

			url = new URL(str);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(8000);
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("GET");
			int code = connection.getResponseCode();
			if (code == 200) {
				is = connection.getInputStream();
				data = readAllData(is);
				len = data.length;

				data_string = new String(data, 0, len, "utf-8");
			} else {
				data_string = "连接服务器失败";
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return data_string;
	}

	/**
	 * Response lines are joined without their line breaks; on an exception the text read so far,
	 * often empty, is returned, and the finally block closes both streams.
	 */
	public static String sendPost(String url, String param) {

		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";
		try {
			URL realUrl = new URL(url);
			// 打开和URL之间的连接
			URLConnection conn = realUrl.openConnection();
			// 设置通用的请求属性
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// 获取URLConnection对象对应的输出流
			out = new PrintWriter(conn.getOutputStream());
			// 发送请求参数
			out.print(param);
			// flush输出流的缓冲
			out.flush();
			// 定义BufferedReader输入流来读取URL的响应
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				result += line;
			}
		} catch (Exception e) {
			System.out.println("发送 POST 请求出现异常！" + e);
			e.printStackTrace();
		}
		// 使用finally块来关闭输出流、输入流
		finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Ignores what and obj, so both the parse message and the completion message rebuild the
	 * adapter from the current static arrays.
	 */
	class ListUpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.cancel();
			final ListViewAdapter mList = new ListViewAdapter(mRnames, mnames,
					describs, murls, mtag, mctx);
			listView.setAdapter(mList);
			listView.animate();
		}

	}

	protected class JSONThread extends Thread {
		private URL murl;

		public JSONThread() {
		}

		@Override
		public void run() {
			// The list message is posted at once, without waiting for the file writer.
			new Thread(new TmpFileWriter()).start();
			uiHandler.sendEmptyMessage(0);
			super.run();
		}

		class TmpFileWriter implements Runnable {

			@Override
			public void run() {
				// Failures are swallowed, so either file may be left empty or absent.
				try {
					FileWriter tmpfile = new FileWriter(new File(
							"/sdcard/tmp.data"));
					FileWriter down = new FileWriter(new File("/sdcard/tmp.down"));
					tmpfile.write(Nekwork.getData("test"));
					down.write(Nekwork.getDownload("test"));
					tmpfile.flush();
					down.flush();
					tmpfile.close();
					down.close();
				} catch (Throwable t) {
					
				}
			}

		}
	}
}
