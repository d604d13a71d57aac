package com.weltaria.common.utils;

import com.unity3d.player.UnityPlayer;

/**
 * Hands messages to the game engine.
 */
public class mk {
    /** The game object that receives the messages, and its method. */
    private static final String GAME_OBJECT = "PlatformBridge";
    private static final String METHOD = "OnPlatformMessage";

    private static final mk instance = new mk();

    public static mk iqfbQ() {
        return instance;
    }

    public void tTsx(String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, message);
    }
}
