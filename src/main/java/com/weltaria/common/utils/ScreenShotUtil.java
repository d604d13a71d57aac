/*
 * Stores a screenshot-blocking flag (0 off, 1 on) in shared preferences and applies it at once to
 * the windows of each activity the tracker currently lists, by setting or clearing FLAG_SECURE.
 * getScreenShotStatus returns the stored value, or 0 when nothing was saved.
 */
package com.weltaria.common.utils;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Keep;

import com.weltaria.common.UserAppHelper;

import java.util.List;

/**
 * 截图或录屏服务类
 * Title: ScreenShotUtil
 */
@Keep
public class ScreenShotUtil {
    public static final String TAG = "COM-ScreenShotUtil";

    /**
     * 获取 截图/录屏 状态
     * @return  0 未开启防截屏(默认) ，1 已开启防截屏
     */
    public static int getScreenShotStatus() {
        log("getScreenShotStatus");
        int status = SharedPreferencesUtil.getInstance().getInt(UserAppHelper.curApp(),"screen_shot_status",0);
        log("getScreenShotStatus---status:" + status);
        return status;
    }


    /**
     * 是否开启 防截屏/防录屏
     * @param status
     * @desc   status:  0 关闭防截屏(默认)，1 开启防截屏
     */
    public static void setScreenShotStatus(int status) {
        log("setScreenShotStatus---status:" + status);
        // Any value other than 0 or 1 is ignored: nothing is stored and no window changes.
        if (status != 0 && status != 1){
            return ;
        }
        // The value is saved before any window is touched, so it persists even when the tracker
        // returns no activities.
        SharedPreferencesUtil.getInstance().setInt(UserAppHelper.curApp(),"screen_shot_status",status);
        List<Activity> activities = ActivityTracker.getInstance(UserAppHelper.curApp()).getActivities();
        if (activities != null) {
            Window window;
            for (Activity activity : activities) {
                // Null entries in the tracked list are skipped.
                if (activity != null) {
                    window = activity.getWindow();
                    if (status == 1){
                        //开启防截屏
                        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                    }else {
                        //关闭防截屏
                        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                }
            }
        }
    }

    private static void log(String msg){
        LogUtil.d(TAG,msg);
    }
}
