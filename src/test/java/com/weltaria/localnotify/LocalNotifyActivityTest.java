/*
 * Opens LocalNotifyActivity under Robolectric as a notification tap would, then checks the result.
 * The params must reach the game as a JSON message through UnityPlayer, whose output is captured
 * from System.out. With no other activity open, StartAct is started with CM_TYPE LOCAL_PUSH; with
 * a StartAct already open, nothing new starts, and the activity finishes in both cases.
 * ActivityTracker's shared list is cleared around each test so that activities from other tests do
 * not count.
 */
package com.weltaria.localnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.weltaria.common.utils.ActivityTracker;
import com.weltaria.game.unity.StartAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class LocalNotifyActivityTest {
    private final ByteArrayOutputStream toGame = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The tracker's list is static and shared, so clearing it means only the activities this
        // test opens are seen.
        ActivityTracker.getInstance(app).getActivities().clear();
        // The engine stand-in prints what the game receives.
        System.setOut(new PrintStream(toGame, true));
    }

    @After
    public void tearDown() {
        // Restores System.out after every test, even a failed one, so later output is not
        // swallowed.
        System.setOut(stdout);
        ActivityTracker.getInstance(app).getActivities().clear();
    }

    private LocalNotifyActivity tap(String notifyId) {
        Intent intent = new Intent(app, LocalNotifyActivity.class)
                .putExtra("notifyId", notifyId)
                .putExtra("LocalNotificationHelper", "level=3");
        return Robolectric.buildActivity(LocalNotifyActivity.class, intent).setup().get();
    }

    @Test
    public void tapWhenNotRunningHandsTheParamsToTheGameAndStartsTheGame() {
        LocalNotifyActivity activity = tap("energy");

        assertTrue(toGame.toString().contains(
                "{\"CM_TYPE\":\"CM_TYPE_LocalNotify\",\"CM_ACTION\":\"CM_ACTION_Params\",\"CM_DATAFIELD\":\"level=3\"}"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StartAct.class.getName(), started.getComponent().getClassName());
        assertEquals("LOCAL_PUSH", started.getStringExtra("CM_TYPE"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapWhileTheGameIsOpenStartsNothingNew() {
        // An open StartAct makes the tap arrive while the game is already running.
        Robolectric.buildActivity(StartAct.class).setup();
        LocalNotifyActivity activity = tap("energy");

        assertTrue(toGame.toString().contains("CM_TYPE_LocalNotify"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutANotifyIdNothingGoesToTheGame() {
        tap(null);
        // UnityPlayer prints this prefix for every message, so its absence means nothing was sent.
        assertFalse(toGame.toString().contains("UnitySendMessage"));
    }
}
