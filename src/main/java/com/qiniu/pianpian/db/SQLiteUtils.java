package com.qiniu.pianpian.db;

import net.tsz.afinal.FinalDb;

/**
 * The app's database, set up by MyApplication.
 */
public class SQLiteUtils {

    public static FinalDb db;
}
