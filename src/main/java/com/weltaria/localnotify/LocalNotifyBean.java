package com.weltaria.localnotify;

/**
 * A local notification as the game sends it in JSON. Times are "yyyy-MM-dd HH:mm"; the end time
 * is optional. repeatType: 0 once, 1 daily, any other value weekly.
 */
public class LocalNotifyBean {
    private String notifyId;
    private String title;
    private String content;
    private String imgUrl;
    private String params;
    private String startTimeStr;
    private String endTimeStr;
    private int repeatType;

    public String getNotifyId() {
        return notifyId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getParams() {
        return params;
    }

    public String getStartTimeStr() {
        return startTimeStr;
    }

    public String getEndTimeStr() {
        return endTimeStr;
    }

    public int getRepeatType() {
        return repeatType;
    }
}
