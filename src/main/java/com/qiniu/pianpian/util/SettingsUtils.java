package com.qiniu.pianpian.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.qiniu.pianpian.app.MyApplication;

/**
 * The user's settings, kept in SharedPreferences.
 */
public class SettingsUtils {

    private static final String PREFS = "settings";
    private static final String KEY_SAVE_TO_CONTACTS = "need_save_to_contacts";

    /** Whether a folder refresh adds the cards' numbers to the contacts; off until set. */
    public static boolean isNeedSaveToContacts(Context context) {
        return prefs(context).getBoolean(KEY_SAVE_TO_CONTACTS, false);
    }

    public static void setNeedSaveToContacts(Context context, boolean need) {
        prefs(context).edit().putBoolean(KEY_SAVE_TO_CONTACTS, need).commit();
    }

    /** A fragment's activity may already be gone when a response comes: the application then. */
    private static SharedPreferences prefs(Context context) {
        Context c = context != null ? context : MyApplication.getInstance();
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
