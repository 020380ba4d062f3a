/*
 * Backs a list of mods with parallel arrays: display name, id name, info, image URL and tags, all
 * indexed by position. Each row's view is inflated once, cached, and filled again on every getView
 * call. The row's download button asks Nekwork for the mod's status. If the mod is approved, it
 * fetches the file list and starts a Downloader. Images load through the shared ImageLoader, whose
 * disk cache lives under /sdcard/WarshipGirlsRmod/cache.
 */
package com.DorriRio.modmanger;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewAdapter extends BaseAdapter {

	private String[] mnames;
	private String[] minfos;
	private String[] mrnames;
	private String[] murl;
	private String[] mtag;
	private Context context;
	private String[] mmd5;
	private ViewGroup[] itemViews;
	/**
	 * ImageLoader.getInstance returns one process-wide loader, which the constructor configures.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private boolean inited = false;


	/**
	 * getCount uses mrnames, so every other array must be at least that long.
	 */
	public ListViewAdapter(String[] mrnames, String[] mnames, String[] minfos, String[] urls, String[] tag, Context ctx) {
		if (!inited) {
			imageLoader.init(ilc());
		}
		this.mrnames = mrnames;
		this.mnames = mnames;
		this.minfos = minfos;
		this.murl = urls;
		this.mtag = tag;
		this.context = Application.getContext();
		// One cached view slot per row, sized from getCount.
		itemViews = new ViewGroup[getCount()];
	}


	public int getCount() {
		return mrnames.length;
	}


	public Object getItem(int p1) {
		return null;
	}

	public long getItemId(int p1) {
		return 0;
	}

	/**
	 * Ignores the recycled view p2 and uses its own cache slot, so each position keeps its own
	 * view. The content and listener are set again on every call.
	 */
	public View getView(int position, View p2, ViewGroup p3) {
		if(itemViews[position] == null)
		{
			LayoutInflater mInflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ViewGroup itemView = (ViewGroup) mInflate.inflate(R.layout.lists,null);
			itemViews[position] = itemView;
		}
		ViewGroup itemView = itemViews[position];
		TextView mtvt = (TextView) itemView.findViewById(R.id.listmtv);//获取mod名称控件
		mtvt.setText(mrnames[position]);//设置mod名称
		// The image loads only when a URL exists. Otherwise the image view keeps its layout
		// default.
		if (murl[position] != null) {
			ImageView simg = (ImageView) itemView.findViewById(R.id.listsiv);//获取mod截图控件
			imageLoader.displayImage(murl[position],simg,dio());//加载图片并缓存
		}
		TextView mstext = (TextView)itemView.findViewById(R.id.listsstv);//获取mod简介控件
		mstext.setText(minfos[position]);//设置mod简介
		//设置标签
		TextView tagView = (TextView)itemView.findViewById(R.id.listssitu);
		StringBuffer tags = new StringBuffer();
		tags.append("标签");
		String sm = mtag[position];
		// Turns each "@END@" separator into a comma, so "a@END@b" becomes "a,b".
		sm = sm.replaceAll("@END@",",");
		tags.append(sm);
		tagView.setText(tags.toString());
		//设置下载按钮
		Button dl = (Button)itemView.findViewById(R.id.listsButton1);
		dl.setOnClickListener(new DownloadClickListener(position));
		itemViews[position] = itemView;
		return itemViews[position];

	}
	class DownloadClickListener implements View.OnClickListener {

		private final int position;

		@Override
		public void onClick(View v) {
			try {
				// The reply must be JSON with a boolean "power" and a string "info". A missing key
				// throws, and the catch below reports it.
				String data = Nekwork.getData(mnames[position]);
				JSONObject jo = new JSONObject(data);
				boolean power = jo.getBoolean("power");
				String info = jo.getString("info");
				if (power) {
					JSONObject download = new JSONObject(Nekwork.getDownload(mnames[position]));
					JSONArray files = download.getJSONArray("filesName");
					JSONArray md5s = download.getJSONArray("md5");
					JSONArray miPth = download.getJSONArray("installPath");
					String webPath = download.getString("webPath");
					String[] mipth = new String[files.length()];
					String[] u = new String[files.length()];
					String[] name = new String[files.length()];
					mmd5 = new String[files.length()];
					for (int i = 0;i < files.length();i++) {
						mmd5[i] = md5s.getString(i);
						mipth[i] = miPth.getString(i);
						u[i] = webPath + files.getString(i);
						name[i] = files.getString(i);
					}
					// The display name becomes the download folder, and the id name is passed as
					// the class.
					new Downloader(u, name, mrnames[position], mmd5, mipth, info, mnames[position]).execute();
				} else {
					Snackbar.make(Application.getMainView(),"mod尚未通过审核！", Snackbar.LENGTH_LONG).show();
				}
			}
			catch (Throwable e) {
				// Reports any failure here as a snackbar, including JSON errors and a
				// MalformedURLException from the Downloader constructor.
				Snackbar.make(Application.getMainView(),"错误:" + e.getMessage(), Snackbar.LENGTH_LONG).show();
			}

		}

		DownloadClickListener(int pos) {
			this.position = pos;
		}

	}

	/**
	 * Turns on disk caching and shows the tno drawable when an image fails to load.
	 */
	protected DisplayImageOptions dio()
	{
		DisplayImageOptions.Builder dio = new DisplayImageOptions.Builder();
		dio.cacheOnDisk(true);
		dio.showImageOnFail(R.drawable.tno);
		return dio.build();
	}
	protected ImageLoaderConfiguration ilc()
	{
		ImageLoaderConfiguration.Builder ilb = new ImageLoaderConfiguration.Builder(Application.getContext());
		ilb.denyCacheImageMultipleSizesInMemory();
		// 5 * 6 * 1024 * 1024 is 31,457,280 bytes, which is 30 MiB.
		ilb.diskCacheSize(5 * 6 * 1024 * 1024);
		// Creates the cache directory before UnlimitedDiskCache is given it.
		File f = new File("/sdcard/WarshipGirlsRmod/cache/");
		if(!f.exists())
		{
			f.mkdirs();
		}
		ilb.discCache(new UnlimitedDiskCache(f));
		return ilb.build();
	}


}
