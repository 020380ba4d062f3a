/*
 * Fragment holding the main list. Each onCreateView registers a RefreshHandler with Application
 * and marks the main view as shown, a flag that the FAB poll in MainActivity reads.
 */
package com.DorriRio.modmanger;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class listview extends Fragment
{

	private ViewGroup rootView;
	private ListView listView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Application.setListViewHandler(new RefreshHandler());
		Application.setisMain(true);
		// rootView is cached across view recreation, so the list loads only on first creation;
		// later reloads arrive through RefreshHandler.
		if (rootView == null)
		{
			rootView = (ViewGroup)inflater.inflate(R.layout.listview, null);
			listView = (ListView)rootView.findViewById(R.id.listviewListView1);
			initview();
		}
		return rootView;
	}

	public void initview()
	{
		// Each load builds a new DataUpdater with the list view and the shared error handler, then
		// executes it.
		DataUpdater du=new DataUpdater(Application.getContext(), Application.getErrMsgHandler(), listView);
		du.execute();
	}

	class RefreshHandler extends Handler{

		@Override
		public void handleMessage(Message msg)
		{
			initview();	
		}
	}

}
