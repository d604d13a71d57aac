/*
 * Gives any code the running Application that UserApp.onCreate stores.
 */
package com.weltaria.common;

import android.app.Application;

public class UserAppHelper {
    /** Set by UserApp.onCreate(). */
    static Application app;

    public static Application curApp() {
        return app;
    }
}
