/*
 * Activity that plays one local animation page. onCreate reads the url extra, splits its query
 * into params and loads the page part from the local home address. backToHome posts a message
 * whose handler blanks the page, sets RESULT_CODE and finishes. HomePage reports that result to
 * the game page as the end of the animation.
 */
package html5.game.wrapper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import java.util.HashMap;

public class DomAnimationPlayer extends Browser {

	public static final int MENU_EXIT = 10;
	private static final int MENU_REFRESH = 0;
	public static final int MENU_JUMP = 9;

	HashMap<String, String> params = new HashMap<String, String>();

	private String url;

	private Handler handler;

	public static final int RESULT_CODE = 2;

	public void backToHome() {
		handler.sendEmptyMessage(1);
	}

	public void addNewParam(String param) {
		// Splits at the first '=': "a=b=c" gives key a and value b=c, and "flag" gives value "". A
		// repeated key keeps its last value.
		int equal = param.indexOf('=');
		String key = equal < 0 ? param : param.substring(0, equal);
		String value = equal < 0 ? "" : param.substring(equal + 1, param.length());
		params.put(key, value);
	}

	@Override
	public void endLoadDocument()
	{
		super.endLoadDocument();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//add js persistent obj here.
		webview.addJavascriptInterface(new AnimationPlayerJSHandler(this), "app");
		url = getIntent().getStringExtra("url");
		// The handler belongs to the main thread, so backToHome may be called from any thread
		// while the finishing steps run here.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					load("about:blank");
					setResult(RESULT_CODE);
					finish();
				}
			}

		};

		try {
			// For example, "anim/intro.html?x=1&y" loads Config.homeDir + "/anim/intro.html" with
			// params x=1 and y empty. Any exception, such as one from a missing extra, skips the
			// load.
			int queryStart = url.indexOf('?');
			String page = queryStart < 0 ? url : url.substring(0, queryStart);
			String[] pairs=queryStart < 0 ? new String[0] : url.substring(queryStart + 1).split("&");
			for (int i = 0; i < pairs.length; i++) {
				addNewParam(pairs[i]);
			}
			load(Config.homeDir + "/" + page);
		} catch (Exception e) {
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		boolean supRetVal = super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_JUMP, 0, R.string.menu_jump);
		return supRetVal;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_JUMP:
			backToHome();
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

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Updates shared preferences through the home page's service manager, but only while a
		// Logo instance exists.
		if (Logo.instance != null)
			Logo.instance.home.m_serviceManager.updateSharedPrefs(this);
	}

	@Override
	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.back_home)
				.setCancelable(true)
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								backToHome();
							}
						})
				.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.create().show();
	}
}
