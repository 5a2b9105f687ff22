package com.qiniu.pianpian.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.qiniu.pianpian.AppTestCase;
import com.qiniu.pianpian.R;
import com.qiniu.pianpian.db.SQLiteUtils;
import com.qiniu.pianpian.ui.activity.MainActivity;
import com.qiniu.pianpian.ui.activity.camera.CameraActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import stubs.media.MediaProvider;

/** Helpers of the card tests: the tabs of a signed-in customer, and the camera app. */
abstract class CardsTestCase extends AppTestCase {

    /** The device's media provider, which hands the camera app a content URI for CameraActivity's file. */
    @Before
    public void mediaProvider() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** The launcher for the saved customer, switched to a tab by tapping it. */
    static MainActivity openTab(int tabId) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tabId).performClick();
        shadowOf(main.getMainLooper()).idle();
        return main;
    }

    /**
     * The tab opened while the stored cards cannot be read yet (FinalDb's table check, which each read passes,
     * is held), so that the server's answer, which hides the empty pager, comes first; then the reads go on.
     */
    static Fragment openTabAnsweredFirst(int tabId) throws Exception {
        MainActivity main;
        synchronized (SQLiteUtils.db) {
            main = openTab(tabId);
            final View pager = shown(main).getView().findViewById(R.id.viewPager);
            waitFor(() -> pager.getVisibility() == View.GONE);
        }
        Thread.sleep(300);
        shadowOf(main.getMainLooper()).idle();
        return shown(main);
    }

    /** No dialog is left showing. */
    static void assertNoDialogShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    /** The fragment of the tab opened last (each tab's fragment is added on its first opening). */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.id_content);
    }

    /** Taps the camera button, takes a front photo (and a rear one), taps Finish and hands the result back. */
    static void photograph(MainActivity main, View cameraButton, boolean rear) throws Exception {
        cameraButton.performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        final CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
        takePhoto(camera);
        waitFor(() -> ((ImageView) camera.findViewById(R.id.image)).getDrawable() != null);
        if (rear) {
            camera.findViewById(R.id.btn_2).performClick();
            takePhoto(camera);
            waitFor(() -> camera.findViewById(R.id.btn_2).getVisibility() == View.GONE);
        }
        camera.findViewById(R.id.btn_3).performClick();
        assertTrue(camera.isFinishing());
        shadowOf(main).receiveResult(open, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    /** Plays the camera app: writes a real 2000x1200 JPEG where CameraActivity asked for it and answers RESULT_OK. */
    static void takePhoto(Activity camera) throws Exception {
        Intent capture = answerCamera(camera);
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        OutputStream photo = camera.getContentResolver().openOutputStream(out);
        ImageIO.write(new BufferedImage(2000, 1200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        photo.close();
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
    }

    /** The camera app's intent that CameraActivity started last. */
    static Intent answerCamera(Activity camera) {
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        return capture;
    }
}
