/*
 * Keeps one shared list of live activities: UserApp.onCreate registers it as lifecycle callbacks,
 * and it appends each activity when it is created and removes it when it is destroyed, so the list
 * stays in creation order.
 */
package com.weltaria.common.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the activities that are created and not yet destroyed, oldest first.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final ActivityTracker instance = new ActivityTracker();
    private final List<Activity> activities = new ArrayList<>();

    /**
     * The context is ignored; every caller gets the same instance and so the same list.
     */
    public static ActivityTracker getInstance(Context context) {
        return instance;
    }

    /**
     * Returns the live list itself, so callers see later changes and can alter it, as the tests do
     * when clearing it.
     */
    public List<Activity> getActivities() {
        return activities;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
