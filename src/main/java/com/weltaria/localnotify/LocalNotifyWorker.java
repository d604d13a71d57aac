/*
 * Runs as a WorkManager job that reads a notification's fields from its input Data and does
 * nothing once the end time has passed. Otherwise it posts a notification whose tap opens
 * LocalNotifyActivity. For a repeating notification it then asks LocalNotificationHelper to
 * enqueue the next job a day or a week later, with the same end time. The optional picture is
 * downloaded on the worker thread before the notification is posted.
 */
package com.weltaria.localnotify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.weltaria.common.utils.LogUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Shows a notification that LocalNotificationHelper.startShowMsgWork scheduled, then schedules
 * the next one of a repeating notification.
 */
public class LocalNotifyWorker extends Worker {
    /**
     * All of these notifications share this one channel, and the tests check for this id.
     */
    private static final String CHANNEL_ID = "notify_channel";

    public LocalNotifyWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        // 0 means there is no end time; it becomes a null Date again when the next job is
        // scheduled.
        long endTime = data.getLong("endTime", 0);
        if (endTime != 0 && endTime <= System.currentTimeMillis()) {
            LogUtil.d(LocalNotificationHelper.TAG, "结束时间已过，不再通知....>" + data.getString("notifyId"));
            return Result.success();
        }
        showNotification(data);
        // 0 shows the notification once; 1 repeats it after 1 day (1440 minutes), and any other
        // value after 7 days (10080 minutes).
        int repeatType = data.getInt("repeatType", 0);
        if (repeatType != 0) {
            long minutes = TimeUnit.DAYS.toMinutes(repeatType == 1 ? 1 : 7);
            Gson gson = new Gson();
            // Gson maps the Data entries onto the bean's fields by key name. Entries with no
            // matching field, such as endTime, are dropped, which is why the end time is passed on
            // separately.
            LocalNotifyBean bean = gson.fromJson(gson.toJsonTree(data.getKeyValueMap()), LocalNotifyBean.class);
            LocalNotificationHelper.getInstance().startShowMsgWork(getApplicationContext(), minutes, bean, endTime == 0 ? null : new Date(endTime));
        }
        return Result.success();
    }

    private void showNotification(Data data) {
        Context context = getApplicationContext();
        String notifyId = data.getString("notifyId");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the channel is created the first time it is missing
        // and is named after the app's label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, LocalNotifyActivity.class)
                .putExtra("notifyId", notifyId)
                .putExtra("LocalNotificationHelper", data.getString("params"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is only available from API 23, so older devices get FLAG_UPDATE_CURRENT
        // alone.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(data.getString("title"))
                .setContentText(data.getString("content"))
                .setContentIntent(PendingIntent.getActivity(context, notifyId.hashCode(), intent, flags))
                .setAutoCancel(true);
        // This is a blocking download; doWork runs off the main thread, so the network call is
        // allowed here.
        Bitmap picture = loadPicture(data.getString("imgUrl"));
        if (picture != null) {
            builder.setLargeIcon(picture).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
        }
        // The hash of notifyId serves as both the notification id and the pending intent's request
        // code. A new post for the same id therefore replaces the earlier notification and
        // refreshes its extras.
        manager.notify(notifyId.hashCode(), builder.build());
    }

    /** The picture at the address, or null when the address is empty or the picture fails to load. */
    private static Bitmap loadPicture(String imgUrl) {
        if (TextUtils.isEmpty(imgUrl)) {
            return null;
        }
        // Any failure, such as a malformed address or a network or decode error, is logged, and
        // the notification is posted without a picture.
        try (InputStream in = new URL(imgUrl).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            LogUtil.e(LocalNotificationHelper.TAG, "图片加载失败....>" + e);
            return null;
        }
    }
}
