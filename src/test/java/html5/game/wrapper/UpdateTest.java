/*
 * Checks the app update. A higher verCode in the version XML leads to UpdateManager, which
 * downloads the APK, starts the installer and lets the launch go on. FileDownloader resumes a
 * half-done file or starts over for a new one. A server error and a cancel each end in their own
 * dialog.
 */
package html5.game.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import html5.game.wrapper.download.network.FileDownloader;
import html5.game.wrapper.download.service.CUserDatabase;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateTest extends AppTest {

	/**
	 * Raises verCode from 1 to 2 and swaps in the given APK name, so the launch starts
	 * UpdateManager, which the test then builds from the recorded intent.
	 */
	private UpdateManager startUpdate(String apk) throws Exception {
		String version = served("apk/fifa_android_wrapper_ver.xml");
		serve("apk/fifa_android_wrapper_ver.xml", version.replace("<verCode>1<", "<verCode>2<")
				.replace("fifa_wrapper.apk", apk));
		launch();
		Host.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(UpdateManager.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(UpdateManager.class, intent).setup().get();
	}

	private void waitForDialog(int message) throws Exception {
		// Other dialogs may come first, so the message itself is matched.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && home.getString(message)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	@Test
	public void aHigherVersionCodeDownloadsAndInstallsTheApkThenTheLaunchGoesOn() throws Exception {
		UpdateManager update = startUpdate("fifa_wrapper.apk");
		Host.waitFor(() -> shadowOf(update).peekNextStartedActivityForResult() != null);
		IntentForResult install = shadowOf(update).getNextStartedActivityForResult();
		File apk = new File(Environment.getExternalStorageDirectory(), "fifa_wrapper.apk");
		// Request code 100, and the data is a file URI to the APK in external storage's root,
		// byte-equal to the served one.
		assertEquals(100, install.requestCode);
		assertEquals(Uri.fromFile(apk), install.intent.getData());
		assertArrayEquals(Files.readAllBytes(new File(served, "apk/fifa_wrapper.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
		assertTrue(((TextView) update.findViewById(R.id.process)).getText().toString().startsWith("100%"));
		// After RESULT_OK from the installer the APK file is gone and the launch goes on to the
		// home page.
		shadowOf(update).receiveResult(install.intent, UpdateManager.RESULT_OK, null);
		assertFalse(apk.exists());
		Host.waitFor(() -> Config.homePage.equals(lastUrl(home)));
	}

	@Test
	public void aDownloadStoppedHalfWayAsksForTheRestOnlyAndANewApkStartsOver() throws Exception {
		launchToHomePage();
		byte[] apk = new byte[100000];
		// 100000 bytes: the first 50000 are zero and the rest are 7, so only a tail written at the
		// right offset matches.
		Arrays.fill(apk, 50000, apk.length, (byte) 7);
		serve("apk/big.apk", new String(apk, "ISO-8859-1"));
		File folder = tmp.newFolder();
		RandomAccessFile half = new RandomAccessFile(new File(folder, "fifa_wrapper.tmp"), "rw");
		// The temp file has the full length but holds zeros, as if the first half had come.
		half.setLength(apk.length);
		half.close();
		CUserDatabase db = new CUserDatabase(home);
		// Slots 4 and 3 preset the full length and the 50000 bytes already fetched.
		db.update(4, "100000");
		db.update(3, "50000");
		final int[] done = { 0 };
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				done[0] = msg.what;
			}
		};
		FileDownloader loader = new FileDownloader();
		loader.create(home, "http://h5.wrapper.example/apk/big.apk", folder, handler);
		loader.download();
		Host.waitFor(() -> done[0] == UpdateManager.DOWN_OVER);
		assertArrayEquals(apk, Files.readAllBytes(new File(folder, "fifa_wrapper.tmp").toPath()));
		// 50000 preset plus 50000 read gives 100000.
		assertEquals(apk.length, loader.getDownSize());

		byte[] smaller = Arrays.copyOf(apk, 60000);
		// A 60000-byte file of another length replaces it, and the result must be exactly that
		// file, not the old 100000 bytes.
		serve("apk/big.apk", new String(smaller, "ISO-8859-1"));
		done[0] = 0;
		loader = new FileDownloader();
		loader.create(home, "http://h5.wrapper.example/apk/big.apk", folder, handler);
		loader.download();
		Host.waitFor(() -> done[0] == UpdateManager.DOWN_OVER);
		assertArrayEquals(smaller, Files.readAllBytes(new File(folder, "fifa_wrapper.tmp").toPath()));
	}

	@Test
	public void aServerErrorShowsMessage34() throws Exception {
		// The APK name points at a file the server lacks.
		startUpdate("missing.apk");
		waitForDialog(R.string.server_no_response);
	}

	@Test
	public void backThenOkStopsTheDownloadWithMessage26() throws Exception {
		UpdateManager update = startUpdate("fifa_wrapper.apk");
		// Back asks to stop; OK cancels the download with the download_cancel dialog and finishes
		// UpdateManager.
		update.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog(R.string.download_cancel);
		assertTrue(update.isFinishing());
	}
}
