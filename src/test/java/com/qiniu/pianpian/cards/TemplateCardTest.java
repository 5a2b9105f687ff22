/*
 * The first test walks a template card through its life. From the my-card tab's edit button it
 * fills name, company and phone in EnterManualActivity, picks template page 5 of 12 and saves. It
 * then hands the result back to the tab, opens the new page for change, adds a position, and
 * finally deletes the card through a fresh activity built from the same change intent. The second
 * test starts from a server card and checks what Save refuses: no real change, a blank name, and a
 * card the server no longer has. After each save, server state is read through myCards, and
 * waitFor covers the upload that finishes later.
 */
package com.qiniu.pianpian.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.qiniu.pianpian.R;
import com.qiniu.pianpian.net.parser.MyCardParser;
import com.qiniu.pianpian.ui.activity.EnterManualActivity;
import com.qiniu.pianpian.ui.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A template card made, changed and deleted through EnterManualActivity; its Save checks. */
public class TemplateCardTest extends CardsTestCase {

    @Test
    public void templateCardIsMadeChangedAndDeleted() throws Exception {
        final String custId = signIn();
        MainActivity main = openTab(R.id.id_tab_bottom_my_card);
        Fragment mine = shown(main);
        mine.getView().findViewById(R.id.btn_input_edit).performClick();
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        final EnterManualActivity edit = Robolectric.buildActivity(EnterManualActivity.class, add).setup().get();
        type(edit, R.id.name_input, "李雷");
        type(edit, R.id.company_input, "七牛");
        type(edit, R.id.phone0_input, "13800000001");
        ViewPager templates = (ViewPager) edit.findViewById(R.id.viewPager);
        // The template pager has 12 pages; index 4 is shown as 5/12 and stored as temp 5, so the
        // stored template number is the page index plus one.
        assertEquals(12, templates.getAdapter().getCount());
        templates.setCurrentItem(4);
        assertEquals("5/12", text(edit, R.id.viewpager_indicator));
        save(edit);
        // Save finishes asynchronously, so the test polls until the editor is finishing and the
        // server lists exactly one card.
        waitFor(() -> edit.isFinishing() && myCards(custId).length() == 1);
        JSONObject card = myCards(custId).getJSONObject(0);
        assertEquals("李雷 七牛 13800000001 5", card.getString("name") + " " + card.getString("cname") + " "
                + card.getString("mobile1") + " " + card.getInt("temp"));
        assertFalse(card.getString("img1").isEmpty());
        assertEquals("添加名片成功", ShadowToast.getTextOfLatestToast());

        shadowOf(main).receiveResult(add, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        final ViewPager pager = (ViewPager) mine.getView().findViewById(R.id.viewPager);
        waitFor(() -> pager.getChildCount() == 1);
        pager.getChildAt(0).performClick();
        Intent change = shadowOf(main).getNextStartedActivityForResult().intent;
        final EnterManualActivity edit2 = Robolectric.buildActivity(EnterManualActivity.class, change).setup().get();
        // Opened for change, the editor starts on the card's stored template, page 5 of 12.
        assertEquals("5/12", text(edit2, R.id.viewpager_indicator));
        type(edit2, R.id.position_input, "经理");
        save(edit2);
        waitFor(() -> edit2.isFinishing() && "经理".equals(myCards(custId).getJSONObject(0).getString("duty"))
                && myCards(custId).getJSONObject(0).getInt("temp") == 5);
        assertEquals("修改名片成功", ShadowToast.getTextOfLatestToast());

        final EnterManualActivity delete = Robolectric.buildActivity(EnterManualActivity.class, change).setup().get();
        delete.findViewById(R.id.btn_delete).performClick();
        waitFor(() -> delete.isFinishing());
        assertEquals(0, myCards(custId).length());
        assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
    }

    @Test
    public void saveNeedsAChangeANameAndTheServersYes() throws Exception {
        String custId = signIn();
        createCard(custId, "name", "韩梅梅", "duty", "主管", "temp", "2");
        JSONObject stored = myCards(custId).getJSONObject(0);
        Intent open = new Intent().putExtra("CARD_ITEM", MyCardParser.parseCard(stored));
        ActivityController<EnterManualActivity> controller = Robolectric.buildActivity(EnterManualActivity.class, open).setup();
        // Made anew (a rotation, say), the template pages show the card again.
        EnterManualActivity edit = controller.recreate().get();
        shadowOf(edit.getMainLooper()).idle();
        assertEquals("韩梅梅", ((TextView) edit.findViewById(R.id.template_card_name)).getText().toString());
        // Stored temp 2 puts the pager on index 1, shown as 2/12, even after the recreation.
        assertEquals("2/12", text(edit, R.id.viewpager_indicator));
        // Spaces around the unchanged duty still count as no change, and a name of one space
        // counts as no name; both saves are refused with a toast.
        type(edit, R.id.position_input, " 主管 ");
        save(edit);
        assertEquals("未做任何修改", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.name_input, " ");
        save(edit);
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        // Neither refused save reached the server, since the stored JSON text is unchanged.
        assertEquals(stored.toString(), myCards(custId).getJSONObject(0).toString());

        type(edit, R.id.name_input, "韩梅梅");
        ((ViewPager) edit.findViewById(R.id.viewPager)).setCurrentItem(6);
        save(edit);
        // Page index 6 is stored as temp 7.
        waitFor(() -> myCards(custId).getJSONObject(0).getInt("temp") == 7);

        // The card was deleted meanwhile (elsewhere): the server refuses the change, and the screen says so.
        call("card/del/myCards", "custId", custId, "cardId", stored.getString("id"));
        // Built from the same intent, this editor still holds the deleted card, so the server
        // refuses the change and the activity stays open behind the failure dialog.
        EnterManualActivity again = Robolectric.buildActivity(EnterManualActivity.class, open).setup().get();
        type(again, R.id.position_input, "经理");
        save(again);
        waitForDialog(again.getString(R.string.upload_failed));
        assertFalse(again.isFinishing());
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Resets toasts first so getTextOfLatestToast reports only this save's toast, or null if none
     * was shown; idling the main looper then runs the click's posted work.
     */
    private static void save(EnterManualActivity edit) {
        ShadowToast.reset();
        edit.findViewById(R.id.actionbarAction).performClick();
        shadowOf(edit.getMainLooper()).idle();
    }

    private static JSONArray myCards(String custId) throws Exception {
        return call("GET card/query/mycards", "custId", custId).getJSONArray("data");
    }
}
