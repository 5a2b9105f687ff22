/*
 * Plays two customers, Alice and Bob, on one device by switching the saved user between steps. In
 * the first test, Alice's QR screen starts the scanner, which is fed synthetic camera frames until
 * one carries Bob's card id. The scanner's result goes back to her screen, which sends the
 * exchange request. Bob's screen then offers the request, he accepts, and each server folder holds
 * the other's card; Alice's paused screen shows his acceptance once resumed. The second test
 * checks that polling with no request shows no dialog, and that Alice's refusal changes no folder
 * and reaches Bob's screen.
 */
package com.qiniu.pianpian.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.qiniu.pianpian.AppTestCase;
import com.qiniu.pianpian.R;
import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.ui.activity.MyScanningActivity;
import com.qiniu.pianpian.ui.activity.scanning.ScanningActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** Exchange by QR code between two customers. */
public class QrExchangeTest extends AppTestCase {

    @Test
    public void scanningAnothersCodeExchangesCardsOnceAccepted() throws Exception {
        String a = signIn(), b = register(newMobile());
        int cardA = createCard(a, "name", "Alice"), cardB = createCard(b, "name", "Bob");

        ActivityController<MyScanningActivity> aScreen = open(cardA);
        MyScanningActivity mine = aScreen.get();
        assertNotNull(((ImageView) mine.findViewById(R.id.my_qr_code_img)).getDrawable());

        mine.findViewById(R.id.bottom_tips_textview).performClick();
        Intent scanIntent = shadowOf(mine).getNextStartedActivity();
        ScanningActivity scanning = Robolectric.buildActivity(ScanningActivity.class, scanIntent).setup().get();
        // The scanner's camera is read from its mCamera field by reflection so that preview frames
        // can be pushed through Robolectric's camera shadow.
        Camera camera = ReflectionHelpers.getField(scanning, "mCamera");
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertFalse("a frame without a code goes on scanning", scanning.isFinishing());
        // The scanned text is the card id in decimal, the same form open passes as the cardId
        // extra.
        shadowOf(camera).invokePreviewCallback(frame(String.valueOf(cardB)));
        assertTrue(scanning.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanning).getResultCode());

        shadowOf(mine).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scanning).getResultIntent());
        waitForDialog("交换名片请求已发出，请耐心等待对方接受");
        aScreen.pause();

        // Bob's phone: his QR screen asks about Alice's request; he accepts.
        saveUser(b);
        MyScanningActivity his = open(cardB).get();
        waitForDialog(his.getString(R.string.accept_exchange_msg, "Alice")).findViewById(R.id.leftBtn).performClick();
        waitForDialog(his.getString(R.string.accept_exchange_success, "Alice"));
        assertTrue(SERVER.folder(a).contains(cardB));
        assertTrue(SERVER.folder(b).contains(cardA));

        // Alice's screen, back in front, shows Bob's answer.
        saveUser(a);
        aScreen.resume();
        waitForDialog(mine.getString(R.string.accept_exchange_success, "Bob"));
    }

    @Test
    public void refusalIsShownAndNoRequestShowsNothing() throws Exception {
        String a = signIn(), b = register(newMobile());
        int cardA = createCard(a, "name", "Alice"), cardB = createCard(b, "name", "Bob");

        ActivityController<MyScanningActivity> aScreen = open(cardA);
        // idleFor advances the looper clock, so the polls run without real waiting; their answers
        // still arrive in real time, hence the sleep and second idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)); // three polls
        Thread.sleep(500); // their answers come back
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no waiting request, no answer: no dialog", ShadowDialog.getLatestDialog());
        aScreen.pause();

        call("GET card/qrcode/send", "cardId", String.valueOf(cardB), "targetCardId", String.valueOf(cardA));
        aScreen.resume();
        MyScanningActivity mine = aScreen.get();
        waitForDialog(mine.getString(R.string.accept_exchange_msg, "Bob")).findViewById(R.id.rightBtn).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        aScreen.pause();
        assertFalse(SERVER.folder(a).contains(cardB));
        assertFalse(SERVER.folder(b).contains(cardA));

        saveUser(b);
        MyScanningActivity his = open(cardB).get();
        waitForDialog(his.getString(R.string.accept_exchange_deny, "Alice"));
    }

    private static ActivityController<MyScanningActivity> open(int cardId) {
        Intent intent = new Intent(MyApplication.getInstance(), MyScanningActivity.class).putExtra("cardId", String.valueOf(cardId));
        return Robolectric.buildActivity(MyScanningActivity.class, intent).setup();
    }



    /** A 640x480 NV21 preview frame (the camera's default size), white, with the text's QR code in the middle. */
    private static byte[] frame(String text) throws Exception {
        int w = 640, h = 480;
        // NV21 holds a full luma plane of w*h bytes followed by interleaved chroma of w*h/2 bytes:
        // 640*480*3/2 = 460800.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Chroma 128 is neutral, so the frame has no colour; the luma plane is then set to 255,
        // white.
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, w * h, (byte) 255);
        if (text != null) {
            // For the 360x360 matrix, the code is centred at (480-360)/2 = 60 rows down and
            // (640-360)/2 = 140 columns across.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    if (m.get(x, y)) {
                        // Dark modules set luma to 0, black, at row times width plus column in the
                        // luma plane.
                        nv21[(y + (h - m.getHeight()) / 2) * w + x + (w - m.getWidth()) / 2] = 0;
                    }
                }
            }
        }
        return nv21;
    }
}
