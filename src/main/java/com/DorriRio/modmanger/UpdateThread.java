/*
 * Background check that downloads a text file, decodes it as GBK, splits it on @NOINS@ and
 * compares the version field with currver. When they differ, it posts url@NOINS@notes to
 * MainActivity.updateHandler, which shows the update dialog.
 */
package com.DorriRio.modmanger;

import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class UpdateThread extends Thread
{
	private static final String currver="1.0.1";
	private static final String updateUrl="http://www.server.example/modmanger.update";
	private static final int[] newVersionIndices = new int[]{
		1,3,5
	};
	private static final int[] defaultIndices = new int[]{
		0,2,4
	};
	private static final boolean alpha=true;
	private int[] fieldIndices;
	@Override
	public void run()
	{
		if(alpha){
		try
		{URL updatejar=new URL(updateUrl);
			
			InputStream inp=updatejar.openStream();
			ByteArrayOutputStream bo=new ByteArrayOutputStream();
			byte[] buffer=new byte[1024];
			int b;
			while ((b=inp.read(buffer))!=-1){
				bo.write(buffer,0,b);
			}
			bo.flush();
			inp.close();
			String data=new String(bo.toByteArray(),"GBK");
			String[] splited=data.split("@NOINS@");
			// Picks fields 1, 3 and 5 as version, notes and URL. A file with fewer than six fields
			// throws, and the catch below swallows the error silently.
			fieldIndices=newVersionIndices;
			String ver=splited[fieldIndices[0]];
			String upd=splited[fieldIndices[1]];
			String url=splited[fieldIndices[2]];
			// Any mismatch triggers the prompt, not only a higher version; a file reporting 1.0.0
			// would also be reported.
			if(!currver.equals(ver)){
				Message msg=MainActivity.updateHandler.obtainMessage(0,url+"@NOINS@"+upd);
				MainActivity.updateHandler.sendMessage(msg);
			}
		}
		catch (Throwable e){}
		}
	}
	
}
