/*
 * Builds a JSON array text with one object holding fileName and installPath per file, pairing the
 * two arrays by index.
 */
package com.DorriRio.modmanger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 生成mod.manifest：列出下载的每个文件及其安装路径
public class ModGenerator {
	private String[] mfiles;
	private String[] mpaths;

	public ModGenerator(String[] files, String[] installPaths) {
		mfiles = files;
		mpaths = installPaths;
	}

	public String generateManifest() throws JSONException {
		JSONArray files = new JSONArray();
		// installPaths needs at least as many entries as files, or mpaths[i] throws; any extra
		// paths are ignored.
		for (int i = 0; i < mfiles.length; i++) {
			JSONObject j = new JSONObject();
			j.put("fileName", mfiles[i]);
			j.put("installPath", mpaths[i]);
			files.put(j);
		}
		return files.toString();
	}
}
