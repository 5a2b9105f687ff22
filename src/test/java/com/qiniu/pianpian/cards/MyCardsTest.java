/*
 * The first test starts with one template card (temp 3) on the server, opens the my-card tab and
 * adds a second card through the camera, after which the server must list two. It then clicks
 * every page the pager holds and collects one label per started activity plus one per template
 * layout. The labels are compared as a set, so page order does not matter. The second test opens
 * the tab with the server's answer first, for the saved customer and then for an unknown one, and
 * expects the indicator hidden after the failed answer.
 */
package com.qiniu.pianpian.cards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.qiniu.pianpian.R;
import com.qiniu.pianpian.entity.Card;
import com.qiniu.pianpian.ui.activity.MainActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Own cards in a pager with an n/m indicator, one of them photographed; a tap opens one for change;
 * a template card's page is its template layout. */
public class MyCardsTest extends CardsTestCase {

    @Test
    public void ownCardsArePagedAndOpenForChange() throws Exception {
        String custId = signIn();
        createCard(custId, "name", "王芳", "cname", "七牛", "temp", "3");
        MainActivity main = openTab(R.id.id_tab_bottom_my_card);
        Fragment mine = shown(main);
        final TextView indicator = (TextView) mine.getView().findViewById(R.id.viewpager_indicator);
        waitFor(() -> "1/1".equals(indicator.getText().toString()));

        photograph(main, mine.getView().findViewById(R.id.btn_input_camera), false);
        waitFor(() -> "1/2".equals(indicator.getText().toString()));
        assertEquals(2, call("GET card/query/mycards", "custId", custId).getJSONArray("data").length());

        ViewPager pager = (ViewPager) mine.getView().findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        assertEquals("2/2", indicator.getText().toString());
        Set<String> opened = new HashSet<String>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            TextView templateName = (TextView) page.findViewById(R.id.template_card_name);
            // Only a template card's page has a template_card_name view; the photographed page
            // yields null and adds no layout label.
            if (templateName != null) {
                opened.add("template layout " + templateName.getText());
            }
            page.performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            Card card = (Card) next.getSerializableExtra("CARD_ITEM");
            // The expected set holds CardDetailActivity followed by a bare space, so the
            // photographed card opens with an empty name while the template card opens
            // EnterManualActivity.
            opened.add(next.getComponent().getShortClassName() + " " + card.getName());
        }
        assertEquals(new HashSet<String>(Arrays.asList(".ui.activity.CardDetailActivity ",
                ".ui.activity.EnterManualActivity 王芳", "template layout 王芳")), opened);
    }

    @Test
    public void answerBeforeTheStoredCardsLeavesTheTabUsable() throws Exception {
        signIn();
        openTabAnsweredFirst(R.id.id_tab_bottom_my_card);
        assertNoDialogShowing();

        // An answer with no list: the server fails (here it no longer knows the saved customer).
        saveUser("0");
        Fragment mine = openTabAnsweredFirst(R.id.id_tab_bottom_my_card);
        assertEquals(View.GONE, mine.getView().findViewById(R.id.viewpager_indicator).getVisibility());
    }
}
