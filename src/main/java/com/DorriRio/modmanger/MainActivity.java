/*
 * Hosts the main screen. onCreate registers this activity and its views with Application, builds
 * one tab for each entry of Application.frags, and wires a floating button that asks the list
 * fragment to reload. Static handlers created here on the main thread let other classes reach the
 * UI. UpdateThread posts to updateHandler, errmsgHandler is handed to Application for error
 * snackbars, and fabHandler receives show and hide messages from a poll that repeats itself. The
 * handlers must exist before UpdateThread starts, so the thread is launched last.
 */
package com.DorriRio.modmanger;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity
{
    private DataUpdater dataUpdater;
    private LayoutInflater layoutInflater;
    private LinearLayout mainLayout;
    private Toolbar toolbar;
    private android.support.v7.app.AlertDialog dialog0;
    private android.support.v7.app.AlertDialog.Builder dialogbd0;
    private FragmentTabHost tabHost;
    /**
     * Public and static so UpdateThread can post to it; it stays null until onCreate assigns it.
     */
    public static Handler updateHandler;
    public static Handler fabHandler;
    public static Handler errmsgHandler;

    /**
     * tag() and frag() are read in parallel by index, so Application.tags must have at least as
     * many entries as Application.frags.
     */
    private String[] tag(){
	return Application.tags;
    }
    private Class[] frag(){
	return Application.frags;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		adrt.ADRTLogCatReader.onContext(this, "com.aide.ui");
	super.onCreate(savedInstanceState);
	// Set before anything else so that later calls to Application.getContext(), such as the one in
	// the update dialog, get this activity.
	Application.setContext(this);
	ExceptionHandler handler = ExceptionHandler.getInstance();
	handler.init(this);

	setContentView(R.layout.main);	
	layoutInflater = LayoutInflater.from(this);
	mainLayout=(LinearLayout)findViewById(R.id.mll);
	toolbar = (Toolbar)findViewById(R.id.toolbar);
	tabHost = (FragmentTabHost)findViewById(R.id.tb);
	
	errmsgHandler=new SnackbarHandler();
	Application.setErrMsgHandler(errmsgHandler);
	toolbar.setFitsSystemWindows(true);
	toolbar.setTitleTextColor(Color.WHITE);
	toolbar.setBackgroundColor(0xff006CFF);
	setSupportActionBar(toolbar);
	Application.setMainView(mainLayout);
	// Each tab's fragment is placed into the container mainRelativeLayout1, and setup must run
	// before any addTab call.
	tabHost.setup(this, getSupportFragmentManager(), R.id.mainRelativeLayout1);
	// Tab i uses tag()[i] as both its tag and its label, paired with the fragment class frag()[i].
	for (int i = 0; i < frag().length; i++)
		{
			TabHost.TabSpec spec = tabHost.newTabSpec(tag()[i]).setIndicator(getItemView(i));
			tabHost.addTab(spec, frag()[i], null);           
        }
	FloatingActionButton button=(FloatingActionButton) findViewById(R.id.btrf);
	button.setOnClickListener(new RefreshClickListener());
	button.setFitsSystemWindows(true);

	// Created here on the main thread, so messages sent from UpdateThread are handled on the UI
	// thread.
	updateHandler=new UpdateHandler();
	fabHandler=new FabToggleHandler(button);
	// Starts the poll loop; FabPollRunnable reposts itself, so this single post keeps it running.
	fabHandler.post(new FabPollRunnable());
	Application.setTabHost(tabHost);
	// Started only after updateHandler is assigned, because the thread sends its result to that
	// handler.
	UpdateThread updateThread=new UpdateThread();
	updateThread.start();
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	getMenuInflater().inflate(R.menu.menu, menu);
	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	switch (item.getItemId()) {
	    case R.id.menu1:
		//点击Option菜单退出选项时执行的动作
		AlertDialog.Builder dialog=new AlertDialog.Builder(this);
		dialog.setTitle("提示");
		dialog.setMessage("确认退出？");
		dialog.setNegativeButton("取消", null);
		dialog.setPositiveButton("退出", new ExitClickListener());
		dialog.create().show();
		break;  
	    default:
		break;
	}
	return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a tab indicator by inflating layout other and setting its tabtext to the tag at
     * position. The view is inflated without a parent, so the tab host supplies its layout.
     */
    private View getItemView(int position) {
	ViewGroup group = (ViewGroup) layoutInflater.inflate(R.layout.other, null);
	TextView textView = (TextView) group.findViewById(R.id.tabtext);
	textView.setText(tag()[position]);
	return group;
    }

	
    /**
     * Looks up the status bar height by its framework resource name. When that resource is not
     * found, resourceId is 0, the lookup is skipped and the method returns 0.
     */
    public int getStatusBarHeight() {
	int result = 0;
	int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	if (resourceId > 0) {
	    result = getResources().getDimensionPixelSize(resourceId);
	}
	return result;
    }

	private class ExitClickListener implements DialogInterface.OnClickListener
	{

		@Override
		public void onClick(DialogInterface p1, int p2)
		{
			// Ends the whole process at once instead of finishing the activity, so lifecycle
			// callbacks such as onDestroy do not run.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
    private class RefreshClickListener implements View.OnClickListener
    {

	@Override
	public void onClick(View p1)
	{
	    // The listview fragment's handler reloads its data on any message, so the value 0 carries
	    // no meaning.
	    Application.getListViewHandler().sendEmptyMessage(0);
	}
	}
	
    // Polls every 40 ms whether the main list is shown and toggles the FAB accordingly
    private class FabPollRunnable implements Runnable
    {

	@Override
	public void run()
	{
	    if (Application.getisMain()){
		fabHandler.sendEmptyMessage(1);
	    }
	    else {
		    fabHandler.sendEmptyMessage(0);}
	    // Reschedules itself every 40 ms with no stop condition in this class, so the FAB follows
	    // changes to Application.getisMain() within about that delay.
	    fabHandler.postDelayed(this,40);
	}
	private class PollDelayRunnable implements Runnable{

	    @Override
	    public void run()
	    {
	    	try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				
			}	
		}
	    	
	}
	}
	private class FabToggleHandler extends Handler
    {
	private final FloatingActionButton fab;

	FabToggleHandler(FloatingActionButton btrf)
	{
	    fab = btrf;
	}

	@Override
	public void handleMessage(Message msg)
	{
	    // Message 1 shows the button, 0 hides it, and any other value leaves it unchanged.
	    switch (msg.what)
	    {
		case 0:
		    fab.hide();
		    break;
		case 1:
		    fab.show();
	    }

	}
	}
	
    private class UpdateHandler extends Handler{

	public void handleMessage(Message msg)
	{
	    // Expects obj in the form url@NOINS@text, as built by UpdateThread; split[1] exists only
	    // if that separator is present.
	    String[] split = msg.obj.toString().split("@NOINS@");
	    String url=split[0];
	    String msg1=split[1];
	    // After onCreate, Application.getContext() is this activity, so the dialog attaches to the
	    // main screen.
	    AlertDialog.Builder ad=new AlertDialog.Builder(Application.getContext());
	    ad.setTitle("检测到新版本");
	    ad.setMessage(msg1);
	    ad.setNegativeButton("取消",null);
	    ad.setPositiveButton("更新",new UpdateClickListener(url));
	    ad.show();
	}
	private class UpdateClickListener implements android.content.DialogInterface.OnClickListener{
		private final String url;
			UpdateClickListener(String s){
				url=s;
			}
	    @Override
	    public void onClick(DialogInterface p1, int p2)
	    {
			// Opens the update URL with the standard VIEW action, which lets the system choose an
			// app that handles the link.
			Intent intent = new Intent();        
			intent.setAction("android.intent.action.VIEW");    
			Uri content_url = Uri.parse(url);   
			intent.setData(content_url);  
			startActivity(intent);
	    }

	}

	}
	
    /**
     * Uses the same mapping as FabToggleHandler: 1 shows the button and 0 hides it.
     */
    private class FabStateHandler extends Handler {
        private final FloatingActionButton fab;
        public FabStateHandler(FloatingActionButton button)
        {
            fab = button;
        }


        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case 0:
                    fab.hide();
                    break;
                case 1:
                    fab.show();
                    break;
            }

        }
        private class FabDelayRunnable implements Runnable{
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(150);
                }
                catch (InterruptedException e)
                {}
            }
        }
    }
	
    class SnackbarHandler extends Handler
    {
	@Override
	public void handleMessage(Message msg)
	{
	    // Shows msg.obj as text on the main layout; obj must be non-null because toString is
	    // called on it.
	    Snackbar.make(mainLayout, msg.obj.toString(), Snackbar.LENGTH_LONG).show();
	}

    }
}
