/*
 * Runs the splash as a main-looper Handler singleton. show() lays out the splash and, with storage
 * mounted, sets the paths and starts a worker thread. That thread reads the server's version XML
 * and either asks for UpdateManager or syncs the game files with the remote manifest before
 * posting START_HOME_PAGE. Results and failures come back as message codes handled on the main
 * thread. After startTouchScreen, a logo click opens the web view screen.
 */
package html5.game.wrapper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * The splash: checks the version file, has UpdateManager update the APK when a newer one is out,
 * brings the game's files up to date, starts the home page and waits for a touch.
 */
public class Logo extends Handler {

	public static class ApkInfo {
		public String apkName;
		public String resUrl;
	}

	public static final int START_UPDATE_MANAGER = 1;
	public static final int START_HOME_PAGE = 2;
	public static final int SHOW_STATUS = 3;
	public static final int FILE_DAMAGED = 35;

	/**
	 * handleMessage and updateResource compare against this, so a Logo dropped by DestroyInstance
	 * ignores late messages and stops fetching.
	 */
	public static Logo instance = null;

	public static Logo getInstance() {
		if (instance == null)
			instance = new Logo();
		return instance;
	}

	/**
	 * Clearing the queue drops status updates and the posted touch runnable; nulling the field
	 * makes the worker return false at its next file.
	 */
	public static void DestroyInstance() {
		if (instance != null)
			instance.removeCallbacksAndMessages(null);
		instance = null;
	}

	public HomePage home;
	public ApkInfo m_apkInfo = new ApkInfo();
	public boolean ispush = false;
	private TextView m_status;
	private boolean m_touch = false;

	/**
	 * Bound to the main looper so handleMessage runs on the UI thread even when the worker thread
	 * sends.
	 */
	private Logo() {
		super(Looper.getMainLooper());
	}

	public void show(HomePage home) {
		this.home = home;
		home.setContentView(R.layout.logo);
		m_status = (TextView) home.findViewById(R.id.status);
		home.findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (m_touch)
					Logo.this.home.gotoWebViewScreen();
			}
		});
		// Without mounted storage, code 32 shows the no_sdcard dialog and no paths are set.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			sendEmptyMessage(32);
			return;
		}
		Config.sdcardPath = Environment.getExternalStorageDirectory().getPath();
		Config.homePath = Config.sdcardPath + "/fifa_wrapper/";
		m_status.setText(R.string.check_version);
		runInBackground(true);
	}

	public void showScriptLoading() {
		m_status.setText(R.string.loading);
	}

	/**
	 * Called on the page script's thread.
	 */
	public void startTouchScreen() {
		// Views may only be touched on the main thread, so the status text and m_touch are set
		// there together.
		post(new Runnable() {
			public void run() {
				m_status.setText(R.string.touch_screen);
				m_touch = true;
			}
		});
	}

	public void endTouchScreen() {
		m_touch = false;
	}

	@Override
	public void handleMessage(Message msg) {
		if (instance != this)
			return;
		int text;
		switch (msg.what) {
		// Passing false skips checkVersion, so the worker goes straight to updateResource.
		case 0: // the installer returned
			runInBackground(false);
			return;
		case START_UPDATE_MANAGER:
			home.startActivity(new Intent(home, UpdateManager.class));
			return;
		case START_HOME_PAGE:
			home.startHomePage();
			return;
		case SHOW_STATUS:
			m_status.setText((String) msg.obj);
			return;
		case 25:
			text = R.string.net_error;
			break;
		case 26:
			text = R.string.download_cancel;
			break;
		case 32:
			text = R.string.no_sdcard;
			break;
		case 33:
			text = R.string.sdcard_full;
			break;
		case FILE_DAMAGED:
			text = R.string.file_damaged;
			break;
		// Any code not listed, 34 included, falls to server_no_response.
		default: // 34
			text = R.string.server_no_response;
		}
		new AlertDialog.Builder(home).setMessage(text).setCancelable(false)
				.setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						home.finish();
					}
				}).show();
	}

	private void runInBackground(final boolean checkVersion) {
		new Thread() {
			public void run() {
				try {
					// A false from updateResource sends nothing, as FILE_DAMAGED was already sent
					// or the splash was dropped. An exception whose message is sdcard_full gives
					// 33; any other, such as parseInt failing on a missing port tag, gives 34.
					if (checkVersion && checkVersion())
						sendEmptyMessage(START_UPDATE_MANAGER);
					else if (updateResource())
						sendEmptyMessage(START_HOME_PAGE);
				} catch (Exception e) {
					sendEmptyMessage("sdcard_full".equals(e.getMessage()) ? 33 : 34);
				}
			}
		}.start();
	}

	/**
	 * Reads the version file; true when a newer APK is out.
	 */
	private boolean checkVersion() throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(UpdateManager.getContent(Config.MainServerUrl
				+ Config.UPDATE_VERXML)));
		Map<String, String> values = new HashMap<String, String>();
		// Only the root's direct children are kept, each mapped to its trimmed text, with a
		// repeated tag keeping its last value; <v><port>80</port></v> yields port=80.
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 2)
				values.put(parser.getName(), parser.nextText().trim());
		}
		m_apkInfo.apkName = values.get("apkName");
		m_apkInfo.resUrl = values.get("resUrl");
		Config.serverUrl = values.get("serverUrl");
		Config.pushServerUrl = values.get("pushServerUrl");
		Config.port = Integer.parseInt(values.get("port"));
		// For example, a verCode of 2 against 1 from getVerCode returns true.
		return Integer.parseInt(values.get("verCode")) > UpdateManager.getVerCode(home);
	}

	/**
	 * Fetches each file of the manifest that update.dat does not hold yet, saving update.dat as
	 * they come; once all are in, the manifest is kept and update.dat is dropped. False when the
	 * update stopped.
	 */
	private boolean updateResource() throws Exception {
		File dir = new File(Config.homePath);
		File kept = new File(dir, "cache3.manifest");
		File saved = new File(dir, "update.dat");
		String manifest = Resource.getRemoteUpdateFile().trim();
		if (manifest.length() == 0)
			throw new Exception("no manifest");
		// A manifest equal to the kept copy means every file is already in place.
		if (manifest.equals(Resource.openLocalUpdateFile(kept)))
			return true;
		dir.mkdirs();
		// The list is rebuilt from update.dat, one name,size per line, so a line a.js,120 becomes
		// add(a.js, 120).
		Resource.removeAll();
		String done = Resource.openLocalUpdateFile(saved);
		if (done != null) {
			for (String line : done.split("\n")) {
				String[] entry = line.split(",");
				Resource.add(entry[0], Integer.parseInt(entry[1]));
			}
		}
		String[] lines = manifest.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String[] entry = lines[i].trim().split(",");
			String name = Resource.removeHeader(entry[0]);
			// Checked before each file so a dropped splash stops between downloads.
			if (instance != this)
				return false;
			if (!Resource.has(name)) {
				if (!Resource.download(dir, name, entry[1], null)) {
					sendEmptyMessage(FILE_DAMAGED);
					return false;
				}
				Resource.add(name, (int) new File(dir, name).length());
				// Rewritten after every fetched file, so progress survives a stop.
				Resource.saveUpdateFile(dir);
			}
			// Sent for every line, skipped or fetched; the third of ten passes 3 and 10.
			sendMessage(obtainMessage(SHOW_STATUS,
					home.getString(R.string.update_res, i + 1, lines.length)));
		}
		// The manifest is kept only once the loop is through, then update.dat goes, so the next
		// launch matches at the comparison above.
		FileWriter writer = new FileWriter(kept);
		writer.write(manifest);
		writer.close();
		saved.delete();
		return true;
	}
}
