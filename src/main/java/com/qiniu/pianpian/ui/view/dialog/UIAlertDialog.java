/*
 * Builds a frameless alert on dialog_alert_common. The constructor drops the window title and
 * background and caches the title and message views, which setTitle and setMessage then fill. Each
 * of the three button setters shows one button, wires it, and recomputes both dividers from the
 * buttons now visible. The message and button setters return the dialog for chaining.
 */
package com.qiniu.pianpian.ui.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.qiniu.pianpian.R;

/**
 * Title, message and up to three buttons; a button that is not set stays hidden. Every button
 * dismisses the dialog, then calls its listener if it has one.
 */
public class UIAlertDialog extends Dialog {

    public interface OnButtonClickListener {
        void onClick(View view);
    }

    private TextView mTitleView;
    private TextView mMessageView;

    public UIAlertDialog(Context context) {
        super(context);
        // This must come before setContentView, since Android rejects a window feature request
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the layout's own background visible, without
        // the default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_alert_common);
        mTitleView = (TextView) findViewById(R.id.title);
        mMessageView = (TextView) findViewById(R.id.message);
    }

    /**
     * Dialog.setTitle(int) hands the resolved text on to this method.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    public UIAlertDialog setMessage(int messageRes) {
        // Resolves the resource against the dialog's context, then goes through the String
        // overload.
        return setMessage(getContext().getString(messageRes));
    }

    public UIAlertDialog setMessage(String message) {
        mMessageView.setText(message);
        return this;
    }

    public UIAlertDialog setLeftButton(int textRes, OnButtonClickListener listener) {
        return setButton(R.id.leftBtn, textRes, listener);
    }

    public UIAlertDialog setCenterButton(int textRes, OnButtonClickListener listener) {
        return setButton(R.id.centerBtn, textRes, listener);
    }

    public UIAlertDialog setRightButton(int textRes, OnButtonClickListener listener) {
        return setButton(R.id.rightBtn, textRes, listener);
    }

    private UIAlertDialog setButton(int id, int textRes, final OnButtonClickListener listener) {
        TextView button = (TextView) findViewById(id);
        // textRes must be a string resource id. Setting the same button twice replaces its
        // listener, so the latest text and listener win.
        button.setText(textRes);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so it closes even when the
                // listener is null.
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        // A divider shows only between two visible buttons.
        boolean left = isShown(R.id.leftBtn), center = isShown(R.id.centerBtn), right = isShown(R.id.rightBtn);
        // With only left and right shown, divider1 shows and divider2 stays hidden; with only
        // center shown, both stay hidden.
        findViewById(R.id.divider1).setVisibility(left && (center || right) ? View.VISIBLE : View.GONE);
        findViewById(R.id.divider2).setVisibility(center && right ? View.VISIBLE : View.GONE);
        return this;
    }

    private boolean isShown(int id) {
        // Reads the visibility set on the button, not whether the dialog is on screen.
        return findViewById(id).getVisibility() == View.VISIBLE;
    }
}
