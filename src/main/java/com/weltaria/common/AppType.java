package com.weltaria.common;

/**
 * The kind of app that runs on the common layer.
 */
public enum AppType {
    UNITY3D_GAME_APP
}
