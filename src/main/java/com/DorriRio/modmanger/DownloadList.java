/*
 * Shows the saved download list read from DownloadListManger and lets the user delete entries. The
 * adapter snapshots names, infos and class names when it is built. Each confirmed delete removes
 * the entry by class name, then installs a fresh adapter that rereads the list.
 */
package com.DorriRio.modmanger;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class DownloadList extends Fragment {
	private File src;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Application.setisMain(false);
		DownloadListAdapter adapter = new DownloadListAdapter();
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.downloadlist,
				(ViewGroup) null);
		((ListView) v.findViewById(R.id.downloadlistListView1))
				.setAdapter(adapter);
		return v;
	}

	private class DownloadListAdapter extends BaseAdapter {
		private ArrayList<String> mdis;
		private String[] mclassName, mName, mInfo;
		private File mfle;
		private JSONArray mjsonarr;
		private int emptyFlag;
		private ViewGroup[] mvg;
		private LayoutInflater mli;

		/**
		 * Each getter reruns DownloadListManger.init(), so the file is read three times. The three
		 * arrays are assumed to be equal in length, and mvg caches one inflated row per position.
		 */
		DownloadListAdapter() {
			this.mclassName = DownloadListManger.getclassName();
			mName = DownloadListManger.getName();
			mInfo = DownloadListManger.getInfo();
			mvg = new ViewGroup[mclassName.length];
			mli = LayoutInflater.from(Application.getContext());
			emptyFlag = mclassName.length;
		}

		@Override
		public int getCount() {
			int i = mclassName.length;
			// An empty list still reports one row so that getView can return the empty-list
			// message: 0 entries gives 1, and 3 entries gives 3.
			return i == 0 ? i + 1 : i;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup g) {
			// emptyFlag is fixed when the adapter is built; after a delete the adapter is
			// replaced, not refreshed.
			if (emptyFlag == 0) {

				return err();
			} else {
				// Rows are inflated once and reused from mvg; the recycled view passed in is
				// ignored.
				if (mvg[pos] == null) {
					ViewGroup vg = (ViewGroup) mli.inflate(R.layout.downloadlistitem,
							null);
					((TextView) vg.findViewById(R.id.downloadlistitemTitle))
							.setText(mName[pos]);
					((TextView) vg.findViewById(R.id.downloadlistitemDis))
							.setText(mInfo[pos]);
					((Button) vg.findViewById(R.id.downloadlistitemButton))
							.setOnClickListener(new DeleteClickListener(pos));
					mvg[pos] = vg;
				}
				return mvg[pos];
			}

		}

		class DeleteClickListener implements android.view.View.OnClickListener {
			private final int pos;

			DeleteClickListener(int po) {
				pos = po;
			}

			@Override
			public void onClick(View view) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						Application.getContext());
				builder.setTitle("提示");
				builder.setMessage("确认删除mod?你将无法恢复！");
				builder.setPositiveButton("确定", new ConfirmDeleteListener(pos));
				builder.setNegativeButton("取消", null);
				builder.create().show();
			}

			class ConfirmDeleteListener implements DialogInterface.OnClickListener {
				private final int mpos;

				ConfirmDeleteListener(int p) {
					mpos = p;
				}

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// pos was captured when the row was first built, and it still matches
					// mclassName because this adapter is discarded after every delete. The
					// fragment's view must still exist for getView() to work here.
					DownloadListManger.remove(mclassName[mpos]);
					((ListView) DownloadList.this.getView().findViewById(R.id.downloadlistListView1)).setAdapter(new DownloadListAdapter());
				}

			}
		}
	}

	private TextView err() {
		TextView tv = new TextView(Application.getContext());
		tv.setText("下载列表为空");
		return tv;
	}
}
