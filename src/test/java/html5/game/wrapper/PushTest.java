/*
 * Checks that a pushed message or a due timer becomes a notification only while HomePage is paused
 * or stopped, and that a timer is dropped when the app returns first.
 */
package html5.game.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Pushed messages and the page's timers become notifications while the app is in the background.
 */
public class PushTest extends AppTest {

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void aPushedMessageIsShownOnlyWhileInTheBackground() throws Exception {
		launchToHomePage();
		// Port 0 takes a free port, and Config points the push client at it.
		try (ServerSocket pushServer = new ServerSocket(0)) {
			Config.pushServerUrl = "localhost";
			Config.port = pushServer.getLocalPort();
			app().setSid("p7");
			// Setting the sid makes the client connect and send the sid as its first line.
			Socket client = pushServer.accept();
			assertEquals("p7", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
			// In the foreground a message makes no notification.
			app().pushMessage("GM", "while in front");
			assertEquals(0, notifications().size());
			controller.pause();
			OutputStream out = client.getOutputStream();
			// A pushed line is title, tab, text; here GM and hello.
			out.write("GM\thello\n".getBytes());
			out.flush();
			Host.waitFor(() -> notifications().size() == 1);
			Notification shown = notifications().getAllNotifications().get(0);
			assertEquals("GM", shown.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("hello", shown.extras.getString(Notification.EXTRA_TEXT));
			client.close();
		}
	}

	@Test
	public void timersShowWhenDueInTheBackgroundAndAreDroppedOnReturn() throws Exception {
		launchToHomePage();
		app().addTimer("", "60", "Match", "Your match starts", false);
		controller.pause().stop();
		// Back after 30 of the 60 seconds, so the timer is dropped and nothing shows in the next
		// 60.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(0, notifications().size());

		app().addTimer("", "60", "Match", "Your match starts", false);
		controller.pause().stop();
		// Nothing at 59 seconds; one notification by 61.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals(0, notifications().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Notification shown = notifications().getAllNotifications().get(0);
		assertEquals("Match", shown.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(notifications().size() == 1);
	}
}
