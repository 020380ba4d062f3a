/*
 * Sends form-style requests to a fixed servlet address and returns the response body as text. Each
 * request body is head followed by a command name and its parameters, and sendPost sends it.
 * getData and getDownload run sendPost on a new thread, wait for it, and return the value that
 * thread stored in the shared static result field. Both are synchronized on the class, so while
 * one call waits, the other cannot start a thread that overwrites the field.
 */
package com.DorriRio.modmanger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

public class Nekwork {   
	private static String result;
	public static final String murl="http://www.server.example/servlet?";
	public static final String head="keycode=YOUR_KEYCODE&info=>";
    /**
     * Writes input as the request body, then reads the response line by line and joins the lines
     * with no separator. On any exception it prints the error and returns what was read so far,
     * which is the empty string if the failure came before reading.
     */
    public static String sendPost(String url, String input) {
        PrintWriter out = null;
        BufferedReader in = null;
        String result = "";
        try {
            URL url0 = new URL(url);
            URLConnection conn = url0.openConnection();
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // setDoOutput(true) makes the connection send a body, which turns the request into a
            // POST.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            out = new PrintWriter(conn.getOutputStream());
            out.print(input);
            out.flush();
            in = new BufferedReader(
                new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            System.out.println("发送 POST 请求出现异常！" + e);
            e.printStackTrace();
        }
        finally{
            try
			{
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
        }
        return result;
    }
	/**
	 * Runs on the caller's thread. For min 0 and max 20 the body is head followed by
	 * getMainData&min=0&max=20.
	 */
	public static String getMainData(int min,int max){
		return sendPost(murl,head+"getMainData&min="+String.valueOf(min)+"&max="+String.valueOf(max));
	}
	public static synchronized String getData(String classname){
		Thread t=new Thread(new DataRequestRunnable(classname));
		t.start();
		try
		{
			// The caller blocks until the request finishes; if interrupted, it returns whatever
			// result currently holds.
			t.join();
		}
		catch (InterruptedException e)
		{}
		return result;
	}
	public static synchronized String getDownload(String classname){
		Thread t=new Thread(new DownloadRequestRunnable(classname));
		t.start();
		try
		{
			t.join();
		}
		catch (InterruptedException e)
		{}
		return result;
	}
	private static class DataRequestRunnable implements Runnable
	{
		private final String className;
		DataRequestRunnable(String name){
			className=name;
		}
		@Override
		public void run()
		{
			result=sendPost(murl,head+"getData&className="+className);
		}

	}
	private static class DownloadRequestRunnable implements Runnable
	{
		private final String className;
		DownloadRequestRunnable(String name){
			className=name;
		}
		@Override
		public void run()
		{
			result=sendPost(murl,head+"getDownload&className="+className);
		}

	}
}
