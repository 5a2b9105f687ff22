/*
 * Three tests of the exchange tab for a signed-in customer. With two own cards, the pager is
 * turned to its second page, and the send button must then start SendCardActivity carrying the
 * card whose id createCard returned first. With no own cards, the radar button shows a dialog and
 * starts no activity. When the server answers before the stored cards are read, no dialog may be
 * left showing.
 */
package com.qiniu.pianpian.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.qiniu.pianpian.R;
import com.qiniu.pianpian.entity.Card;
import com.qiniu.pianpian.ui.activity.MainActivity;
import com.qiniu.pianpian.ui.activity.SendCardActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The exchange tab offers the own cards to choose from; with none, a dialog says so. */
public class ExchangeTabTest extends CardsTestCase {

    @Test
    public void chosenOwnCardGoesToTheExchange() throws Exception {
        String custId = signIn();
        int first = createCard(custId, "name", "张三", "temp", "1");
        createCard(custId, "name", "张三二", "temp", "2");
        MainActivity main = openTab(R.id.id_tab_bottom_exchange_cards);
        Fragment exchange = shown(main);
        final TextView indicator = (TextView) exchange.getView().findViewById(R.id.viewpager_indicator);
        // Polls until both cards are paged, since the indicator reads n/m with m the page count.
        waitFor(() -> "1/2".equals(indicator.getText().toString()));
        ((ViewPager) exchange.getView().findViewById(R.id.viewPager)).setCurrentItem(1);
        assertEquals("2/2", indicator.getText().toString());

        exchange.getView().findViewById(R.id.exchange_cards_send_btn).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SendCardActivity.class.getName(), next.getComponent().getClassName());
        // The card travels as a Serializable extra under SELECTED_CARD, and its id is compared
        // with createCard's return value.
        assertEquals(first, ((Card) next.getSerializableExtra("SELECTED_CARD")).getCardId());
    }

    @Test
    public void withoutOwnCardsADialogSaysSo() throws Exception {
        signIn();
        MainActivity main = openTab(R.id.id_tab_bottom_exchange_cards);
        shown(main).getView().findViewById(R.id.exchange_cards_radar_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您目前没有名片可以交换,请在我的名片中添加名片",
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void answerBeforeTheStoredCardsLeavesNoLoadingDialog() throws Exception {
        signIn();
        openTabAnsweredFirst(R.id.id_tab_bottom_exchange_cards);
        assertNoDialogShowing();
    }
}
