/*
 * Tests ZipUtility under Robolectric, so an Android Handler and the main Looper run on the JVM.
 * One test zips a folder holding a page, a script in a subfolder and an empty folder. It then
 * checks the file and folder listings, unzipping with progress messages, and reading one entry as
 * a stream. The other test builds an archive whose entry climbs out of the target and expects
 * unzipping to throw IOException without writing outside.
 */
package html5.game.wrapper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aZippedFolderListsAndUnzipsToTheSameFiles() throws Exception {
		File game = tmp.newFolder("game");
		new File(game, "js").mkdir();
		new File(game, "empty").mkdir();
		Files.write(new File(game, "fifa.html").toPath(), "<html>".getBytes());
		Files.write(new File(game, "js/a.js").toPath(), "var a;".getBytes());
		String zip = tmp.getRoot() + "/game.zip";
		// The listings below expect entry names that start with the zipped folder's own name,
		// "game/".
		ZipUtility.ZipFolder(game.getPath(), zip);
		assertEquals(new HashSet<File>(Arrays.asList(new File("game/fifa.html"), new File("game/js/a.js"))),
				new HashSet<File>(ZipUtility.GetFileList(zip, false, true)));
		// With the flags swapped only the empty folder is listed.
		assertEquals(Arrays.asList(new File("game/empty")), ZipUtility.GetFileList(zip, true, false));

		final List<Integer> whats = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				whats.add(msg.what);
			}
		};
		File out = tmp.newFolder("out");
		ZipUtility.UnZipFolder(zip, out.getPath(), handler);
		// idle runs every message queued on the main looper so far, so whats is filled before the
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
		// The handler records each message's what in arrival order, and the test expects exactly
		// this sequence.
		assertEquals(Arrays.asList(4, 4, 22), whats);
		assertEquals("var a;", new String(Files.readAllBytes(new File(out, "game/js/a.js").toPath())));
		assertEquals(true, new File(out, "game/empty").isDirectory());
		try (InputStream in = ZipUtility.UpZip(zip, "game/fifa.html")) {
			assertEquals("<html>", new String(in.readAllBytes()));
		}
	}

	@Test
	public void anEntryLeavingTheTargetIsRefused() throws Exception {
		String zip = tmp.getRoot() + "/evil.zip";
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// "../evil.txt" resolves beside the out folder, in the temporary root, which is where
			// the check below looks.
			out.putNextEntry(new ZipEntry("../evil.txt"));
			out.write(1);
		}
		try {
			ZipUtility.UnZipFolder(zip, tmp.newFolder("out").getPath(), null);
			// Reached only if UnZipFolder returned without throwing.
			fail();
		} catch (IOException e) {
			assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		}
	}
}
