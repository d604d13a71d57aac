package com.weltaria.common.utils;

import com.unity3d.player.UnityPlayer;

/**
 * Hands messages to the game engine.
 */
public class UnityMessenger {
    /** The game object that receives the messages, and its method. */
    private static final String GAME_OBJECT = "PlatformBridge";
    private static final String METHOD = "OnPlatformMessage";

    private static final UnityMessenger instance = new UnityMessenger();

    public static UnityMessenger getInstance() {
        return instance;
    }

    public void sendMessage(String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, message);
    }
}
