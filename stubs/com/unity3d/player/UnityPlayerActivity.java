// Stand-in for the game engine's player screen: the engine is not rebuilt here. It shows one plain
// view that says so.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Stand-in for the game engine's player screen");
        setContentView(view);
    }
}
