package com.qiniu.pianpian.ui.view.mylistview;

import android.content.Context;

/**
 * One button of a swipe menu: a background drawable, an icon and a width in pixels.
 */
public class SwipeMenuItem {

    final Context mContext;
    int mBackgroundRes;
    int mIconRes;
    int mWidth;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setBackground(int drawableRes) {
        mBackgroundRes = drawableRes;
    }

    public void setIcon(int drawableRes) {
        mIconRes = drawableRes;
    }

    public void setWidth(int widthPx) {
        mWidth = widthPx;
    }
}
