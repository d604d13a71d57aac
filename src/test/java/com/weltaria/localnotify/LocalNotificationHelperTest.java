/*
 * Tests LocalNotificationHelper and LocalNotifyWorker against a real WorkManager. JSON from the
 * game goes through doFirstParseData, and unique work named after notifyId is enqueued with a
 * delay. runJob starts a job the way the system would, so the worker's notification and its
 * follow-up work can be checked. Each test gets a fresh WorkManagerImpl, so enqueued work does not
 * carry over between tests.
 */
package com.weltaria.localnotify;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationHelperTest {
    private static final long MINUTE = 60_000L;
    /**
     * Times are epoch milliseconds, so DAY is 86,400,000.
     */
    private static final long DAY = 24 * 60 * MINUTE;
    /**
     * Formats times as the game sends them, to the minute in the default time zone.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private final LocalNotificationHelper helper = LocalNotificationHelper.getInstance();
    private Application app;
    private WorkManagerImpl workManager;

    @Before
    public void freshWorkManager() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        Configuration cfg = new Configuration.Builder().build();
        // true selects an in-memory test database, so each test starts with no work.
        workManager = new WorkManagerImpl(app, cfg, new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true);
        // setDelegate makes WorkManager.getInstance return this instance, so the helper enqueues
        // into it.
        WorkManagerImpl.setDelegate(workManager);
        // Keeps clear of a minute's end, so that a test and the code it calls see the same minute.
        while (System.currentTimeMillis() % MINUTE > MINUTE - 2000) {
            // For example, at 58.5 s past the minute this sleeps in 100 ms steps until the next
            // minute begins.
            Thread.sleep(100);
        }
    }

    /** The current time, cut to the minute as the game's times are. */
    private static long thisMinute() {
        // Integer division drops the seconds: 12:34:56.789 becomes 12:34:00.000.
        return System.currentTimeMillis() / MINUTE * MINUTE;
    }

    /**
     * A null end leaves endTimeStr out of the JSON, and the empty imgUrl means the worker loads no
     * picture.
     */
    private String json(String notifyId, long start, Long end, int repeatType) {
        return "{\"notifyId\":\"" + notifyId + "\",\"title\":\"Energy full\",\"content\":\"Come back\",\"imgUrl\":\"\","
                + "\"params\":\"level=3\",\"startTimeStr\":\"" + sdf.format(new Date(start)) + "\","
                + (end == null ? "" : "\"endTimeStr\":\"" + sdf.format(new Date(end)) + "\",")
                + "\"repeatType\":" + repeatType + "}";
    }

    private List<WorkInfo> works(String notifyId) throws Exception {
        // Work is unique per notifyId, so after a repeat this lists the finished job as well as
        // the next one.
        return workManager.getWorkInfosForUniqueWork(notifyId).get();
    }

    private long delayMinutes(WorkInfo info) {
        // Reads initialDelay from the stored WorkSpec and truncates it to whole minutes.
        return TimeUnit.MILLISECONDS.toMinutes(workManager.getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString()).initialDelay);
    }

    /** Does the system's part: JobScheduler starts the job that WorkManager scheduled, as when its delay has passed. */
    private WorkInfo runJob(WorkInfo info) throws Exception {
        // Starts the work directly, without waiting out its delay.
        workManager.startWork(new StartStopToken(new WorkGenerationalId(info.getId().toString(), 0)));
        // Polls up to 200 times, 25 ms apart (about 5 s), idling the main looper each round so
        // that tasks posted to it run.
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            WorkInfo now = workManager.getWorkInfoById(info.getId()).get();
            if (now.getState().isFinished()) {
                return now;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("work did not finish");
    }

    @Test
    public void schedulesWithTheDelayInWholeMinutesRoundedUp() throws Exception {
        // Starts at 2 minutes after the current whole minute, so the real delay is a little under
        // 2 minutes. For example, at 12:00:30 a start of 12:02:00 leaves 90 s, which rounds up to
        // 2.
        helper.doFirstParseData(app, json("energy", thisMinute() + 2 * MINUTE, null, 0));

        List<WorkInfo> works = works("energy");
        assertEquals(1, works.size());
        assertEquals(WorkInfo.State.ENQUEUED, works.get(0).getState());
        // Every job carries the package name as a tag; the bad-input test relies on that tag to
        // find all jobs.
        assertTrue(works.get(0).getTags().contains(app.getPackageName()));
        assertEquals(2, delayMinutes(works.get(0)));
    }

    @Test
    public void pastRepeatingStartIsScheduledForTheNextDayOrWeekAtTheSameClockTime() throws Exception {
        long now = System.currentTimeMillis();
        // The start is 2 days and 1 hour before the current whole minute, so it has already passed
        // for both repeat types.
        long start = thisMinute() - 2 * DAY - 60 * MINUTE;
        helper.doFirstParseData(app, json("daily", start, null, 1));
        helper.doFirstParseData(app, json("weekly", start, null, 2));

        // Daily: start + 3 days, 23 hours from this minute. Weekly: start + 7 days.
        assertEquals((start + 3 * DAY - now + MINUTE - 1) / MINUTE, delayMinutes(works("daily").get(0)));
        // Both expectations round the remaining milliseconds up to whole minutes by adding MINUTE
        // - 1 before dividing, so 5 minutes and 1 ms gives 6.
        assertEquals((start + 7 * DAY - now + MINUTE - 1) / MINUTE, delayMinutes(works("weekly").get(0)));
    }

    @Test
    public void schedulesNothingForBadOrOutdatedInput() throws Exception {
        long past = thisMinute() - 2 * MINUTE;
        // Each of four inputs must be rejected: an empty notifyId, an unparsable start time, an
        // end time already past, and a one-off start in the past.
        helper.doFirstParseData(app, json("", thisMinute() + 2 * MINUTE, null, 0));
        helper.doFirstParseData(app, "{\"notifyId\":\"bad\",\"startTimeStr\":\"tomorrow\"}");
        helper.doFirstParseData(app, json("ended", thisMinute() + 2 * MINUTE, past, 1));
        helper.doFirstParseData(app, json("once", past, null, 0));

        // The package tag finds every job, whatever its unique name.
        assertTrue(workManager.getWorkInfosByTag(app.getPackageName()).get().isEmpty());
    }

    @Test
    public void workerShowsTheNotificationAndSchedulesTheNextDay() throws Exception {
        helper.doFirstParseData(app, json("energy", thisMinute() + 2 * MINUTE, null, 1));
        // Runs the job at once, so its 2-minute delay is not waited for.
        assertEquals(WorkInfo.State.SUCCEEDED, runJob(works("energy").get(0)).getState());

        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("notify_channel", notification.getChannelId());
        assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent returns the Intent the PendingIntent was built from, so its extras can be
        // checked.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LocalNotifyActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("energy", tap.getStringExtra("notifyId"));
        // The params travel under the extra key LocalNotificationHelper, as LocalNotifyWorker puts
        // them.
        assertEquals("level=3", tap.getStringExtra("LocalNotificationHelper"));

        List<WorkInfo> works = works("energy");
        assertEquals(2, works.size());
        // The order of the two WorkInfos is not relied on; the unfinished one is the follow-up
        // job.
        WorkInfo next = works.get(0).getState().isFinished() ? works.get(1) : works.get(0);
        assertEquals(WorkInfo.State.ENQUEUED, next.getState());
        // repeatType 1 gives one day: 24 * 60 = 1440 minutes.
        assertEquals(24 * 60, delayMinutes(next));
    }

    @Test
    public void workerShowsNothingOnceTheEndTimeHasPassed() throws Exception {
        LocalNotifyBean bean = new Gson().fromJson(json("ended", thisMinute(), null, 1), LocalNotifyBean.class);
        // With a delay of 0 and an end time 1 ms ago, the worker finds the end already passed as
        // soon as it runs.
        helper.startShowMsgWork(app, 0, bean, new Date(System.currentTimeMillis() - 1));

        assertEquals(WorkInfo.State.SUCCEEDED, runJob(works("ended").get(0)).getState());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        // There is still only one job, so no follow-up was enqueued even though repeatType is 1.
        assertEquals(1, works("ended").size());
    }

    @Test
    public void cancelsOneNotificationOrAllWithAnEmptyId() throws Exception {
        helper.doFirstParseData(app, json("a", thisMinute() + 2 * MINUTE, null, 0));
        helper.doFirstParseData(app, json("b", thisMinute() + 2 * MINUTE, null, 0));

        helper.cancelCurrentWorker(app, "a");
        assertEquals(WorkInfo.State.CANCELLED, works("a").get(0).getState());
        assertEquals(WorkInfo.State.ENQUEUED, works("b").get(0).getState());

        // An empty id is expected to cancel all of the app's jobs.
        helper.cancelCurrentWorker(app, "");
        assertEquals(WorkInfo.State.CANCELLED, works("b").get(0).getState());
    }

    @Test
    public void notifyStateFollowsTheSystemSwitchAndTheChannel() {
        // An array lets the proxy's lambda read a value that the test changes between checks.
        boolean[] enabled = {true};
        // The system's notification service, which answers the app's notification switch.
        Object service = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{INotificationManager.class},
                (proxy, method, args) -> method.getName().equals("areNotificationsEnabledForPackage") ? enabled[0] : null);
        // NotificationManager keeps its service in the static sService, so replacing it routes the
        // switch query to the proxy. The finally block resets it so that later code looks the
        // service up afresh.
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", service);
        try {
            assertTrue(helper.getNotifyOpenState());
            enabled[0] = false;
            assertFalse(helper.getNotifyOpenState());
            enabled[0] = true;
            // With the switch on, a notify_channel channel at IMPORTANCE_NONE must still count as
            // off.
            app.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("notify_channel", "Game", NotificationManager.IMPORTANCE_NONE));
            assertFalse(helper.getNotifyOpenState());
        } finally {
            ReflectionHelpers.setStaticField(NotificationManager.class, "sService", null);
        }
    }
}
