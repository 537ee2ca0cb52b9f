/*
 * Gives the animation page's script two calls into its DomAnimationPlayer: going back home, and
 * reading a param by key.
 */
package html5.game.wrapper;

/**
 * The animation page's app object.
 */
public class AnimationPlayerJSHandler {

	private DomAnimationPlayer player;

	public AnimationPlayerJSHandler(DomAnimationPlayer player) {
		this.player = player;
	}

	public void backToHome() {
		player.backToHome();
	}

	public String getParam(String key) {
		return player.params.get(key);
	}
}
