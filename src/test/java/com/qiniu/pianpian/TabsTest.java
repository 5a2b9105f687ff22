/*
 * Taps the four bottom tabs in order twice and checks that each tab builds its screen once. In
 * round one, each tap must add one child to the content area. In round two, no child may be added
 * and each tab must show the same view as before. Then the four views must all differ, three must
 * carry titles, and a recreated activity must restore all four screens while showing the first
 * tab's.
 */
package com.qiniu.pianpian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qiniu.pianpian.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;

public class TabsTest extends AppTestCase {

    /**
     * Index i here pairs with screens[i]; the title check below skips index 0, the first tab.
     */
    private static final int[] TABS = {R.id.id_tab_bottom_cards_folder, R.id.id_tab_bottom_my_card,
            R.id.id_tab_bottom_exchange_cards, R.id.id_tab_bottom_setting};

    @Test
    public void eachTabMakesItsScreenOnce() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ViewGroup content = main.findViewById(R.id.id_content);
        View[] screens = new View[TABS.length];
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < TABS.length; i++) {
                main.findViewById(TABS[i]).performClick();
                // Runs the click's pending main-looper work so the tab switch is applied before
                // the content area is read.
                shadowOf(Looper.getMainLooper()).idle();
                View shown = visibleChild(content);
                if (round == 0) {
                    screens[i] = shown;
                }
                assertSame(screens[i], shown);
                // In round 0, after the third tap (i = 2), three children exist; in round 1 the
                // count stays at TABS.length, 4.
                assertEquals(round == 0 ? i + 1 : TABS.length, content.getChildCount());
            }
        }
        assertEquals(TABS.length, new HashSet<Object>(Arrays.asList(screens)).size());
        String[] titles = {"我的名片", "交换名片", "设置"};
        for (int i = 1; i < TABS.length; i++) {
            assertEquals(titles[i - 1], ((TextView) screens[i].findViewById(R.id.actionbarTitle)).getText().toString());
        }

        // Made anew (a rotation, say), it shows the screens brought back, each once, the first tab only.
        content = controller.recreate().get().findViewById(R.id.id_content);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TABS.length, content.getChildCount());
        assertNotNull(visibleChild(content).findViewById(R.id.et_search));
    }

    /** The one screen shown in the content area. */
    private static View visibleChild(ViewGroup content) {
        View shown = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
                // Fails as soon as a second visible child appears; with no child visible the
                // method returns null.
                assertEquals(null, shown);
                shown = content.getChildAt(i);
            }
        }
        return shown;
    }
}
