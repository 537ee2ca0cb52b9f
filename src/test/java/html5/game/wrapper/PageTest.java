/*
 * Calls the app objects as page scripts would and checks the animation round trip and the answers
 * of the home page's app object. It also checks the back key, the loading bar and the menu.
 */
package html5.game.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import org.androidpn.client.XmppManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The home page's app object, the animation player and the navigation.
 */
public class PageTest extends AppTest {

	@Test
	public void anAnimationGetsItsParamsAndEndsBackOnTheHomePage() throws Exception {
		launchToHomePage();
		app().gotoAnimation("anim.html?a=1&b=x");
		// Idled so posted work runs before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(HomePage.REQUEST_CODE_ANIM_END, started.requestCode);
		// Robolectric records the started intent but does not run it, so the player is built from
		// it by hand.
		DomAnimationPlayer player = Robolectric.buildActivity(DomAnimationPlayer.class, started.intent)
				.setup().get();
		// The query is cut off and the path put under Config.homeDir, while getParam reads b from
		// a=1&b=x as x.
		assertEquals(Config.homeDir + "/anim.html", lastUrl(player));
		AnimationPlayerJSHandler playerApp = (AnimationPlayerJSHandler) shadowOf(player.webview)
				.getJavascriptInterface("app");
		assertEquals("x", playerApp.getParam("b"));
		playerApp.backToHome();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isFinishing());
		assertEquals(DomAnimationPlayer.RESULT_CODE, shadowOf(player).getResultCode());
		// The result is passed back by hand; HomePage answers by loading
		// javascript:onAnimationEnd() into its page.
		shadowOf(home).receiveResult(started.intent, DomAnimationPlayer.RESULT_CODE, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:onAnimationEnd()", lastUrl(home));
	}

	@Test
	public void theAppObjectAnswersThePage() throws Exception {
		launchToHomePage();
		assertEquals("w1000", app().getChid());
		assertEquals("http://h5.wrapper.example/game", app().getHost());
		assertTrue(app().getScreenWidth() > 0 && app().getScreenWidth() <= app().getScreenHeight());
		app().launchBrowser("http://example.com/news");
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/news", view.getDataString());
		app().setSid("p1");
		assertEquals("p1", XmppManager.m_sid);
	}

	@Test
	public void backMenusAndTheLoadingBar() throws Exception {
		launchToHomePage();
		pageLoad(home, Config.homePage);
		shadowOf(home.webview).setCanGoBack(true);
		// With history, back steps back instead of asking to exit.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, shadowOf(home.webview).getGoBackInvocations());

		home.webview.getWebViewClient().onPageStarted(home.webview, Config.homeDir + "/next.html", null);
		// A page start adds a ProgressBar as the container's second child; the finish removes it.
		assertTrue(home.container.getChildAt(1) instanceof ProgressBar);
		home.webview.getWebViewClient().onPageFinished(home.webview, Config.homeDir + "/next.html");
		assertNull(home.container.getChildAt(1));

		// Menu item 0 reloads the page.
		shadowOf(home).clickMenuItem(0);
		assertEquals(1, shadowOf(home.webview).getReloadInvocations());

		shadowOf(home.webview).setCanGoBack(false);
		// With no history the back key asks to exit, and the positive button finishes HomePage.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(exit);
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(home::isFinishing);
	}
}
