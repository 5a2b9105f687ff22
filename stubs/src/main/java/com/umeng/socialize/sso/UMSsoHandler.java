/*
 * Stand-in for the umeng share SDK's UMSsoHandler (com.umeng.socialize.sso): a platform's handler,
 * added to the SDK with addToSocialSDK() and then used for that platform's shares.
 */
package com.umeng.socialize.sso;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;

import java.util.EnumMap;
import java.util.Map;

public abstract class UMSsoHandler {

    private static final Map<SHARE_MEDIA, UMSsoHandler> HANDLERS = new EnumMap<SHARE_MEDIA, UMSsoHandler>(SHARE_MEDIA.class);

    public abstract SHARE_MEDIA getPlatform();

    /** Hands the content on to the platform. */
    public abstract void share(Context context, BaseShareContent content);

    public void addToSocialSDK() {
        synchronized (HANDLERS) {
            HANDLERS.put(getPlatform(), this);
        }
    }

    public static UMSsoHandler getHandler(SHARE_MEDIA platform) {
        synchronized (HANDLERS) {
            return HANDLERS.get(platform);
        }
    }
}
