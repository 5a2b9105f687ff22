/*
 * Stand-in for the umeng share SDK's UMImage (com.umeng.socialize.media): an image by its URL.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }
}
