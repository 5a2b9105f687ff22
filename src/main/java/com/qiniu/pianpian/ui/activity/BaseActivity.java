package com.qiniu.pianpian.ui.activity;

import android.support.v4.app.FragmentActivity;

import com.qiniu.pianpian.R;
import com.qiniu.pianpian.ui.view.dialog.UILoadingDialog;

/**
 * Base of the app's activities: one loading dialog per activity.
 */
public class BaseActivity extends FragmentActivity {

    protected UILoadingDialog mLoadingDialog;

    /** Shows the loading dialog with the default text; a caller may then show it with its own. */
    protected void showLoadingDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new UILoadingDialog(this);
            mLoadingDialog.setCanceledOnTouchOutside(false);
        }
        if (!mLoadingDialog.isShowing() && !isFinishing()) {
            mLoadingDialog.show(R.string.loading_text);
        }
    }

    protected void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }
}
