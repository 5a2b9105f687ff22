package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stand-in for the umeng share SDK's UMImage (com.umeng.socialize.media): an image by its URL.
 */
public class UMImage {

    private final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }
}
