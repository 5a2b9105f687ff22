/*
 * Title-less loading dialog. Its show overloads set the text line, from a string or a resource id,
 * before showing, so one instance can be reshown with a new message.
 */
package com.qiniu.pianpian.ui.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.qiniu.pianpian.R;

public class UILoadingDialog extends Dialog {

    private TextView loadingTextView;

    public UILoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window, so only the layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_loading_common);
        // progText exists only after setContentView, so this lookup must follow it.
        loadingTextView = (TextView) findViewById(R.id.progText);
    }

    public void show(String msg) {
        loadingTextView.setText(msg);
        show();
    }

    public void show(int msgRes) {
        loadingTextView.setText(msgRes);
        show();
    }


}
