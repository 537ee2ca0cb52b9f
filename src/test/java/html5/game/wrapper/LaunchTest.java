/*
 * Checks a launch end to end. The files are fetched into Config.homePath and served locally, and
 * the game shows only on a touch after the script loaded. A matching manifest fetches nothing and
 * an interrupted update resumes. A changed or missing file stops with a dialog.
 */
package html5.game.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchTest extends AppTest {

	@Test
	public void launchUpdatesTheFilesServesThemAndShowsTheGameOnATouch() throws Exception {
		launchToHomePage();
		// The served game/ prefix is gone locally: game/js/game.js lands as js/game.js.
		File game = new File(Config.homePath, "js/game.js");
		assertEquals(served("game/js/game.js"),
				new String(Files.readAllBytes(game.toPath())));
		try (InputStream in = new URL(Config.homePage).openStream()) {
			assertEquals(served("game/fifa.html"),
					new String(in.readAllBytes()));
		}
		TextView status = (TextView) home.findViewById(R.id.status);
		pageLoad(home, Config.homePage);
		assertEquals(home.getString(R.string.loading), status.getText().toString());
		// A touch before onScriptLoaded does nothing, so the container stays detached.
		home.findViewById(R.id.logo).performClick();
		assertNull(home.container.getParent());
		app().onScriptLoaded();
		// The touch text is set through a post, hence the wait.
		Host.waitFor(() -> status.getText().equals(home.getString(R.string.touch_screen)));
		home.findViewById(R.id.logo).performClick();
		assertNotNull(home.container.getParent());
	}

	@Test
	public void aSecondLaunchWithTheSameManifestFetchesNoFile() throws Exception {
		launchToHomePage();
		controller.destroy();
		// With these gone any fetch would fail, so reaching the home page shows the kept manifest
		// matched.
		new File(served, "game/fifa.html").delete();
		new File(served, "game/js/game.js").delete();
		launchToHomePage();
		assertTrue(new File(Config.homePath, "js/game.js").exists());
	}

	@Test
	public void anInterruptedUpdateGoesOnWhereItStopped() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "fifa_wrapper");
		dir.mkdirs();
		Files.copy(new File(served, "game/fifa.html").toPath(), new File(dir, "fifa.html").toPath());
		// The html file is already on disk and listed in update.dat while the server no longer has
		// it, so the launch only succeeds by skipping it.
		Files.write(new File(dir, "update.dat").toPath(), "fifa.html,1\n".getBytes());
		new File(served, "game/fifa.html").delete();
		launchToHomePage();
		assertTrue(new File(dir, "js/game.js").exists());
		assertFalse(new File(dir, "update.dat").exists());
	}

	@Test
	public void aWrongMd5ShowsItsMessageAndTheHomePageIsNotLoaded() throws Exception {
		// Changes the content while the manifest stays the same, so the download is refused.
		serve("game/js/game.js", "changed");
		launch();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.file_damaged), shadowOf(dialog).getMessage().toString());
		assertFalse(Config.homePage.equals(lastUrl(home)));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(home::isFinishing);
	}

	@Test
	public void aFileMissingOnTheServerIsNotSaved() throws Exception {
		new File(served, "game/js/game.js").delete();
		launch();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// No partial file is left after the failed fetch.
		assertFalse(new File(Config.homePath, "js/game.js").exists());
	}
}
