/*
 * Stand-in for afinal's FinalBitmap (net.tsz.afinal): the app only makes one with create(Context)
 * and loads no image through it.
 */
package net.tsz.afinal;

import android.content.Context;

public class FinalBitmap {

    private FinalBitmap() {
    }

    public static FinalBitmap create(Context context) {
        return new FinalBitmap();
    }
}
