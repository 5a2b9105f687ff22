package com.qiniu.pianpian.util;

import com.qiniu.pianpian.app.MyApplication;

/**
 * dp to pixels on the application's screen.
 */
public class DensityUtil {

    public static int dip2px(float dpValue) {
        float scale = MyApplication.getInstance().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
