package modserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the mod manager's server (www.server.example), which cannot be had here; the app reaches it
 * through the JVM settings http.proxyHost/http.proxyPort, so every plain-HTTP URL it opens lands here.
 * It serves the mods of a folder: one sub-folder per mod (its name is the mod's className) holding
 * mod.json {"name","by","info","tag":[...],"power":approved,"icon":file,"installPath":{file:path}},
 * the icon, and the mod's files under files/. POST /servlet answers getMainData, getData and getDownload;
 * GET serves any file of the folder, such as modmanger.update. It checks no keycode.
 */
public class ModServer {
	private final HttpServer server;
	private final File root;

	public ModServer(File root) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
			if (ex.getRequestMethod().equals("POST")) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				send(ex, 200, answer(body.substring(body.indexOf("info=>") + 6), base).getBytes(StandardCharsets.UTF_8));
				return;
			}
			File file = new File(root, ex.getRequestURI().getPath()).getCanonicalFile();
			if (file.isFile() && file.getPath().startsWith(root.getPath() + File.separator))
				send(ex, 200, Files.readAllBytes(file.toPath()));
			else
				send(ex, 404, new byte[0]);
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	// info is "<command>&key=value&..."
	private String answer(String info, String base) throws Exception {
		String[] parts = info.split("&");
		Map<String, String> args = new HashMap<>();
		for (int i = 1; i < parts.length; i++) {
			String[] kv = parts[i].split("=", 2);
			args.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		switch (parts[0]) {
			case "getMainData":
				return mainData(Integer.parseInt(args.get("min")), Integer.parseInt(args.get("max")), base);
			case "getData": {
				JSONObject mod = mod(args.get("className"));
				return new JSONObject().put("power", mod.getBoolean("power")).put("info", mod.getString("info")).toString();
			}
			case "getDownload":
				return download(args.get("className"), base);
			default:
				throw new IllegalArgumentException("unknown request " + parts[0]);
		}
	}

	// mods min..max (from 1, in name order); max -1: to the last
	private String mainData(int min, int max, String base) throws Exception {
		List<String> names = new ArrayList<>();
		for (File dir : listed(root))
			if (new File(dir, "mod.json").isFile())
				names.add(dir.getName());
		int end = max < 0 ? names.size() : Math.min(max, names.size());
		JSONArray array = new JSONArray();
		for (String className : names.subList(Math.min(Math.max(min - 1, 0), end), end)) {
			JSONObject mod = mod(className);
			array.put(new JSONObject().put("className", className).put("name", mod.getString("name"))
					.put("by", mod.getString("by")).put("info", mod.getString("info"))
					.put("icon", base + className + "/" + mod.getString("icon")).put("tag", mod.getJSONArray("tag")));
		}
		return new JSONObject().put("array", array).toString();
	}

	private String download(String className, String base) throws Exception {
		JSONObject installPaths = mod(className).getJSONObject("installPath");
		JSONArray files = new JSONArray(), md5 = new JSONArray(), paths = new JSONArray();
		for (File f : listed(new File(root, className + "/files"))) {
			files.put(f.getName());
			md5.put(md5(Files.readAllBytes(f.toPath())));
			paths.put(installPaths.getString(f.getName()));
		}
		return new JSONObject().put("filesName", files).put("md5", md5).put("installPath", paths)
				.put("webPath", base + className + "/files/").toString();
	}

	private JSONObject mod(String className) throws Exception {
		File json = new File(root, className + "/mod.json");
		if (className.contains("/") || !json.isFile())
			throw new IllegalArgumentException("no mod " + className);
		return new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
	}

	private static File[] listed(File dir) {
		File[] files = dir.listFiles();
		files = files == null ? new File[0] : files;
		Arrays.sort(files);
		return files;
	}

	private static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
