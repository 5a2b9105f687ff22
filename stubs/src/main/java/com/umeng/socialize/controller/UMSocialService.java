package com.umeng.socialize.controller;

import android.content.Context;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the umeng share SDK's share controller (com.umeng.socialize.controller): keeps the
 * content set for each platform and posts it through that platform's handler. Nothing goes to a server.
 */
public class UMSocialService {

    public static final int ST_CODE_SUCCESSED = 200;
    public static final int ST_CODE_ERROR = 40000;

    private final Map<SHARE_MEDIA, BaseShareContent> contents = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);

    UMSocialService() {
    }

    /** The content for the platform that the content is meant for. */
    public void setShareMedia(BaseShareContent content) {
        contents.put(content.getTargetPlatform(), content);
    }

    /** Shares the platform's content through the handler added for it; listener may be null. */
    public void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
        if (listener != null)
            listener.onStart();
        UMSsoHandler handler = UMSsoHandler.getHandler(platform);
        boolean done = false;
        if (handler == null)
            Toast.makeText(context, "未添加该分享平台", Toast.LENGTH_SHORT).show();
        else
            done = handler.share(context, contents.get(platform));
        if (listener != null)
            listener.onComplete(platform, done ? ST_CODE_SUCCESSED : ST_CODE_ERROR);
    }
}
