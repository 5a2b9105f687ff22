package com.qiniu.pianpian.util;

import android.util.Log;

/**
 * The app's log; a null message is logged as "null".
 */
public class UPLog {

    private static final String TAG = "pianpian";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
