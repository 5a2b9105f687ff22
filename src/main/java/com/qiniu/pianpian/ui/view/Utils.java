/*
 * Converts dp to whole pixels and adds up getTop or getLeft along the parent chain to get a view's
 * offset from the content view.
 */
package com.qiniu.pianpian.ui.view;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

public class Utils {
    public static int dpToPx(float dp, Resources resources) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
        // The cast truncates: 3 dp at density 1.5 is 4.5 px and becomes 4.
        return (int) px;
    }

    public static int getRelativeTop(View myView) {

        // The content view's own top counts: a view at 10 in a parent at 20 under content at 0
        // gives 30.
        if (myView.getId() == android.R.id.content)
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    public static int getRelativeLeft(View myView) {
        if (myView.getId() == android.R.id.content)
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

}
