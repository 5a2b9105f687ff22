/*
 * Drives the real app from the manifest's launcher activity and prints, rather than asserts, what
 * each screen shows. The launcher is opened and, if it starts another screen, that screen is
 * opened too. With register.mobile set, the mobile is typed in and get-code is tapped. The code is
 * then read from the screen's mSmsCode field by reflection, typed in with a fixed password, and
 * the form is submitted. Finally the screen's result is handed back to the launcher. Every wait
 * idles the main looper and sleeps through idle, so answers from the server thread can be posted
 * and run.
 */
package com.qiniu.pianpian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * README "Start": the app from the manifest's launcher intent against the server given by
 * -Dpianpian.launch (the pom passes -Dpianpian.server on as it); does nothing without it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // The empty default makes an ordinary test run pass at once, without opening any screen or
        // calling any server.
        if (System.getProperty("pianpian.launch", "").isEmpty()) {
            return;
        }
        ActivityController<? extends Activity> main = open(launcher());
        // A null intent means the launcher started no other screen, so only the launcher's own
        // texts are printed.
        Intent signUp = shadowOf(main.get()).getNextStartedActivity();
        if (signUp == null) {
            show(main.get());
            return;
        }
        System.out.println(main.get().getClass().getSimpleName() + " opens " + signUp.getComponent().getShortClassName());
        Activity screen = open(signUp).get();
        show(screen);
        // Without register.mobile the run stops once the opened screen has been printed.
        String mobile = System.getProperty("register.mobile", "");
        if (mobile.isEmpty()) {
            return;
        }
        text(screen, R.id.phonenum_input_box, mobile);
        screen.findViewById(R.id.get_verificatioon_btn).performClick();
        // getDeclaredField looks only at the screen's own class, not its superclasses, and throws
        // NoSuchFieldException if that class lacks mSmsCode.
        Field code = screen.getClass().getDeclaredField("mSmsCode"); // the code the app received
        code.setAccessible(true);
        // Each round is one idle of 20 ms sleep, so this waits about 10 seconds at most; if no
        // code arrives, "null" is printed.
        for (int i = 0; i < 500 && code.get(screen) == null; i++) {
            idle(1);
        }
        System.out.println("code received: " + code.get(screen) + ", password: secret1");
        text(screen, R.id.vorification_code_input_box, (String) code.get(screen));
        text(screen, R.id.password_input_box, "secret1");
        text(screen, R.id.password_input_again_box, "secret1");
        // Clearing toasts makes the wait below stop only on a toast raised by the submit, not on
        // one left from the get-code step.
        ShadowToast.reset();
        screen.findViewById(R.id.login_btn).performClick();
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle(1);
        }
        System.out.println("sign-up: " + ShadowToast.getTextOfLatestToast());
        // The sign-up screen has closed: its result goes back to the launcher, as the system hands it on.
        shadowOf(main.get()).receiveResult(signUp, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // One idle lets the launcher act on the result before its texts are read.
        idle(1);
        show(main.get());
    }

    /** The manifest's MAIN/LAUNCHER activity, resolved through the PackageManager. */
    private static Intent launcher() {
        // setPackage keeps the query to this app's activities, so another installed launcher
        // cannot match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // The first match is taken; an empty list makes get(0) throw IndexOutOfBoundsException.
        return main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the named class is not an Activity; setup takes
        // it through create, start and resume.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
    }

    /** Prints what the screen shows once the server has answered. */
    private static void show(Activity a) throws Exception {
        // A hundred rounds of 20 ms give the server about two seconds to answer before the texts
        // are collected.
        idle(100); // the server's answers
        List<String> texts = new ArrayList<String>();
        visibleTexts(a.getWindow().getDecorView(), texts);
        System.out.println(a.getClass().getSimpleName() + " shows: " + String.join(" | ", texts));
    }

    private static void visibleTexts(View v, List<String> out) {
        // isShown also checks the ancestors, so a hidden view's whole subtree is skipped.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // The text wins; an empty field falls back to its hint in parentheses. For example, an
            // empty box with hint "mobile" gives "(mobile)", and a view with neither gives "" and
            // is left out.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
            if (s.length() > 0) {
                // Newlines are flattened so each screen prints on one line.
                out.add(s.toString().replace('\n', ' '));
            }
        }
        // Depth-first in child order; the loop condition does the ViewGroup check, so a leaf view
        // adds no children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            visibleTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void text(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Each round runs the main looper's pending tasks, then sleeps 20 ms so answers from other
     * threads can be posted before the next round.
     */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
