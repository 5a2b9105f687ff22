/*
 * Tests the screen that sends a chosen card by SMS, run under Robolectric against the shared test
 * server and a stub contacts provider. Each test seeds contacts, opens the activity with a card,
 * picks rows or types numbers, and presses send. It then checks the captured texts and toasts,
 * fires each text's sent PendingIntent by hand with a result code, and looks at the recipients'
 * server folders. Texts are captured by the AllTexts shadow, whose static list is cleared before
 * each test and attached afresh to SmsManager's default instance.
 */
package com.qiniu.pianpian.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qiniu.pianpian.AppTestCase;
import com.qiniu.pianpian.R;
import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.entity.Card;
import com.qiniu.pianpian.net.parser.CardParser;
import com.qiniu.pianpian.ui.activity.SendCardActivity;
import com.qiniu.pianpian.util.ContactsUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.contacts.ContactsProvider;

/** Send a card by SMS to picked contacts or typed numbers. */
@Config(shadows = SendCardTest.AllTexts.class)
public class SendCardTest extends AppTestCase {

    /** ShadowSmsManager keeps only the last text; this keeps them all. */
    @Implements(SmsManager.class)
    public static class AllTexts extends ShadowSmsManager {
        /**
         * Static so that every text is kept whichever shadow instance handled the call; entries
         * follow the order of sendTextMessage calls, which the first test matches against mobiles
         * B then C.
         */
        static final List<TextSmsParams> SENT = new ArrayList<>();

        @Implementation
        @Override
        protected void sendTextMessage(String to, String sc, String text, PendingIntent sent, PendingIntent delivered) {
            // The super call stores these params as the shadow's last message, so reading them
            // straight back appends each text in turn instead of keeping only the newest.
            super.sendTextMessage(to, sc, text, sent, delivered);
            SENT.add(getLastSentTextMessageParams());
        }
    }

    /**
     * Registered under the contacts authority for each test, so contacts written by ContactsUtil
     * and read by the screen land in this stub; it is shut down after each test.
     */
    private ContactsProvider contacts;

    @Before
    public void setUpContacts() {
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Without this the static list would carry texts from earlier tests and break the size
        // checks, such as 2 or empty.
        AllTexts.SENT.clear();
        // SmsManager's default instance outlives a test, with the shadow of the test that made it: give it this one
        ReflectionHelpers.setField(SmsManager.getDefault(), "__robo_data__", new AllTexts());
    }

    @After
    public void shutDownContacts() {
        contacts.shutdown();
    }

    @Test
    public void pickedContactsGetTheCardBySmsAndInTheirFolders() throws Exception {
        // B and C are registered with their mobiles so their folders can receive the card; 赵六's
        // number belongs to no registered customer and is never picked.
        String a = signIn(), mobileB = newMobile(), mobileC = newMobile();
        String b = register(mobileB), c = register(mobileC);
        int card = createCard(a, "name", "张三");
        addContact("李四", mobileB);
        addContact("王五", mobileC);
        addContact("赵六", newMobile());

        SendCardActivity send = open(card);
        // Waits for all three contacts, which load after the activity is set up.
        ListView list = contactList(send, 3);
        // Rows are sorted by pinyin letter (李四 L, 王五 W, 赵六 Z), so positions 0 and 1 are B and C,
        // the same order as the to array below.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        send.findViewById(R.id.bottom_send_btn).performClick();

        assertEquals("名片已成功发出！", ShadowToast.getTextOfLatestToast());
        // One text per picked contact; the unpicked 赵六 gets none.
        assertEquals(2, AllTexts.SENT.size());
        String[] to = {mobileB, mobileC};
        for (int i = 0; i < 2; i++) {
            ShadowSmsManager.TextSmsParams sms = AllTexts.SENT.get(i);
            assertEquals(to[i], sms.getDestinationAddress());
            // Each text must carry the card's name and end with the server path plus the card id.
            assertTrue(sms.getText(), sms.getText().contains("张三") && sms.getText().endsWith("/p-api/card/send/" + card));
        }
        // The host's part: each SMS went out.
        for (ShadowSmsManager.TextSmsParams sms : AllTexts.SENT) {
            // Plays the platform's side by reporting RESULT_OK for every text before the folders
            // are checked.
            sms.getSentIntent().send(send, Activity.RESULT_OK, null);
        }
        waitFor(() -> SERVER.folder(b).contains(card) && SERVER.folder(c).contains(card));
    }

    @Test
    public void contactsAreSortedByPinyinLetterWithHashLast() throws Exception {
        signIn();
        // The names mix Chinese, Latin letters and digits to cover each kind of index letter.
        for (String name : new String[] {"赵六", "123", "bob", "李四", "阿明"}) {
            addContact(name, newMobile());
        }
        SendCardActivity send = open(createCard(MyApplication.getLoginUser().getId(), "name", "x"));
        ListView list = contactList(send, 5);
        // 阿明 files under A, bob under B, 李四 under L and 赵六 under Z; 123 starts with no letter, so
        // it goes under # after all the letters.
        String[] names = {"阿明", "bob", "李四", "赵六", "123"}, letters = {"A", "B", "L", "Z", "#"};
        for (int i = 0; i < names.length; i++) {
            // Passing a null convertView builds a fresh row for each position, so all five rows
            // are checked even if they are not laid out.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals(letters[i], ((TextView) row.findViewById(R.id.catalog)).getText().toString());
        }
        // a touch on the side bar's "Z" jumps to 赵六
        View sideBar = send.findViewById(R.id.sidrbar);
        // The bar is taken as 27 equal slots, A to Z then #: slot 25 (Z) runs from 25/27 to 26/27
        // of the height, and 25.5/27 is its middle.
        float y = sideBar.getHeight() * 25.5f / 27;
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
        // Runs the selection the touch posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // 赵六 is at position 3 in the sorted list.
        assertEquals(3, list.getSelectedItemPosition());
    }

    @Test
    public void noneChosenToastsAndTypedNumbersGetOneSmsEach() throws Exception {
        String a = signIn(), mobileB = newMobile(), b = register(mobileB);
        int card = createCard(a, "name", "张三");
        SendCardActivity send = open(card);
        // The provider holds no contacts here, so the screen toasts that contacts could not be
        // read.
        waitFor(() -> "未获得读取联系人权限 或 未获得联系人数据".equals(ShadowToast.getTextOfLatestToast()));
        send.findViewById(R.id.bottom_send_btn).performClick();
        // With nothing chosen, sending only toasts a prompt to choose contacts.
        assertEquals("请选择联系人", ShadowToast.getTextOfLatestToast());

        // Switches to typed-number entry; idling lets the switch finish before the add button is
        // used.
        send.findViewById(R.id.send_card_btn_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        send.findViewById(R.id.add_btn).performClick();
        // Adding with an empty input only asks for a number.
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        send.findViewById(R.id.bottom_send_btn).performClick();
        // With no typed number added, sending asks for a contact and sends no SMS.
        assertEquals("请输入联系人", ShadowToast.getTextOfLatestToast());
        assertTrue(AllTexts.SENT.isEmpty());

        EditText input = send.findViewById(R.id.mobile_input);
        // The same number is added once with spaces around it and once plain, and exactly one text
        // is expected, so the padded entry and the repeat must come to a single recipient.
        input.setText(" " + mobileB + " ");
        send.findViewById(R.id.add_btn).performClick();
        input.setText(mobileB);
        send.findViewById(R.id.add_btn).performClick();
        send.findViewById(R.id.bottom_send_btn).performClick();
        assertEquals(1, AllTexts.SENT.size());
        assertEquals(mobileB, AllTexts.SENT.get(0).getDestinationAddress());

        // The SMS failed: the card is not added.
        AllTexts.SENT.get(0).getSentIntent().send(send, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        // The check is negative and cannot be waited for, so a fixed pause plus an idle gives any
        // background work and posted callbacks time to run first.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SERVER.folder(b).contains(card));
    }

    /**
     * Writes through the app's own ContactsUtil, into the stub provider.
     */
    private static void addContact(String name, String mobile) {
        Card contact = new Card();
        contact.setName(name);
        contact.setMobile1(mobile);
        ContactsUtil.saveContact(MyApplication.getInstance(), contact);
    }

    /** Opens the send screen for the card, as the exchange tab does. */
    private static SendCardActivity open(int cardId) throws Exception {
        // The card is fetched from the server and parsed the way the app parses it, then passed as
        // the SELECTED_CARD extra.
        Card card = CardParser.parseCard(new JSONObject(SERVER.card(cardId)));
        Intent intent = new Intent(MyApplication.getInstance(), SendCardActivity.class).putExtra("SELECTED_CARD", card);
        return Robolectric.buildActivity(SendCardActivity.class, intent).setup().get();
    }

    /** The contacts list once it holds this many rows. */
    private static ListView contactList(SendCardActivity send, int rows) throws Exception {
        ListView list = send.findViewById(R.id.contacts_listview);
        // The contacts load after setup, so this waits until the adapter holds the expected row
        // count.
        waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }
}
