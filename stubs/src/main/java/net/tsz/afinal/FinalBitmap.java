package net.tsz.afinal;

import android.content.Context;

/**
 * Stand-in for afinal's FinalBitmap (net.tsz.afinal): the app only makes one with create(Context)
 * and loads no image through it, so it holds just its context.
 */
public class FinalBitmap {

    private final Context context;

    private FinalBitmap(Context context) {
        this.context = context;
    }

    public static FinalBitmap create(Context context) {
        return new FinalBitmap(context.getApplicationContext());
    }
}
