/*
 * Boots the app under Robolectric and checks the start-up chain. The Application must be GameApp,
 * and UserApp.onCreate must have stored it in UserAppHelper. The launch intent must resolve to
 * StartAct, and ActivityTracker must add the launched activity on creation and drop it on
 * destruction. The test also prints the Application class and the open activities.
 */
package com.weltaria.game.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.weltaria.common.UserAppHelper;
import com.weltaria.common.utils.ActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its host would; also the README's start command, which prints what came up. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndOpensTheLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GameApp);
        assertSame(app, UserAppHelper.curApp());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest's launch intent rather than being named
        // directly, so the later equality check proves what the manifest declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Open activities: " + ActivityTracker.getInstance(app).getActivities());

        assertEquals(StartAct.class, launcher);
        assertTrue(ActivityTracker.getInstance(app).getActivities().contains(controller.get()));
        controller.destroy();
        // After destroy, onActivityDestroyed has taken the activity out of the list.
        assertFalse(ActivityTracker.getInstance(app).getActivities().contains(controller.get()));
    }
}
