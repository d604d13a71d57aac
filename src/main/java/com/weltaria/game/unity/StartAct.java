package com.weltaria.game.unity;

/**
 * The launcher: the game engine's player screen under the app's name.
 */
public class StartAct extends com.unity3d.player.UnityPlayerActivity {
}
