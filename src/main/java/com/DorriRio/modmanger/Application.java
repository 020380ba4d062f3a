/*
 * Holds process-wide static references that fragments and tasks share: the tab host, a context,
 * the main list view, two message handlers and a flag for whether the main tab is showing. Each
 * setter overwrites a single static slot, so the last caller wins.
 */
package com.DorriRio.modmanger;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

public class Application {
	/**
	 * Parallel arrays: frags[i] is the fragment class for the tab labelled tags[i], so both must
	 * keep the same length and order.
	 */
	public static final Class[] frags = { listview.class,
			DownloadList.class };
	public static final String[] tags = { "主界面", "下载列表" };
	private static FragmentTabHost mtab;
	private static Context mctx;
	private static boolean misMain = true;
	private static Handler mListViewUIHandler;
	private static Handler merrmsgHandler;
	private static View mview;

	public Application() {

	}

	public static void setTabHost(FragmentTabHost t) {
		mtab = t;
	}

	public static FragmentTabHost getFragmentTabHost() {
		return mtab;
	}

	public static void setisMain(boolean isMain) {
		misMain = isMain;
	}

	public static boolean getisMain() {
		return misMain;
	}

	public static void setListViewHandler(Handler listViewHandler) {
		mListViewUIHandler = listViewHandler;
	}

	public static Handler getListViewHandler() {
		return mListViewUIHandler;
	}

	public static void setErrMsgHandler(Handler errmsgHandler) {
		merrmsgHandler = errmsgHandler;
	}

	public static Handler getErrMsgHandler() {
		return merrmsgHandler;
	}

	public static void setContext(Context ctx) {
		mctx = ctx;
	}

	public static Context getContext() {
		return mctx;
	}

	public static void setMainView(View view) {
		mview = view;
	}

	public static View getMainView() {
		return mview;
	}
}
