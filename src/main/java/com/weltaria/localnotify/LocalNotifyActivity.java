/*
 * Trampoline activity opened from a notification: it hands the intent to LocalNotificationHelper,
 * and when the tracker lists at most one activity it starts the package's StartAct class, found by
 * name, with CM_TYPE set to LOCAL_PUSH. It finishes itself in every case.
 */
package com.weltaria.localnotify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.weltaria.common.utils.ActivityTracker;
import com.weltaria.common.utils.LogUtil;
import com.safedk.android.utils.Logger;

import java.util.List;

/**
 * Title: LocalNotifyActivity
 * Description: 接收点击通知栏消息  激活si界面
 *
 */
public class LocalNotifyActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            LocalNotificationHelper.getInstance().checkIsOpenByLocalNotify(intent);
        }
        List<Activity> activities = ActivityTracker.getInstance(this).getActivities();
        LogUtil.d(LocalNotificationHelper.TAG,"已打开Activity数量..>"+activities.size());
        // With more than one tracked activity nothing is launched, and finish alone closes this
        // activity.
        if (activities.size() <= 1) {
            LogUtil.d(LocalNotificationHelper.TAG,"执行跳转 StartAct 逻辑");
            try {
                // A missing StartAct class is logged, and the tap is handled no further than the
                // open event already reported.
                Class<?> clazz = Class.forName(getPackageName() + ".StartAct");
                Intent glIntent = new Intent(LocalNotifyActivity.this, clazz);
                glIntent.putExtra("CM_TYPE", "LOCAL_PUSH");
                safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(this, glIntent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                LogUtil.e(LocalNotificationHelper.TAG,"未找到StartAct...不处理通知.>"+e);
            }
        }
        finish();
    }

    // SafeDK 包装的 startActivity 调用
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity p0, Intent p1) {
        // Logs the call, then starts the activity unless the intent is null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (p1 == null) {
            return;
        }
        p0.startActivity(p1);
    }
}
