package com.qiniu.pianpian.ui.view.mylistview;

/**
 * Fills the menu of one row; SwipeMenuListView calls it once per row view it makes.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
