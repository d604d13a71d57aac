/*
 * Sets the Unity game app type before the parent's onCreate, which then sees it.
 */
package com.weltaria.game.unity;

import com.weltaria.common.AppType;
import com.weltaria.common.UserApp;

public class GameApp extends com.weltaria.game.GameApp {
    @Override
    public void onCreate() {
        UserApp.setAppType(AppType.UNITY3D_GAME_APP);
        super.onCreate();
    }
}
