/*
 * Stand-in for the Baidu map SDK's SDKInitializer (com.baidu.mapapi): there is no map engine to
 * start, so initialising only keeps the application context.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
