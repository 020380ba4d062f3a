package adrt;

import android.content.Context;

/**
 * Stand-in for the log reader of the IDE the app was written in (AIDE), which is not to be had here.
 * The IDE uses it to show a running app's log; outside that IDE it does nothing.
 */
public class ADRTLogCatReader {
	public static void onContext(Context context, String idePackage) {
	}
}
