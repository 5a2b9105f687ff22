/*
 * Bottom-anchored action sheet built on a fixed layout: a title set through setPopTitle, a control
 * that dismisses the sheet, and rows that addItem inserts just before the layout's last child. Its
 * width is 300 dp converted with the screen density. Each new row takes the bottom background and
 * turns the row before it into a middle one, so only the newest row looks like the end of the
 * sheet.
 */
package com.qiniu.pianpian.ui.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiniu.pianpian.R;
import com.qiniu.pianpian.util.DensityUtil;

public class UIPopupDialog extends Dialog {

    private LinearLayout mContentView;

    private static final int DEFAULT_WIDTH = 300;

    public UIPopupDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_popup_layout);

        mContentView = (LinearLayout) findViewById(R.id.root);

        mContentView.findViewById(R.id.dialog_popup_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIPopupDialog.this.dismiss();
            }
        });

        Window window = getWindow();
        // Replaced by the PopupWindowAnim set at the end of this constructor, which is the one in
        // effect.
        window.setWindowAnimations(R.style.DialogAnimation);

        WindowManager.LayoutParams params = window.getAttributes();

        float density = getDensity(context);

        // Density 2.0 gives 600 px, and the cast drops any fraction.
        params.width = (int) (DEFAULT_WIDTH * density);
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        window.setWindowAnimations(R.style.PopupWindowAnim);
    }


    public void setPopTitle(int titleRes) {
        TextView titleView = (TextView) mContentView.findViewById(R.id.dialog_popup_title);
        titleView.setText(titleRes);
    }

    public void setPopTitle(String title) {
        TextView titleView = (TextView) mContentView.findViewById(R.id.dialog_popup_title);
        titleView.setText(title);
    }


    public void addItem(int textRes, View.OnClickListener listener) {
        TextView textView = new TextView(getContext());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        textView.setText(textRes);
        textView.setLayoutParams(params);
        textView.setOnClickListener(listener);
        int padding = DensityUtil.dip2px(10);
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getContext().getResources().getColor(R.color.dark_blue));
        // A bare setTextSize is in sp, so this size scales with the user's font setting.
        textView.setTextSize(17);
        textView.setBackgroundResource(R.drawable.actionsheet_bottom);
        // If the root starts with two children, the first row goes to index 1 untouched. The
        // second call sees three children, restyles index 1 as a middle row and inserts the new
        // row at index 2. The restyled child is cast to TextView.
        if (mContentView.getChildCount() > 2) {
            ((TextView) mContentView.getChildAt(mContentView.getChildCount() - 2)).setBackgroundResource(R.drawable.actionsheet_middle);
        }
        mContentView.addView(textView, mContentView.getChildCount() - 1);

    }

    private float getDensity(Context context) {
        Resources resources =context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.density;
    }

}
