/*
 * Runs the app once against ModServer serving stubs/sample and prints what the screen holds,
 * reusing ModManagerTest's static helpers. It prints the toolbar title, the tab labels, the mod
 * list rows, whether the refresh button shows, every open dialog and every snackbar. It reports
 * rather than tests: its only assertion is the wait inside launch.
 */
package com.DorriRio.modmanger;

import static com.DorriRio.modmanger.ModManagerTest.launch;
import static com.DorriRio.modmanger.ModManagerTest.texts;

import android.app.Dialog;
import android.widget.ListView;

import java.io.File;
import java.util.List;

import modserver.ModServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Starts the stand-in server on stubs/sample, then the app, and prints what its screen shows (see README).
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		// serve points the JVM's HTTP proxy at this server; the folder path is relative, so it
		// resolves against the working directory the test runs in.
		ModServer server = ModManagerTest.serve(new File("stubs/sample"));
		MainActivity activity = launch();
		// Waits for the update check, so an update dialog it opens is among those printed below.
		ModManagerTest.joinUpdateCheck();
		System.out.println("toolbar: " + activity.getSupportActionBar().getTitle());
		System.out.println("tabs: " + String.join(" | ", texts(activity.getWindow().getDecorView(), R.id.tabtext)));
		if (((ListView) activity.findViewById(R.id.listviewListView1)).getAdapter() != null) // null: the list failed
			for (List<String> row : ModManagerTest.rows(activity, R.id.listviewListView1))
				System.out.println("row: " + String.join(" | ", row));
		// isShown is false when the button or any ancestor is not visible, so it reports what the
		// user sees.
		System.out.println("refresh button: " + (activity.findViewById(R.id.btrf).isShown() ? "shown" : "hidden"));
		// getShownDialogs also keeps dialogs that were since dismissed, hence the isShowing
		// filter.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				System.out.println("dialog: " + String.join(" | ", texts(d.getWindow().getDecorView())));
		for (String text : ModManagerTest.snackbars(activity))
			System.out.println("snackbar: " + text);
		server.stop();
	}
}
