/*
 * Main activity. onCreate starts the notification ServiceManager and shows the Logo screen, and
 * inLogo stays set until the game page is put on screen. startHomePage starts a local HttpServer
 * over Config.homePath, registers a GameJSHandler as the page's "app" interface and loads
 * Config.homePage. gotoWebViewScreen needs two calls before the WebView appears. onActivityResult
 * routes the animation player's result back to the page, and onDestroy closes the server and
 * destroys the Logo instance.
 */
package html5.game.wrapper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import html5.game.wrapper.server.HttpServer;

import java.io.File;

import org.androidpn.client.ServiceManager;

public class HomePage extends Browser{
    private boolean canGotoWebview=false;
	private boolean inLogo = false;
	private HttpServer server = null;
	private GameJSHandler jsHandler=null;

    public static final int REQUEST_CODE_START = 0;
    public static final int REQUEST_CODE_ANIM_END = 1;
    public static final int UPDATE_PROCESS = 2;
    public static final int FORCE_BREAK = 3;
	
	public Logo logo;
	private AlertDialog exitDialog;
    protected ServiceManager m_serviceManager;
    private static final int MENU_REFRESH = 0;
    public static final int MENU_SETTING = 1;
    public static final int MENU_EXIT = 10;

	/**
	 * Left empty, so the Logo screen stays up while the first page loads.
	 */
	@Override
	public void gotoLoadingProgressScreen()
	{
		//don't set loading screen.
	}
	
	@Override
	public void gotoWebViewScreen()
	{
		// Browser.endLoadDocument makes the first call when the first page finishes. That call
		// only starts the Logo's script-loading display and arms the flag; the next call clears
		// inLogo and shows the WebView container.
		if (!canGotoWebview) {
			logo.showScriptLoading();
			canGotoWebview = true;
		} else {
			inLogo = false;
			setContentView(container);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_ANIM_END && resultCode == DomAnimationPlayer.RESULT_CODE) {
			jsHandler.onAnimationPlayerEnd();
		} else if(requestCode == 100) {
			File file = new File(Config.sdcardPath + "/fifa_wrapper.apk");
			if(file.exists()) {
				file.delete();
			}
			if(Logo.instance != null)
				Logo.instance.sendEmptyMessage(0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	m_serviceManager = new ServiceManager(this);
    	m_serviceManager.setNotificationIcon(R.drawable.notification);
    	m_serviceManager.startService(this);
    	inLogo = true;
      	logo = Logo.getInstance();
      	logo.show(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean supRetVal = super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh);
        menu.add(0, MENU_EXIT, 0, R.string.menu_exit);
        return supRetVal;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// server stays null unless startHomePage has run.
		if (null != server)
			server.close();
		Logo.DestroyInstance();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EXIT:
			showExitDialog();
			break;
		case MENU_REFRESH:
			reload();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// ispush is set while the activity is paused and cleared again in onStart.
		if(Logo.instance!=null)
			Logo.instance.ispush = true;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean supRetVal = super.onPrepareOptionsMenu(menu);
		// Returning false hides the options menu while the Logo screen is showing.
		return inLogo ? false : supRetVal;
	}

	@Override
	protected void onStart() {
		super.onStart();
		m_serviceManager.updateSharedPrefs(this);
		if(Logo.instance!=null)
			Logo.instance.ispush = false;
	}

	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.exit_dialog)
				.setCancelable(true)
				.setPositiveButton(R.string.button_exit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (exitDialog != null)
									exitDialog.dismiss();
								logo.endTouchScreen();
								HomePage.this.finish();
							}
						})
				.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		exitDialog = builder.create();
		exitDialog.show();
	}

	public void startHomePage(){
		// Starts the local server over Config.homePath before loading Config.homePage, a localhost
		// address. The interface is added before the load so the first page sees it.
		server = HttpServer.create(new File(Config.homePath));
		jsHandler=new GameJSHandler(HomePage.this);
		webview.addJavascriptInterface(jsHandler, "app");
		this.load(Config.homePage);
	}
}
