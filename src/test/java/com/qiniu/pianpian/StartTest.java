/*
 * Tests what MainActivity does on start. When it starts the sign-up screen, that screen is built
 * from the captured intent. Its result is handed back through closed, because Robolectric does not
 * deliver it by itself. Backing out finishes the launcher, while a completed sign-up keeps it open
 * on the cards-folder tab. A customer saved beforehand makes the tab appear directly.
 */
package com.qiniu.pianpian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.qiniu.pianpian.ui.activity.CardsFolderFragment;
import com.qiniu.pianpian.ui.activity.MainActivity;
import com.qiniu.pianpian.ui.activity.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestCase {

    @Test
    public void firstStartSignsUpThenShowsTabs() throws Exception {
        // Backing out of sign-up closes the launcher too.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The started intent is captured, not run; the sign-up screen is built from it by hand.
        Intent signUp = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), signUp.getComponent().getClassName());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, signUp).setup().get();
        // The back button closes sign-up with whatever result it sets, and closed passes that
        // result on.
        register.findViewById(R.id.actionbarBackBtn).performClick();
        closed(main, signUp, register);
        assertTrue(main.get().isFinishing());

        // A fresh MainActivity replays the first start for the successful path.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        signUp = shadowOf(main.get()).getNextStartedActivity();
        register = Robolectric.buildActivity(RegisterActivity.class, signUp).setup().get();
        String mobile = newMobile();
        getCode(register, mobile);
        submit(register, R.id.password_input_again_box, mobile, SERVER.smsCode(mobile), "secret1", "secret1");
        waitFor(register::isFinishing);
        closed(main, signUp, register);
        // A completed sign-up keeps the launcher open and lands on the cards folder.
        assertFalse(main.get().isFinishing());
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.id_content) instanceof CardsFolderFragment);
    }

    @Test
    public void launcherOpensTabsForSavedCustomer() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.id_content) instanceof CardsFolderFragment);
    }

    /** As the system does when the sign-up screen closes: its result goes back to the launcher. */
    private static void closed(ActivityController<MainActivity> main, Intent signUp, RegisterActivity register) {
        // receiveResult delivers the register screen's result code and intent to the launcher's
        // onActivityResult; the idle then runs what that posts.
        shadowOf(main.get()).receiveResult(signUp, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
