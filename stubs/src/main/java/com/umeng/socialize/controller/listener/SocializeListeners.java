package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for the umeng share SDK's listener holder (com.umeng.socialize.controller.listener).
 */
public class SocializeListeners {

    /** Told when a share starts and how it ended: eCode 200 when it was handed on, else not shared. */
    public interface SnsPostListener {

        void onStart();

        void onComplete(SHARE_MEDIA platform, int eCode);
    }
}
