/*
 * Checks that setting ScreenShotUtil's status stores the value and switches FLAG_SECURE on every
 * open activity. It uses two launcher activities built under Robolectric.
 */
package com.weltaria.common.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.WindowManager;

import com.weltaria.game.unity.StartAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotUtilTest {
    /**
     * Masks the window flags down to FLAG_SECURE, giving the flag's value when it is set and 0
     * otherwise.
     */
    private static int secureFlag(Activity activity) {
        return activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
    }

    @Test
    public void statusIsStoredAndAppliedToOpenActivities() {
        ActivityController<StartAct> first = Robolectric.buildActivity(StartAct.class).setup();
        ActivityController<StartAct> second = Robolectric.buildActivity(StartAct.class).setup();
        // Expects 0 before any status has been set.
        assertEquals(0, ScreenShotUtil.getScreenShotStatus());

        ScreenShotUtil.setScreenShotStatus(1);
        assertEquals(1, ScreenShotUtil.getScreenShotStatus());
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secureFlag(first.get()));
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secureFlag(second.get()));

        // 2 is expected to be ignored: the stored status stays 1 and the flag stays on.
        ScreenShotUtil.setScreenShotStatus(2);
        assertEquals(1, ScreenShotUtil.getScreenShotStatus());
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secureFlag(first.get()));

        ScreenShotUtil.setScreenShotStatus(0);
        assertEquals(0, ScreenShotUtil.getScreenShotStatus());
        assertEquals(0, secureFlag(first.get()));
        assertEquals(0, secureFlag(second.get()));
        // Destroying both activities removes them from ActivityTracker's shared list, so they do
        // not linger in it.
        first.destroy();
        second.destroy();
    }
}
