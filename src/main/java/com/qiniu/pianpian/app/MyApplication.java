package com.qiniu.pianpian.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.qiniu.pianpian.db.SQLiteUtils;
import com.qiniu.pianpian.entity.User;

import net.tsz.afinal.FinalDb;

/**
 * Holds the app-wide request queue, image loader, login user and database, and the server address.
 */
public class MyApplication extends Application {

    /** System property naming the server that the code's literal addresses are mapped onto. */
    public static final String SERVER_PROPERTY = "pianpian.server";
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8080";

    /** Literal server addresses in the code; .10 first, since .1 is its prefix. */
    private static final String[] LITERAL_HOSTS = {"http://203.0.113.10", "http://203.0.113.1"};

    private static final String PREFS_USER = "login_user";
    private static final String KEY_ID = "id";
    private static final String KEY_THUMB = "thumb";

    private static MyApplication sInstance;
    private static RequestQueue sRequestQueue;
    private static ImageLoader sImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        if (sRequestQueue != null) {
            sRequestQueue.stop();
        }
        sRequestQueue = null;
        sImageLoader = null;
        SQLiteUtils.db = FinalDb.create(this);
    }

    public static MyApplication getInstance() {
        return sInstance;
    }

    private static String readServer() {
        String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER).trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server;
    }

    /** Maps a URL on one of the literal server addresses onto the configured server. */
    public static String rewriteUrl(String url) {
        if (url == null) {
            return null;
        }
        // read at each call: a test may set the property after the application was created
        String server = readServer();
        for (String host : LITERAL_HOSTS) {
            if (url.startsWith(host)) {
                return server + url.substring(host.length());
            }
        }
        return url;
    }

    public static synchronized RequestQueue getRequestQueue() {
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(sInstance, new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return MyApplication.rewriteUrl(originalUrl);
                }
            }));
        }
        return sRequestQueue;
    }

    public static synchronized ImageLoader getImageLoader() {
        if (sImageLoader == null) {
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
                    (int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getRowBytes() * value.getHeight();
                }
            };
            sImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return sImageLoader;
    }

    /** The saved customer, or null when none has signed up or logged in. */
    public static User getLoginUser() {
        SharedPreferences sp = sInstance.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_ID, null);
        if (id == null) {
            return null;
        }
        User user = new User();
        user.setId(id);
        user.setThumb(sp.getString(KEY_THUMB, ""));
        return user;
    }

    /** Keeps the customer across restarts; null forgets the saved one. */
    public static void saveLoginUser(User user) {
        SharedPreferences.Editor editor = sInstance.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE).edit();
        if (user == null) {
            editor.clear();
        } else {
            editor.putString(KEY_ID, user.getId()).putString(KEY_THUMB, user.getThumb());
        }
        editor.commit();
    }
}
