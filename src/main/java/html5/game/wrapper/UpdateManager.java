/*
 * Runs an activity that downloads an APK update on a background thread through FileDownloader and
 * shows its progress in a short full-width window. It renames the finished temp file to
 * fifa_wrapper.apk and opens the system package installer, then deletes the APK once the installer
 * returns. Outcomes go to Logo.instance as numeric messages: 0 after install, 25 for network or
 * unknown errors, 26 when the user cancels, and 32 to 34 for storage or server errors. The back
 * key asks for confirmation before stopping the download. Static helpers read manifest meta-data
 * and version details and fetch a URL body as text.
 */
package html5.game.wrapper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import html5.game.wrapper.download.network.FileDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 作用：后台线程下载---> 下载完毕提示安装---> 安装---> 完毕删除安装文件
 */
public class UpdateManager extends Activity {

	/**
	 * Built in onCreate before downFile starts, so the downloader receives a live handler; being
	 * created on the main thread, it runs its messages there.
	 */
	private Handler m_handler;
	public ProgressBar m_pBar;
	private TextView m_title;
	private TextView m_process;
	/**
	 * Assigned on the download thread and then read by the handler and the cancel listener; it
	 * stays null until that thread runs.
	 */
	public FileDownloader m_loader;
	/**
	 * Values of msg.what dispatched by m_handler.
	 */
	public static final int UPDATE_PROCESS = 2;
	public static final int UPDATE_OVER = 3;
	public static final int GET_APK_INFO = 4;
	public static final int DOWNLOAD_NET_EXCEPTION = 5;
	public static final int DOWN_OVER = 6;

	/**
	 * Request code 100 ties the installer's return to onActivityResult, which deletes the APK;
	 * this path and the Config.sdcardPath used by the rename must name the same directory.
	 */
	private void Update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);// android.intent.action.VIEW
		Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "fifa_wrapper.apk"));
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivityForResult(intent, 100);
	}

	/**
	 * 获得渠道号
	 */
	public static String getChannelCode(final Context ctx) {
		// Returns null when the "chid" meta-data entry is absent.
		return getMetaData(ctx, "chid");
	}

	/**
	 * 获得渠道号
	 */
	public static String getChid(final Context ctx) {
		return getChannelCode(ctx);
	}

	/**
	 * Appends "\n" after every line, so a body without a trailing newline gains one; the status
	 * code is not checked, and a missing entity gives an empty string.
	 */
	public static String getContent(String path) throws Exception {
		StringBuilder sb = new StringBuilder();
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParams = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				15000);
		HttpConnectionParams.setSoTimeout(httpParams, 15000);
		HttpGet request = new HttpGet(path);
		HttpResponse response = httpclient.execute(request);
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			InputStream inputStream = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream, "UTF-8"), 8192);
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			reader.close();
		}
		return sb.toString();
	}

	/**
	 * Any failure, including a null meta-data bundle, yields null; non-string values come back
	 * through toString.
	 */
	private static String getMetaData(final Context ctx, final String key) {
		try {
			PackageManager pm = ctx.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);
			Object value = ai.metaData.get(key);
			if (value != null) {
				return value.toString();
			}
		} catch (Exception e) {

		}
		return null;

	}

	/**
	 * Returns -1 when the package lookup fails.
	 */
	public static int getVerCode(Context context) {
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return verCode;
	}

	public static String getVerName(Context context) {
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return verName;
	}

	/**
	 * Exception messages map to Logo codes: "no_sdcard" to 32, "sdcard_full" to 33, "server no
	 * response" to 34, anything else to 25. String.valueOf turns a null message into "null", which
	 * falls to 25. If create returns false, nothing is reported and the activity stays open.
	 */
	public void downFile(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						m_loader = new FileDownloader();
						if (m_loader.create(
								UpdateManager.this,
								url,
								Environment.getExternalStorageDirectory(),
								m_handler)) {
							m_pBar.setMax(m_loader.getFileSize());
							m_loader.download();
						}
					} else {
						throw new Exception("no_sdcard");
					}
				} catch (Exception e) {
					String err = String.valueOf(e.getMessage());

					if (Logo.instance != null) {
						if (err.equals("no_sdcard"))
							Logo.instance.sendEmptyMessage(32);
						else if (err.equals("sdcard_full"))
							Logo.instance.sendEmptyMessage(33);
						else if (err.equals("server no response"))
							Logo.instance.sendEmptyMessage(34);
						else
							Logo.instance.sendEmptyMessage(25);
					}
					UpdateManager.this.finish();
				}
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Any return from the installer deletes the APK and sends 0, whether or not installation
		// went ahead.
		switch (requestCode) {
		case 100:

			File tmp = new File(Config.sdcardPath + "/fifa_wrapper.apk");
			if (tmp.exists()) {
				tmp.delete();
			}

			if (Logo.instance != null) {
				Logo.instance.sendEmptyMessage(0);
			}
			this.finish();
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.update_manager);

		Display d = getWindowManager().getDefaultDisplay();
		// 获取对话框当前的参数值
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// The window is 30% of the display height and full width, so p.x works out to 0.
		p.height = (int) (d.getHeight() * 0.3);
		p.width = d.getWidth();
		p.alpha = 0.8f;
		p.x = (d.getWidth() - p.width) / 2;
		getWindow().setAttributes(p); // 设置生效
		getWindow().setGravity(Gravity.RIGHT);
		m_title = (TextView) findViewById(R.id.title);
		setTitle(R.string.downloading);
		m_title.setText(R.string.please_wait);
		m_process = (TextView) findViewById(R.id.process);
		m_pBar = (ProgressBar) findViewById(R.id.progressBar1);
		// 创建捕捉异步消息之后的事件
		m_handler = new Handler() {
			// Runs on the main thread, so these cases may touch the views directly.
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case UPDATE_PROCESS:
					m_pBar.setProgress(msg.arg1);
					// Example: progress 512000 of max 1024000 gives 0.5 * 100 = 50, shown as "50%
					// 500k".
					int p = (int) ((float) m_pBar.getProgress()
							/ m_pBar.getMax() * 100);

					m_process.setText(p + "%    " + (msg.arg1 / 1024) + "k");
					break;
				case UPDATE_OVER:
					String updFileName = Config.sdcardPath
							+ "/fifa_wrapper.tmp";

					String realFileName = Config.sdcardPath
							+ "/fifa_wrapper.apk";
					File updFile = new File(updFileName);
					File realFile = new File(realFileName);

					// The rename result is not checked before the installer is launched.
					updFile.renameTo(realFile);

					Update();
					break;

				case GET_APK_INFO:
					m_process.setText(R.string.downloading);
					break;
				case DOWNLOAD_NET_EXCEPTION:
					m_loader.kill();
					if (Logo.instance != null) {
						Logo.instance.sendEmptyMessage(25);
					}
					UpdateManager.this.finish();
					break;
				case DOWN_OVER:
					// With no break here, DOWN_OVER also falls through to super.handleMessage.
					m_loader.end();
				default:
					super.handleMessage(msg);
					break;
				}
			}
		};

		// 启动线程下载文件
		if (Logo.instance != null) {
			// The APK name from Logo's info is passed to the downloader as its URL.
			downFile(Logo.instance.m_apkInfo.apkName);
		}
	}

	/**
	 * Shared by both dialog buttons; only the positive one stops the loader, sends 26 and closes,
	 * while cancel simply dismisses the dialog.
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (m_loader != null)
					m_loader.kill();
				if (Logo.instance != null) {
					Logo.instance.sendEmptyMessage(26);
				}
				UpdateManager.this.finish();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is always consumed here, so the activity closes only through the dialog or the
			// download callbacks.
			AlertDialog querydlg = new AlertDialog.Builder(this).create();

			querydlg.setTitle(R.string.warm_and_prompt);
			querydlg.setMessage(Logo.getInstance().home
					.getString(R.string.break_download));
			querydlg.setButton(Logo.getInstance().home
					.getString(R.string.button_ok), listener);
			querydlg.setButton2(Logo.getInstance().home
					.getString(R.string.button_cancel), listener);

			querydlg.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(Logo.instance != null)
		{
		// Pairs with the decrement in onStop, so the counter on home stays balanced while this
		// screen is visible.
		Logo.instance.home.addCount(1);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(Logo.instance != null)
		{
		Logo.instance.home.addCount(-1);
		}
	}
}
