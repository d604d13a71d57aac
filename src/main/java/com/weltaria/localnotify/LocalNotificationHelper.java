/*
 * Schedules local notifications through WorkManager from JSON sent by the game, checks whether the
 * system lets the app post notifications, and relays notification taps back to Unity.
 * doFirstParseData validates the schedule and works out the delay in minutes. It then hands off to
 * startShowMsgWork, which enqueues a one-time LocalNotifyWorker request named by notifyId and
 * tagged with the package name. cancelCurrentWorker removes requests by that name or by the tag.
 * checkIsOpenByLocalNotify reports taps and forwards their params to the game.
 */
package com.weltaria.localnotify;

import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.weltaria.common.UserAppHelper;
import com.weltaria.common.utils.LogUtil;
import com.weltaria.common.utils.UnityMessenger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定时推送
 *
 */
@Keep
public class LocalNotificationHelper {
    public static final String TAG = "LocalNotificationHelper";

    /**
     * Single shared instance, created lazily; getInstance takes the lock only while it still sees
     * null.
     */
    private static LocalNotificationHelper mInstance;
    /**
     * Created on the first doFirstParseData call and reused for parsing and logging; the pattern
     * stops at minutes, so parsed times fall on whole minutes.
     */
    private SimpleDateFormat sdf;

    public static LocalNotificationHelper getInstance() {
        if (mInstance == null) {
            synchronized (LocalNotificationHelper.class) {
                if (mInstance == null) {
                    mInstance = new LocalNotificationHelper();
                }
            }
        }
        return mInstance;
    }
    /**
     * Milliseconds held as floats, so dividing by them gives fractional minutes or days that
     * callers round up with Math.ceil.
     */
    public static final float ONE_MINUTE = 60 * 1000f;
    public static final float ONE_DAY = 24 * 60 * ONE_MINUTE;
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";


    /**
     * Asks the notification service's internal binder, through reflection, whether notifications
     * are enabled for this package and uid; any exception, such as a missing method, makes it
     * return true.
     */
    private static boolean isEnableV26(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        try {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Method m = mNotificationManager.getClass().getDeclaredMethod("getService");
            m.setAccessible(true);
            Object mINotificationManager = m.invoke(mNotificationManager);
            Method areNotificationsEnabled =
                    mINotificationManager.getClass().getDeclaredMethod(
                            "areNotificationsEnabledForPackage",
                            String.class, int.class);
            areNotificationsEnabled.setAccessible(true);
            return (boolean) areNotificationsEnabled.
                    invoke(mINotificationManager, pkg, uid);
        } catch (Exception e) {
            return true;
        }
    }


    /**
     * Reads the AppOps code for posting notifications from the hidden OP_POST_NOTIFICATION field
     * and checks it with checkOpNoThrow for this uid and package; it returns true only for
     * MODE_ALLOWED, and any reflection failure returns false.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static boolean isEnabledV19(Context context) {
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        boolean ret = false;
        try {
            Class<AppOpsManager> appOpsClass = AppOpsManager.class;
            Method op = appOpsClass.getMethod(CHECK_OP_NO_THROW,
                    int.class, int.class, String.class);

            Field value = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            int opPostNotificationValue = (int) value.get(Integer.class);
            Object result = op.invoke(mAppOps, opPostNotificationValue, uid, pkg);
            int status = (int) result;
            ret = (status == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Below API 26 there are no channels, so the app-wide compat check decides. An empty id
     * returns false, a channel not yet created counts as enabled, and otherwise only importance
     * NONE counts as blocked.
     */
    private static boolean isNotifyChannelEnabled(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
        if (TextUtils.isEmpty(channelId)) {
            LogUtil.e(TAG, "渠道ID不能为空!");
            return false;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
        if (notificationChannel == null) {
            return true;
        }
        return notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }


    /**
     * On API 26 and above both the app-level switch and the notify_channel channel must be on;
     * older versions rely only on the AppOps check.
     */
    public static boolean isNotifyEnabled(Context context) {
        // 纯粹的系统方式来检测
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return isEnableV26(context) && isNotifyChannelEnabled(context, "notify_channel");
        }
        return isEnabledV19(context);
    }

    /**
     * 同Runnable 设置消息参数给游戏
     *
     * @param params
     */
    private void setIntentMsgToGame(String params) {
        // The params string becomes the CM_DATAFIELD value, so JSON params arrive as an escaped
        // string rather than a nested object; a JSONException is only printed.
        JSONObject json = new JSONObject();
        try {
            json.put("CM_TYPE", "CM_TYPE_LocalNotify");
            json.put("CM_ACTION", "CM_ACTION_Params");
            json.put("CM_DATAFIELD", params);
            String result = json.toString();
            LogUtil.d(TAG, "设置消息参数回调...>" + result);
            UnityMessenger.getInstance().sendMessage(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * An empty notifyId cancels all work tagged with the package name, which startShowMsgWork puts
     * on each request; otherwise only the unique work of that name is cancelled.
     */
    public void cancelCurrentWorker(Context activity, String notifyId) {
        LogUtil.d(TAG, "取消延时推送....>" + notifyId);
        if (!TextUtils.isEmpty(notifyId)) {
            WorkManager.getInstance(activity).cancelUniqueWork(notifyId);
        } else {
            WorkManager.getInstance(activity).cancelAllWorkByTag(activity.getPackageName());
        }
    }

    /**
     * 检测是否是通过本地推送进入的
     *
     * @param callIntent
     */
    public void checkIsOpenByLocalNotify(Intent callIntent) {
        // notifyId decides whether this launch counts as a notification tap; params go to the game
        // only when that id is present and params is non-empty.
        String params = callIntent.getStringExtra("LocalNotificationHelper");
        String notifyId = callIntent.getStringExtra("notifyId");
        LogUtil.d(TAG, "获取本地消息...id>" + notifyId + "<.params.>" + params);
        if (!TextUtils.isEmpty(notifyId)) {
            LogUtil.d(TAG, "通过点击本地消息打开~");
            LocalNotifyEvent.onOpened(notifyId);
            if (!TextUtils.isEmpty(params)) {
                setIntentMsgToGame(params);
            }
        }
    }


    /**
     * Rejects the bean when notifyId is empty, a time fails to parse or the end time has passed,
     * then computes the minutes until the next showing and schedules it.
     */
    public void doFirstParseData(Context context, String jsonParams) {
        LogUtil.d(TAG, "展示延时推送...>" + jsonParams);
        if (sdf == null) {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        }
        LocalNotifyBean bean = new Gson().fromJson(jsonParams, LocalNotifyBean.class);
        if (TextUtils.isEmpty(bean.getNotifyId())) {
            LogUtil.e(TAG, "NotifyId 不能为空，请检查配置！");
            return;
        }
        Date startTimeResult;
        Date endTimeResult = null;
        String startTime = bean.getStartTimeStr();
        String endTime = bean.getEndTimeStr();
        try {
            startTimeResult = sdf.parse(startTime);
            if (startTimeResult != null) {
                if (!TextUtils.isEmpty(endTime)) {
                    endTimeResult = sdf.parse(endTime);
                    // The end time is optional; when given it must still be in the future, and it
                    // is also put into the worker input.
                    if (endTimeResult == null || endTimeResult.getTime() <= System.currentTimeMillis()) {
                        LogUtil.e(TAG, "结束时间已过，不开启定时任务....>");
                        return;
                    }
                }
            } else {
                LogUtil.e(TAG, "开始时间配置有误，不开启定时任务....>");
                return;
            }
        } catch (ParseException e) {
            LogUtil.e(TAG, "开始时间或结束时间配置有误，不开启定时任务....>" + e.toString());
            e.printStackTrace();
            return;
        }
        int minute;
        // A future start gives the delay rounded up to whole minutes: a start 90 seconds ahead
        // gives 1.5, so 2 minutes.
        if (startTimeResult.getTime() >= System.currentTimeMillis()) {
            minute = (int) Math.ceil((startTimeResult.getTime() - System.currentTimeMillis()) / ONE_MINUTE);
        } else {
            // A past start is kept only for repeating notifications; repeat type 0 is dropped
            // here.
            if (bean.getRepeatType() == 0) {
                LogUtil.e(TAG, "开始时间已过，非重复型通知，不开启定时任务....>");
                return;
            }
            Date date = Calendar.getInstance().getTime();
            // Whole days since the start, rounded up: a start 3.2 days ago gives num 4, so the
            // next daily slot lands 0.8 days from now.
            int num = (int) Math.ceil((date.getTime() - startTimeResult.getTime()) / ONE_DAY);
            LogUtil.e(TAG, "开始时间距离现在间隔...>" + num + " 天");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startTimeResult);
            // Type 1 adds num days; any other non-zero type rounds num up to a multiple of 7, so
            // num 10 gives (16 / 7) * 7 = 14 days, keeping the start's weekday.
            if (bean.getRepeatType() == 1) {
                calendar.add(Calendar.DAY_OF_YEAR, num);
                LogUtil.e(TAG, "以天重复.下次通知日期.>" + sdf.format(calendar.getTime()));
            } else {
                // 向上取整到整周，得到下一个以周重复的日期
                calendar.add(Calendar.DAY_OF_YEAR, ((num + 6) / 7) * 7);
                LogUtil.e(TAG, "以周重复.下次通知日期.>" + sdf.format(calendar.getTime()));
            }
            minute = (int) Math.ceil((calendar.getTime().getTime() - System.currentTimeMillis()) / ONE_MINUTE);
        }
        startShowMsgWork(context, minute, bean, endTimeResult);
    }


    /**
     * Uses the current application context and reports an off event with an empty id when
     * notifications are blocked.
     */
    public boolean getNotifyOpenState() {
        boolean result = isNotifyEnabled(UserAppHelper.curApp());
        if (!result) {
            LocalNotifyEvent.onNotifyOff("");
        }
        LogUtil.d(TAG, "getNotifyOpenState...>" + result);
        return result;
    }

    /**
     * A null end time is stored as 0 in the worker input.
     */
    public void startShowMsgWork(Context context, long delayMinutes, LocalNotifyBean bean, Date endTime) {
        // notifyId names the unique work, and doFirstParseData has already checked that it is
        // non-empty before calling here.
        LogUtil.d(TAG, "设置的通知还剩.>" + delayMinutes + " 分钟");
        LocalNotifyEvent.onScheduled(bean.getNotifyId());
        // doRepeatStartTime records when this request was scheduled, not when it fires.
        Data data = new Data.Builder()
                .putString("title", bean.getTitle())
                .putString("content", bean.getContent())
                .putString("imgUrl", bean.getImgUrl())
                .putString("notifyId", bean.getNotifyId())
                .putString("params", bean.getParams())
                .putLong("endTime", endTime == null ? 0 : endTime.getTime())
                .putLong("doRepeatStartTime", System.currentTimeMillis())
                .putInt("repeatType", bean.getRepeatType())
                .build();
        Constraints constraints = null;
        // These constraint setters exist only from API 24, so older devices enqueue without
        // constraints.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            constraints = new Constraints.Builder()
                    .setTriggerContentMaxDelay(10, TimeUnit.SECONDS)
                    .setTriggerContentUpdateDelay(100, TimeUnit.SECONDS)
                    .build();
        }

        String workName = bean.getNotifyId();
        // The package-name tag is what lets cancelCurrentWorker cancel every pending notification
        // at once.
        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(LocalNotifyWorker.class)
                .setInputData(data)
                .addTag(context.getPackageName())
                .setInitialDelay(delayMinutes, TimeUnit.MINUTES);
        if (constraints != null) {
            requestBuilder.setConstraints(constraints);
        }
        OneTimeWorkRequest workRequest = requestBuilder
                .build();

        // APPEND_OR_REPLACE chains the new request after an unfinished one with the same notifyId
        // instead of cancelling it, and replaces a chain that already failed or was cancelled.
        WorkManager.getInstance(context)
                .enqueueUniqueWork(workName, ExistingWorkPolicy.APPEND_OR_REPLACE, workRequest);
    }

}
