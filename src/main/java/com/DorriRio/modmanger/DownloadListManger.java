/*
 * Keeps a list of downloaded mods as a JSON array of {className, Name, Info, Path} objects in a
 * file. Every public method first calls init, which rereads the file into mj and the className
 * list marray. add and remove change mj and write the whole array back.
 */
package com.DorriRio.modmanger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadListManger {
	private static final String mfilepath = "/sdcard/WarshipGirlsRmod/downloadlist.json";
	private static File jsonfile;
	private static ArrayList<String> marray;
	private static JSONArray mj;
	private static String mjsonarraystr;
	public static void init() {
		if (marray != null)
			marray.clear();
		try {
			if (jsonfile== null) {
				jsonfile = new File(mfilepath);
			}
			
			if (!(jsonfile.getParentFile().exists()))
				jsonfile.getParentFile().mkdirs();
			FileInputStream f=new FileInputStream(jsonfile);
			// available() is taken as the file size and the file is read in one call. Any failure
			// here or in parsing, including a missing file, resets to an empty state.
			byte[] bytes=new byte[f.available()];
			f.read(bytes);
			f.close();
			mjsonarraystr=new String(bytes);
			mj=new JSONArray(mjsonarraystr);
			if (marray == null)
				marray = new ArrayList<String>(mj.length());
			for (int j = 0; j < mj.length(); j++) {
				JSONObject p = mj.getJSONObject(j);
				marray.add(j, p.getString("className"));
			}
		} catch (Throwable t) {
			mj =new JSONArray();
			marray = new ArrayList<String>(1);
		}
	}

	public static String[] getclassName() {
		init();
		String[] names = new String[marray.size()];
		for (int m = 0; m < marray.size(); m++) {
			names[m] = marray.get(m);
		}
		return names;
	}

	public static String[] getInfo() {
		init();
		String[] m = {};
		try {
			int k = mj.length();
			m = new String[k];
			for (int l = 0; l < k; l++) {
				JSONObject t = mj.getJSONObject(l);
				// An entry without Info throws after the array is allocated, so that entry and all
				// later ones stay null; getName behaves the same way for Name.
				m[l] = t.getString("Info");
			}
		} catch (Throwable s) {
		}
		return m;
	}

	public static String[] getName() {
		init();
		String[] m = {};
		try {
			int k = mj.length();
			m = new String[k];
			for (int p = 0; p < k; p++) {
				JSONObject t = mj.getJSONObject(p);
				m[p] = t.getString("Name");
			}
		} catch (Throwable s) {
			
		}
		return m;
	}

	public static void remove(String classname) {
		try {
			init();
			// indexOf gives -1 for an unknown name, and getJSONObject(-1) then throws, so nothing
			// is deleted or written.
			int pos = marray.indexOf(classname);
			String filename = mj.getJSONObject(pos).getString("Path");

			mj.remove(pos);
			// Path is resolved against the list file's folder and deleted recursively before the
			// shortened array is saved.
			delete(new File(jsonfile.getParentFile(), filename));
			FileWriter jsonWriter = new FileWriter(jsonfile);

			jsonWriter.write(mj.toString());
			jsonWriter.flush(); jsonWriter.close();
		} catch (Throwable t) {
			
		}
	}

	/**
	 * Children go first because File.delete fails on a non-empty directory.
	 */
	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File child : files)
				delete(child);
		f.delete();
	}

	public static void add(String classname, String name, String info, String filename) {
		try {
			init();
			JSONObject j = new JSONObject();
			j.put("className", classname);
			j.put("Name", name);
			j.put("Info", info);
			j.put("Path", filename);
			// Appends without checking for an existing className, so duplicates are possible and
			// remove then takes the first match.
			mj.put(mj.length(), j);
			FileWriter jsonWriter = new FileWriter(jsonfile);
			jsonWriter.write(mj.toString());
			jsonWriter.flush(); jsonWriter.close();
		} catch (Throwable t) {

		}
	}
}
