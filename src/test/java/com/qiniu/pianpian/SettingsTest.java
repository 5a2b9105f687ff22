/*
 * Tests the settings tab and the screens it opens, against the server replacement shared through
 * AppTestCase. A saved customer lets MainActivity show its tabs, and each settings row is tapped
 * in turn. Activity starts are read from the shadow's queue, and the share board is read as the
 * application's latest popup. The contacts checkbox is checked through SettingsUtils, the same
 * store that reads it. Feedback is checked in two ways: that blank input is refused, and that real
 * input reaches the server.
 */
package com.qiniu.pianpian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.qiniu.pianpian.entity.WeiXinShareEntity;
import com.qiniu.pianpian.ui.activity.AboutActivity;
import com.qiniu.pianpian.ui.activity.FeedBackActivity;
import com.qiniu.pianpian.ui.activity.MainActivity;
import com.qiniu.pianpian.ui.activity.share.CustomShareBoard;
import com.qiniu.pianpian.util.SettingsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

/** The settings tab and what it opens: about, feedback, share. */
public class SettingsTest extends AppTestCase {

    @Test
    public void settingsRowsOpenScreensAndSwitchKeepsSetting() throws Exception {
        // A saved customer makes MainActivity open its tabs instead of starting the sign-up
        // screen, as StartTest shows.
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.id_tab_bottom_setting).performClick();
        // Idling runs the work the tab click posted before the settings rows are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.about).performClick();
        // getNextStartedActivity takes the intent off the queue, so the next assertion sees only
        // the feedback start.
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.feedback).performClick();
        assertEquals(FeedBackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.share).performClick();
        assertTrue(latestPopup() instanceof CustomShareBoard && latestPopup().isShowing());
        // The setting is off until set, and each tap writes through at once: false, then true,
        // then false again.
        assertFalse(SettingsUtils.isNeedSaveToContacts(main));
        main.findViewById(R.id.save_num_to_contacts_checkbox).performClick();
        assertTrue(SettingsUtils.isNeedSaveToContacts(main));
        main.findViewById(R.id.save_num_to_contacts_checkbox).performClick();
        assertFalse(SettingsUtils.isNeedSaveToContacts(main));
    }

    @Test
    public void aboutShowsServersPage() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The shadow records the URL handed to the WebView, which must point at the server
        // replacement's about path.
        String url = shadowOf((WebView) about.findViewById(R.id.about_webView)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:" + SERVER.port() + "/p-api/sys/about", url);
        // The "\\A" delimiter makes Scanner return the whole response as one token.
        String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        // The page is the assertion message, so a failure prints what the server actually sent.
        assertTrue(page, page.contains("<html") && page.contains("关于"));
    }

    @Test
    public void feedbackIsSentUnlessEmpty() throws Exception {
        String custId = signIn();
        FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        EditText input = a.findViewById(R.id.feedback_input);
        // Whitespace-only input counts as empty; the toast is checked right after the click, with
        // no wait, so it comes before any request.
        input.setText("  ");
        a.findViewById(R.id.submit_btn).performClick();
        assertEquals("请输入您的意见", ShadowToast.getTextOfLatestToast());
        input.setText("名片识别很快");
        a.findViewById(R.id.submit_btn).performClick();
        // The screen closes only once the server has answered, so this waits for the round trip.
        waitFor(a::isFinishing);
        assertEquals(a.getString(R.string.feedback_success_text), ShadowToast.getTextOfLatestToast());
        // A single stored entry shows that the blank attempt was never sent.
        assertEquals(Collections.singletonList("名片识别很快"), SERVER.feedback(custId));
    }

    @Test
    public void shareBySmsOrWeChat() {
        // A bare Activity is enough here, since the share board only needs a host to attach to.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        WeiXinShareEntity share = new WeiXinShareEntity(a);
        share.setTitle("片片");
        share.setShareContent("交换名片");
        share.setTargetUrl("http://example.org/app");
        share.postShare();
        latestPopup().getContentView().findViewById(R.id.sms).performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // "smsto:" without a number leaves the recipient open. The body joins title, content and
        // URL with newlines.
        assertEquals("smsto:", sms.getDataString());
        assertEquals("片片\n交换名片\nhttp://example.org/app", sms.getStringExtra("sms_body"));
        // Choosing SMS also closes the board.
        assertFalse(latestPopup().isShowing());
        // Both WeChat buttons are tried on a fresh board; on the test device each shows the
        // not-installed toast.
        for (int board : new int[] {R.id.wechat, R.id.wechat_circle}) {
            share.postShare();
            latestPopup().getContentView().findViewById(board).performClick();
            assertEquals("你还没有安装微信", ShadowToast.getTextOfLatestToast());
        }
        // Neither WeChat tap started anything, since the SMS intent was already taken off the
        // queue.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    /**
     * This is the latest popup the application has shown, whichever screen opened it.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
