// The game server's stand-in: the game's script, called back by the app.
function onAnimationEnd() {}
