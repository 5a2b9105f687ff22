/*
 * Stand-in for the umeng share SDK's share controller (com.umeng.socialize.controller): keeps the
 * content set for each platform and posts it through that platform's handler. Nothing goes to a server.
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.EnumMap;
import java.util.Map;

public class UMSocialService {

    private final Map<SHARE_MEDIA, BaseShareContent> contents = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);

    UMSocialService() {
    }

    /** The content for the platform that the content is meant for. */
    public void setShareMedia(BaseShareContent content) {
        contents.put(content.getTargetPlatform(), content);
    }

    /** Shares the platform's content through the handler added for it; the app passes no listener. */
    public void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
        UMSsoHandler handler = UMSsoHandler.getHandler(platform);
        if (handler == null)
            Toast.makeText(context, "未添加该分享平台", Toast.LENGTH_SHORT).show();
        else
            handler.share(context, contents.get(platform));
    }
}
