/*
 * A full-width popup with three buttons. Each tap closes the board and asks the Umeng social
 * service to post to that platform. The board sets no share content of its own, so what is posted
 * is whatever was set on the controller for the "com.umeng.share" descriptor.
 */
package com.qiniu.pianpian.ui.activity.share;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.qiniu.pianpian.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

/**
 * 分享面板: WeChat, Moments and SMS; a tap posts the content that WeiXinShareEntity has set on the
 * same controller.
 */
public class CustomShareBoard extends PopupWindow implements View.OnClickListener {

    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
    private Activity mActivity;

    public CustomShareBoard(Activity activity) {
        super(activity);
        this.mActivity = activity;
        // Inflated with no parent, as a popup has none. The root's own layout params are therefore
        // ignored, and the size comes from setWidth and setHeight.
        View rootView = LayoutInflater.from(activity).inflate(R.layout.custom_board, null);
        rootView.findViewById(R.id.wechat).setOnClickListener(this);
        rootView.findViewById(R.id.wechat_circle).setOnClickListener(this);
        rootView.findViewById(R.id.sms).setOnClickListener(this);
        setContentView(rootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup receives key events, the back key among them.
        setFocusable(true);
        // A background lets a touch outside or the back key close the board.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wechat:
                performShare(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.wechat_circle:
                performShare(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.sms:
                performShare(SHARE_MEDIA.SMS);
                break;
            default:
                break;
        }
    }

    private void performShare(SHARE_MEDIA platform) {
        // The board is dismissed before posting so it is gone when the share screen appears. The
        // null listener means nothing here hears the share's outcome.
        dismiss();
        mController.postShare(mActivity, platform, null);
    }
}
