package com.qiniu.pianpian.ui.view.mylistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's swipe menu, in the order they were added; an item's index in this
 * order is the index that OnMenuItemClickListener receives.
 */
public class SwipeMenu {

    final Context mContext;
    final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    public SwipeMenu(Context context) {
        mContext = context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }
}
