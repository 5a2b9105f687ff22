/*
 * Drives CardDetailActivity through helpers that build it from an intent carrying a Card and then
 * tap its views. The first test opens an own card read back from the server and checks the intent
 * each contact field starts: dial, mail, web, the map once a Wi-Fi network is active, and the big
 * image. Next, the action-bar button alternates between editing and saving: an unchanged save is
 * refused, changed saves reach the server, and the delete button removes the card. The second test
 * opens cards built in the test with few fields and checks which rows and groups are visible.
 */
package com.qiniu.pianpian.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qiniu.pianpian.AppTestCase;
import com.qiniu.pianpian.R;
import com.qiniu.pianpian.entity.Card;
import com.qiniu.pianpian.net.parser.CardParser;
import com.qiniu.pianpian.ui.activity.CardDetailActivity;
import com.qiniu.pianpian.ui.activity.MapActivity;
import com.qiniu.pianpian.ui.activity.ShowBigImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class CardDetailTest extends AppTestCase {

    /**
     * The activity under test, replaced by each call to open; text, tap, started and the
     * visibility checks all read it, so open must run first.
     */
    private CardDetailActivity detail;

    @Test
    public void ownCardDetailOpensAppsEditsAndDeletes() throws Exception {
        String me = signIn();
        int id = createCard(me, "name", "张三", "duty", "经理", "mobile", "13800000001", "email", "z@qiniu.com",
                "website", "www.qiniu.com", "address", "上海市");
        open(CardParser.parseCard(call("GET card/query/mycards", "custId", me).getJSONArray("data").getJSONObject(0)));
        assertEquals("张三", text(R.id.name_input));
        assertEquals("13800000001", text(R.id.phone0_input));

        tap(R.id.phone0_input);
        ViewGroup sheet = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.root);
        assertEquals(4, sheet.getChildCount()); // title, call, SMS, dismiss
        assertEquals("发送短信", ((TextView) sheet.getChildAt(2)).getText().toString());
        // Child 1 is the call entry; it starts ACTION_DIAL with a tel: URI of the number.
        sheet.getChildAt(1).performClick();
        assertEquals("tel:13800000001", started(Intent.ACTION_DIAL).getDataString());
        tap(R.id.mail_input);
        assertEquals("mailto:z@qiniu.com", started(Intent.ACTION_SENDTO).getDataString());
        tap(R.id.website_input);
        assertEquals("http://www.qiniu.com", started(Intent.ACTION_VIEW).getDataString());
        // A connected, active Wi-Fi network is set before the address tap, which then starts
        // MapActivity with the address under CARD_ADDRESS.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        tap(R.id.address_input);
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("上海市", map.getStringExtra("CARD_ADDRESS"));
        tap(R.id.detail_card_img);
        assertEquals(ShowBigImageActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // Taps alternate: the first enters editing, and the second saves with nothing changed and
        // is refused. The third enters editing again, which is why the fax row is visible.
        tap(R.id.actionbarAction);
        tap(R.id.actionbarAction);
        assertEquals("未做任何修改", ShadowToast.getTextOfLatestToast());
        tap(R.id.actionbarAction);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.fax_layout).getVisibility());
        ((TextView) detail.findViewById(R.id.position_input)).setText("总监");
        tap(R.id.actionbarAction);
        waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("总监", new JSONObject(SERVER.card(id)).getString("duty"));
        // After the successful save the screen leaves editing, and the fax row is hidden again.
        assertEquals(View.GONE, detail.findViewById(R.id.fax_layout).getVisibility());
        // Changed back: the screen compares with the card as it now stands, not as it was opened.
        tap(R.id.actionbarAction);
        ((TextView) detail.findViewById(R.id.position_input)).setText("经理");
        tap(R.id.actionbarAction);
        waitFor(() -> "经理".equals(new JSONObject(SERVER.card(id)).getString("duty")));

        tap(R.id.btn_delete);
        waitFor(detail::isFinishing);
        // SERVER.card returns null once the card has been deleted on the server.
        assertNull(SERVER.card(id));
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void emptyFieldsAndGroupsAreHidden() throws Exception {
        signIn();
        Card card = new Card();
        card.setName("李四");
        card.setMobile2("13900000002");
        card.setWeixin("lisi");
        // A remark holding the text "null" is treated as empty, so the note row stays hidden.
        card.setRemark("null");
        open(card);
        // For this card built in the test, neither the edit action nor the delete button is shown.
        assertEquals(View.GONE, detail.findViewById(R.id.actionbarAction).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.btn_delete).getVisibility());
        // Here mobile2 alone shows phone1_layout and its phone group, while phone0 and both
        // telephone rows stay hidden.
        assertVisible(R.id.phone_nums_layout, R.id.phone1_layout, R.id.weixin_note_layout, R.id.weixin_layout);
        assertHidden(R.id.phone0_layout, R.id.telephone1_layout, R.id.telephone2_layout, R.id.fax_layout,
                R.id.mail_website_address_layout, R.id.note_layout);

        card = new Card();
        card.setEmail("l@x.cn");
        card.setRemark("备注");
        open(card);
        // weixin_note_layout shows for a remark alone, with the weixin row hidden.
        assertVisible(R.id.mail_website_address_layout, R.id.mail_layout, R.id.weixin_note_layout, R.id.note_layout);
        assertHidden(R.id.phone_nums_layout, R.id.website_layout, R.id.address_layout, R.id.weixin_layout);
    }

    private void open(Card card) {
        // show_delete_btn is taken from the card's own isEditable, so the flag always matches the
        // card being opened.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardDetailActivity.class)
                .putExtra("CARD_ITEM", card).putExtra("show_delete_btn", card.isEditable());
        detail = Robolectric.buildActivity(CardDetailActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        // performClick returns true only when a click listener ran, so tapping a view with no
        // listener fails the test.
        assertTrue(detail.findViewById(id).performClick());
    }

    private Intent started(String action) {
        // Each call consumes the next started activity in order, so taps and checks must pair one
        // to one.
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(action, next.getAction());
        return next;
    }

    private void assertVisible(int... ids) {
        for (int id : ids) {
            // The resource entry name is the failure message, naming the view whose visibility is
            // wrong.
            assertEquals(detail.getResources().getResourceEntryName(id), View.VISIBLE,
                    detail.findViewById(id).getVisibility());
        }
    }

    private void assertHidden(int... ids) {
        for (int id : ids) {
            assertEquals(detail.getResources().getResourceEntryName(id), View.GONE,
                    detail.findViewById(id).getVisibility());
        }
    }
}
