package com.weltaria.game;

import com.weltaria.common.UserApp;

/**
 * The game apps' Application.
 */
public class GameApp extends UserApp {
}
