/*
 * Stand-in for the umeng share SDK's WeChat handler (com.umeng.socialize.weixin.controller): sharing
 * to WeChat or Moments needs the WeChat app, which the stand-in does not reach, so it says so.
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

    private final String appId;
    private final String appSecret;
    private boolean toCircle;

    public UMWXHandler(Context context, String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /** true: this handler shares to Moments instead of to a chat. */
    public void setToCircle(boolean toCircle) {
        this.toCircle = toCircle;
    }

    @Override
    public SHARE_MEDIA getPlatform() {
        return toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
    }

    @Override
    public void share(Context context, BaseShareContent content) {
        Toast.makeText(context, "你还没有安装微信", Toast.LENGTH_SHORT).show();
    }
}
