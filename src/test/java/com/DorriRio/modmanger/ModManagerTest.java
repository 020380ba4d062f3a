/*
 * Drives MainActivity under Robolectric against a ModServer serving each test's temporary folder,
 * and checks what the user sees and what lands on disk. setUp routes all plain HTTP to that server
 * through serve; each test builds server content with mod, calls start, then acts through tab,
 * button, click and dialogWith, which all idle the main looper so posted work runs. Work finishing
 * on other threads is awaited with idleUntil. tearDown stops the server and deletes the fixed mod
 * folder, which lies outside the temporary folder and so would otherwise carry over into the next
 * test.
 */
package com.DorriRio.modmanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import modserver.ModServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

// What the app does, each from MainActivity's start, its server being the stand-in on a folder of this test's own.
@RunWith(RobolectricTestRunner.class)
public class ModManagerTest {
	/**
	 * The folder the tests expect downloads, mod.manifest, mod.info and downloadlist.json in.
	 */
	static final File MODS = new File("/sdcard/WarshipGirlsRmod");
	/**
	 * A fresh empty root per test, so mods made in one test are never served in another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ModServer server;
	/**
	 * Set by start; a test that calls start twice acts on the second activity from then on.
	 */
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// The proxy properties are JVM-wide, so this replaces the port left by any earlier serve.
		server = serve(folder.getRoot());
		// a new process: no snackbar queued
		ReflectionHelpers.setStaticField(Class.forName("android.support.design.widget.SnackbarManager"), "snackbarManager", null);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		delete(MODS);
		new File("/sdcard/err.txt").delete();
	}

	@Test
	public void startShowsToolbarTabsAndFab() {
		start();
		assertEquals("Mod管理器", activity.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("主界面", "下载列表"), texts(activity.getWindow().getDecorView(), R.id.tabtext));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btrf).getVisibility());
	}

	@Test
	public void browseShowsEachModOfTheServer() throws Exception {
		mod("a", "蓝色涂装", true, "x.txt");
		File b = mod("b", "语音包", true, "y.txt");
		// Only b gets an icon file; mod writes "icon.png" into every mod.json, so a's icon URL
		// gets a 404 from ModServer.
		Files.copy(new File("stubs/sample/voice/icon.png").toPath(), new File(b.getParentFile(), "icon.png").toPath());
		start();
		// Each row holds name, info, the two tags from mod joined by a comma, and the button text,
		// as texts gathers them depth first.
		assertEquals(Arrays.asList(Arrays.asList("蓝色涂装", "蓝色涂装的说明", "标签涂装,a", "下载"),
				Arrays.asList("语音包", "语音包的说明", "标签涂装,b", "下载")), rows(R.id.listviewListView1));
		assertEquals(R.drawable.tno, iconResource(0)); // a has no icon on the server
		assertEquals(-1, iconResource(1)); // b's own icon
	}

	@Test
	public void serverDownGivesSnackbarAndClosesProgress() {
		server.stop();
		// setupActivity instead of launch, so the wait below asks for the snackbar alone rather
		// than a list or a snackbar.
		activity = Robolectric.setupActivity(MainActivity.class);
		assertTrue(idleUntil(() -> !snackbars(activity).isEmpty()));
		assertNull(((ListView) activity.findViewById(R.id.listviewListView1)).getAdapter());
		// The latest dialog, opened during the launch, must have been closed once the error was
		// shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void refreshShowsAModAddedOnTheServer() throws Exception {
		mod("a", "蓝色涂装", true, "x.txt");
		start();
		// The second start builds a new activity, so the refresh below goes through views that
		// were never used before.
		start(); // a new activity and list fragment, as after a rotation
		// b is added only after both lists loaded, so only the refresh can make it appear.
		mod("b", "语音包", true, "y.txt");
		activity.findViewById(R.id.btrf).performClick();
		ListView list = (ListView) activity.findViewById(R.id.listviewListView1);
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 2));
		assertEquals("语音包", rows(R.id.listviewListView1).get(1).get(0));
	}

	@Test
	public void fabHidesOnTheDownloadList() {
		start();
		tab(1);
		// Runs main-looper work delayed by up to a second, so the button's hide or show has
		// settled before isShown is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(activity.findViewById(R.id.btrf).isShown());
		tab(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.findViewById(R.id.btrf).isShown());
	}

	@Test
	public void downloadWritesFilesManifestAndInfo() throws Exception {
		// served holds x.txt and y.txt, containing "x.txt of a" and "y.txt of a".
		File served = mod("a", "蓝色涂装", true, "x.txt", "y.txt");
		start();
		download(0);
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("下载中"));
		File dir = new File(MODS, "蓝色涂装");
		for (String f : new String[] { "x.txt", "y.txt" })
			assertTrue(Arrays.equals(Files.readAllBytes(new File(served, f).toPath()), Files.readAllBytes(new File(dir, f).toPath())));
		JSONArray manifest = new JSONArray(read(new File(dir, "mod.manifest")));
		// Both entries get assets/a because mod maps every file to "assets/" + className; x comes
		// before y because ModServer sorts the file listing. org.json's toString writes "/" as
		// "\/", hence the escaped slash.
		assertEquals("[{\"fileName\":\"x.txt\",\"installPath\":\"assets\\/a\"},{\"fileName\":\"y.txt\",\"installPath\":\"assets\\/a\"}]",
				manifest.toString());
		assertEquals("蓝色涂装的说明", read(new File(dir, "mod.info")));
	}

	@Test
	public void modNotApprovedIsNotDownloaded() throws Exception {
		mod("a", "测试mod", false, "x.txt");
		start();
		// Clicks the row's download button; the snackbar it leads to is posted to the main looper,
		// hence the idle.
		button(R.id.listviewListView1, 0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("mod尚未通过审核！"), snackbars(activity));
		assertFalse(new File(MODS, "测试mod").exists());
	}

	@Test
	public void wrongMd5IsReported() throws Exception {
		mod("a", "蓝色涂装", true, "x.txt");
		start();
		// Downloader is built by hand so the md5 passed in is not the one the server would send.
		// execute().get() blocks until the background work ends, and the idle below then runs what
		// it posted to the main looper.
		new Downloader(new String[] { "http://www.server.example/a/files/x.txt" }, new String[] { "x.txt" }, "蓝色涂装",
				new String[] { "00000000000000000000000000000000" }, new String[] { "assets" }, "", "a").execute().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("校验文件:x.txt时出错"), snackbars(activity));
		// No entry was recorded for the failed download.
		assertEquals(0, DownloadListManger.getclassName().length);
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		start();
		CountDownLatch cancelled = new CountDownLatch(1);
		// Each request blocks on the latch, so the download is still waiting for x.txt when cancel
		// is clicked.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // sends x.txt once cancelled
		slow.createContext("/", ex -> {
			try {
				cancelled.await();
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, 3);
			ex.getResponseBody().write("abc".getBytes());
			ex.close();
		});
		slow.start();
		Downloader task = new Downloader(new String[] { "http://127.0.0.1:" + slow.getAddress().getPort() + "/x.txt" },
				new String[] { "x.txt" }, "蓝色涂装", new String[] { "900150983cd24fb0d6963f7d28e17f72" }, new String[] { "assets" }, "", "a");
		task.execute();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog naming x.txt shows that the download has reached that file.
		assertTrue(idleUntil(() -> texts(dialog.getWindow().getDecorView()).contains("x.txt")));
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		// Released only after the cancel click, so the response arrives at a task already
		// cancelled.
		cancelled.countDown();
		assertTrue(idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED));
		slow.stop(0);
		// Neither a completion nor an error snackbar may appear after a cancel.
		assertTrue(snackbars(activity).isEmpty());
		assertEquals(0, DownloadListManger.getclassName().length);
	}

	@Test
	public void downloadListShowsDownloadedModsOrSaysEmpty() throws Exception {
		mod("a", "蓝色涂装", true, "x.txt");
		start();
		tab(1);
		// With nothing downloaded the list holds a single row carrying only the empty-list text.
		assertEquals(Arrays.asList(Arrays.asList("下载列表为空")), rows(R.id.downloadlistListView1));
		tab(0);
		download(0);
		tab(1);
		// Name, info and the delete button's text, read from the row the adapter builds.
		assertEquals(Arrays.asList(Arrays.asList("蓝色涂装", "蓝色涂装的说明", "删除")), rows(R.id.downloadlistListView1));
	}

	@Test
	public void deleteAsksThenRemovesEntryAndFolder() throws Exception {
		mod("a", "蓝色涂装", true, "x.txt");
		start();
		download(0);
		tab(1);
		File list = new File(MODS, "downloadlist.json"), dir = new File(MODS, "蓝色涂装");
		button(R.id.downloadlistListView1, 0).performClick();
		click(dialogWith("确认删除mod?你将无法恢复！"), DialogInterface.BUTTON_NEGATIVE);
		// The negative button keeps both the list entry and the files.
		assertEquals(1, new JSONArray(read(list)).length());
		assertTrue(new File(dir, "x.txt").exists());
		button(R.id.downloadlistListView1, 0).performClick();
		click(dialogWith("确认删除mod?你将无法恢复！"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, new JSONArray(read(list)).length());
		assertFalse(dir.exists());
	}

	@Test
	public void updateCheckOffersOnlyAnotherVersion() throws Exception {
		File update = new File(folder.getRoot(), "modmanger.update");
		// ModServer returns this file on a plain GET; rewriting it and starting a fresh activity
		// makes the next check read the new text.
		write(update, "ver@NOINS@1.0.1@NOINS@notes@NOINS@无@NOINS@url@NOINS@http://www.server.example/same.apk", "GBK");
		start();
		joinUpdateCheck();
		// dialogWith returns null when no showing dialog carries the text, so this asserts no
		// offer was made.
		assertNull(dialogWith("检测到新版本"));
		write(update, "ver@NOINS@1.0.2@NOINS@notes@NOINS@修复下载@NOINS@url@NOINS@http://www.server.example/new.apk", "GBK");
		start();
		joinUpdateCheck();
		Dialog offer = dialogWith("检测到新版本");
		assertTrue(texts(offer.getWindow().getDecorView()).contains("修复下载"));
		click(offer, DialogInterface.BUTTON_POSITIVE);
		// Robolectric records started intents instead of running them; this reads the one the
		// positive button started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.server.example/new.apk", intent.getDataString());
	}

	@Test
	public void exitAsksFirst() {
		start();
		shadowOf(activity).clickMenuItem(R.id.menu1);
		click(dialogWith("确认退出？"), DialogInterface.BUTTON_NEGATIVE);
		// ShadowProcess records killProcess calls instead of ending the JVM, so both outcomes can
		// be checked in one run.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		shadowOf(activity).clickMenuItem(R.id.menu1);
		click(dialogWith("确认退出？"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void uncaughtExceptionLeavesItsStackTrace() throws Exception {
		start();
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("crash on a worker");
		});
		// Nothing catches the exception on this thread, so it reaches the default uncaught
		// exception handler.
		thread.start();
		thread.join();
		File[] logs = activity.getDir("error", Context.MODE_PRIVATE).listFiles();
		assertEquals(1, logs.length);
		// printStackTrace writes the exception's toString and then lines starting with a tab and
		// "at ", which is the form checked here.
		assertTrue(read(logs[0]).contains("java.lang.IllegalStateException: crash on a worker\n\tat "));
	}

	/**
	 * HttpURLConnection reads the proxy properties on each connection, so every later plain-HTTP
	 * URL reaches this server whatever its host. ModServer takes its base from the Host header, so
	 * the icon and file URLs it returns keep the requested host and come back through the proxy.
	 */
	static ModServer serve(File root) throws Exception {
		ModServer server = new ModServer(root);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	// Launches the app and waits until the mod list or its error is shown
	static MainActivity launch() {
		// setupActivity runs create, start and resume, but the list or its error arrives
		// afterwards, hence the wait; the test fails if neither appears within 10 s.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.listviewListView1);
		assertTrue(idleUntil(() -> list.getAdapter() != null || !snackbars(activity).isEmpty()));
		return activity;
	}

	private void start() {
		activity = launch();
	}

	// Runs the main looper until cond holds, while the app's threads work; false after 10 s
	static boolean idleUntil(BooleanSupplier cond) {
		// Checks after each idle, then sleeps 20 ms, so at most about 500 rounds fit in the 10000
		// ms; an interrupt ends the wait with false.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			// Runs whatever other threads have posted to the main looper by now, such as the
			// result of a background task.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Depth first, and only non-empty texts; Button extends TextView, so button labels are
	 * included.
	 */
	static List<String> texts(View v) {
		List<String> texts = new ArrayList<>();
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return texts;
	}

	static List<String> snackbars(MainActivity activity) {
		// The design library's snackbar text id; the list is empty while no snackbar is attached
		// to the window.
		return texts(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
	}

	// The texts of the views with this id
	static List<String> texts(View v, int id) {
		List<String> texts = new ArrayList<>();
		if (v.getId() == id)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) v).getChildAt(i), id));
		return texts;
	}

	// Each row of a list as its adapter makes it: its texts, buttons included
	static List<List<String>> rows(MainActivity activity, int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		ListAdapter adapter = list.getAdapter();
		List<List<String>> rows = new ArrayList<>();
		// getView with a null convertView builds a fresh row for each position, so rows never have
		// to be laid out by the ListView; a null adapter throws here, which is why Launch checks
		// for it first.
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(texts(adapter.getView(i, null, list)));
		return rows;
	}

	private List<List<String>> rows(int listId) {
		return rows(activity, listId);
	}

	// The resource a row's icon was made from once it shows: -1 for an image the server sent
	private int iconResource(int row) {
		ListView list = (ListView) activity.findViewById(R.id.listviewListView1);
		// A fresh row, whose image is set later, hence the wait; the shadow's getCreatedFromResId
		// is -1 for a drawable not made from a resource.
		ImageView icon = (ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.listsiv);
		assertTrue(idleUntil(() -> icon.getDrawable() != null));
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private void tab(int index) {
		((FragmentTabHost) activity.findViewById(R.id.tb)).setCurrentTab(index);
		// Lets the tab switch and its fragment finish, so the new tab's views can be found.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View button(int listId, int row) {
		ListView list = (ListView) activity.findViewById(listId);
		View item = list.getAdapter().getView(row, null, list);
		// Any list but the mod list is taken to be the download list.
		return item.findViewById(listId == R.id.listviewListView1 ? R.id.listsButton1 : R.id.downloadlistitemButton);
	}

	private void download(int row) {
		button(R.id.listviewListView1, row).performClick();
		// Waits for the completion snackbar; fails after 10 s.
		assertTrue(idleUntil(() -> snackbars(activity).contains("下载完成")));
	}

	// The newest dialog on screen that shows this text, or null
	private static Dialog dialogWith(String text) {
		// Idles first so dialogs just posted are open. getShownDialogs keeps the order they were
		// shown in, so the last match kept is the newest.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text))
				found = d;
		return found;
	}

	private static void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void joinUpdateCheck() throws InterruptedException {
		// getAllStackTraces lists only live threads, so an update check already finished is
		// skipped; the idle then shows any dialog it posted.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof UpdateThread)
				t.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// A mod on the server: approved or not, with files of its own text, each installed to assets/<className>
	private File mod(String className, String name, boolean power, String... files) throws Exception {
		// mod("a", "N", true, "x.txt") makes a/files/x.txt holding "x.txt of a" and a/mod.json
		// with installPath {"x.txt":"assets/a"}, and returns the files folder.
		File dir = new File(folder.getRoot(), className + "/files");
		dir.mkdirs();
		JSONObject paths = new JSONObject();
		for (String f : files) {
			write(new File(dir, f), f + " of " + className, "UTF-8");
			paths.put(f, "assets/" + className);
		}
		write(new File(dir.getParentFile(), "mod.json"), new JSONObject().put("name", name).put("by", "tester")
				.put("info", name + "的说明").put("tag", new JSONArray().put("涂装").put(className)).put("power", power)
				.put("icon", "icon.png").put("installPath", paths).toString(), "UTF-8");
		return dir;
	}

	private static void write(File f, String text, String charset) throws Exception {
		Files.write(f.toPath(), text.getBytes(Charset.forName(charset)));
	}

	/**
	 * Always decodes as UTF-8, whatever charset the file was written with.
	 */
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static void delete(File dir) throws Exception {
		if (dir.exists())
			try (Stream<Path> files = Files.walk(dir.toPath())) {
				// Reverse path order puts every file before its folder, since File.delete fails on
				// a folder that still has contents; failed deletes are ignored.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
	}
}
