/*
 * Tests the card folder list on the main screen against the test server: loading, pull-to-refresh,
 * the sort buttons, swipe-to-delete, row taps, picture loading into reused rows, and saving folder
 * numbers to contacts. Each test signs in a customer with a mobile and puts other customers' cards
 * into that folder, then calls open(), which sets the main and list fields the helpers read.
 * Gestures are built as MotionEvents and sent straight to the list. Checks wait on the laid-out
 * children, where child 0 is not a card row.
 */
package com.qiniu.pianpian.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.qiniu.pianpian.R;
import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.entity.Card;
import com.qiniu.pianpian.net.file.UploadAsyncTask;
import com.qiniu.pianpian.ui.activity.CardDetailActivity;
import com.qiniu.pianpian.ui.activity.MainActivity;
import com.qiniu.pianpian.util.SettingsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.contacts.ContactsProvider;

public class CardsFolderTest extends FolderTestCase {

    /**
     * Null until open() runs; touch, rowNames and total all need it set.
     */
    private MainActivity main;
    private ListView list;

    @Test
    public void folderShowsServerCardsRefreshesAndEmpties() throws Exception {
        signInWithMobile();
        // Fields are given as key-value pairs.
        int card = folderCard("name", "张三", "duty", "经理", "cname", "七牛");
        open();
        waitFor(() -> rowNames().equals(Arrays.asList("张三")));
        // Child 1 is the first card row, since child 0 holds no card.
        TextView row = (TextView) list.getChildAt(1).findViewById(R.id.card_company);
        assertEquals("七牛", row.getText().toString());
        waitFor(() -> total().equals("共1张名片"));

        folderCard("name", "李四");
        // The folder only shows 李四 after a pull refetches it.
        pull();
        waitFor(() -> rowNames().size() == 2 && total().equals("共2张名片"));

        // Both cards are removed on the server directly; the second id is whatever the folder
        // still holds after the first removal.
        call("card/del/relCards", "custId", custId, "cardId", String.valueOf(card));
        call("card/del/relCards", "custId", custId, "cardId", String.valueOf(SERVER.folder(custId).get(0)));
        pull();
        View empty = main.findViewById(R.id.empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // The empty view takes the list's place.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void sortButtonsOrderByTimeNameAndCompany() throws Exception {
        signInWithMobile();
        // The cards are made in this order, with folderCard pausing between them so their modtimes
        // differ.
        folderCard("name", "王五", "cname", "北京");
        folderCard("name", "Amy", "cname", "重庆");
        folderCard("name", "李四", "cname", "安徽");
        open();
        // The default order is newest first, so 李四, added last, comes first.
        waitFor(() -> rowNames().equals(Arrays.asList("李四", "Amy", "王五")));
        main.findViewById(R.id.sort_btn_mid).performClick();
        // Name order follows the pinyin letter: Amy (A), 李四 (L), 王五 (W).
        waitFor(() -> rowNames().equals(Arrays.asList("Amy", "李四", "王五")));
        main.findViewById(R.id.sort_btn_right).performClick();
        // Company order: 安徽 (An), 北京 (Bei), 重庆 (Chong) gives 李四, 王五, Amy.
        waitFor(() -> rowNames().equals(Arrays.asList("李四", "王五", "Amy")));
        main.findViewById(R.id.sort_btn_left).performClick();
        // The left button brings back the time order.
        waitFor(() -> rowNames().equals(Arrays.asList("李四", "Amy", "王五")));
    }

    @Test
    public void swipeLeftAndDeleteTakesThatCardOutOfTheFolder() throws Exception {
        signInWithMobile();
        folderCard("name", "王五");
        int kept = folderCard("name", "李四");
        open();
        waitFor(() -> rowNames().equals(Arrays.asList("李四", "王五")));
        // Child 2 is the second card row, 王五, the older card.
        View row = list.getChildAt(2);
        float y = row.getTop() + row.getHeight() / 2f;
        // A 200 px leftward drag along one horizontal line, from x 300 to x 100.
        touch(MotionEvent.ACTION_DOWN, 300, y);
        touch(MotionEvent.ACTION_MOVE, 200, y);
        touch(MotionEvent.ACTION_MOVE, 100, y);
        touch(MotionEvent.ACTION_UP, 100, y);
        // The drag reveals the row's second child, whose first child deletes the card.
        View menu = ((ViewGroup) row).getChildAt(1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        ((ViewGroup) menu).getChildAt(0).performClick();
        waitFor(() -> rowNames().equals(Arrays.asList("李四")));
        // The server folder now holds only the card that was not swiped.
        assertEquals(Arrays.asList(kept), SERVER.folder(custId));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        waitFor(() -> total().equals("共1张名片"));
    }

    @Test
    public void rowTapCountsTheHeader() throws Exception {
        signInWithMobile();
        folderCard("name", "王五");
        int second = folderCard("name", "李四");
        open();
        waitFor(() -> rowNames().size() == 2);
        // Child 1 shows the newest card, 李四, so the card opened must be the second one created,
        // not the item at raw position 1 counted without the header.
        View row = list.getChildAt(1);
        float y = row.getTop() + row.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, 100, y);
        touch(MotionEvent.ACTION_UP, 100, y);
        // The tap is only acted on after the platform's tap timeout, so time is moved forward
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CardDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail screen gets the card as the CARD_ITEM serializable extra.
        assertEquals(second, ((Card) next.getSerializableExtra("CARD_ITEM")).getCardId());
    }

    @Test
    public void reusedRowGetsNoPictureOfTheCardBefore() throws Exception {
        signInWithMobile();
        folderCard("name", "王五"); // no photo, so no picture
        // A 60 by 60 JPEG is uploaded to the create endpoint for this customer, which puts a
        // second card, with a picture, into the folder.
        File photo = File.createTempFile("front_", ".jpg");
        ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        new UploadAsyncTask("http://127.0.0.1:" + SERVER.port() + "/p-api/card/create/maiCard?type=2&custId=" + custId)
                .execute(photo.getPath());
        // Waits for the upload to land before the list is opened.
        waitFor(() -> SERVER.folder(custId).size() == 2);
        open();
        waitFor(() -> rowNames().size() == 2);
        // Before the photo card's picture has come, its row is scrolled away and reused for 王五.
        View row = list.getChildAt(1);
        // Rebinds child 1, which showed adapter position 1 (the newest card, the one with the
        // photo), to position 2, 王五, which has no picture.
        list.getAdapter().getView(2, row, list);
        final boolean[] loaded = {false};
        // Requests the same thumbnail through the app's loader and records when a bitmap arrives,
        // which marks when the reused row's old request has been answered too.
        MyApplication.getImageLoader().get(((Card) list.getAdapter().getItem(1)).getThumb(), new ImageLoader.ImageListener() {
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                loaded[0] |= response.getBitmap() != null;
            }

            public void onErrorResponse(VolleyError error) {
            }
        });
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the loader hands pictures out in batches
            return loaded[0];
        });
        // Extra time so that any late delivery to the reused row has run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Drawable shown = ((ImageView) row.findViewById(R.id.card_icon)).getDrawable();
        // The row must still show the default portrait; constant states are compared because each
        // getDrawable call may return a new instance.
        assertSame(main.getResources().getDrawable(R.drawable.portrait_default_icon).getConstantState(),
                shown.getConstantState());
    }

    @Test
    public void refreshSavesMissingNumbersToContacts() throws Exception {
        // This test alone registers the stub contacts provider and shuts it down in the finally
        // block.
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        try {
            signInWithMobile();
            // Turns on saving folder numbers to contacts during refresh.
            SettingsUtils.setNeedSaveToContacts(RuntimeEnvironment.getApplication(), true);
            addContact("Zhang San", "13800000001");
            addContact("某人", "13800000002");
            folderCard("name", "zhangsan", "mobile", "13800000001");
            folderCard("name", "李四", "mobile", "13800000002");
            folderCard("name", "王五", "mobile", "13800000003", "email", "w@x.cn");
            open();
            // The cards are checked in folder order, so once the last is saved the others are done.
            waitFor(() -> phones().contains("王五 13800000003"));
            // Only 李四 and 王五 get new rows: zhangsan adds nothing beside Zhang San's number ...01,
            // while 李四 is saved although 某人 already has ...02, so a shared number alone does not
            // mean the card is already saved.
            assertEquals(Arrays.asList("Zhang San 13800000001", "某人 13800000002", "李四 13800000002",
                    "王五 13800000003"), phones());
        } finally {
            contacts.shutdown();
        }
    }

    private void addContact(String name, String number) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // An empty raw contact is inserted first, and its id is taken from the returned URI so
        // both data rows can point at it.
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        String[][] rows = {{StructuredName.CONTENT_ITEM_TYPE, name}, {Phone.CONTENT_ITEM_TYPE, number}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, id);
            values.put(Data.MIMETYPE, row[0]);
            // DATA1 holds the name for the name row and the number for the phone row.
            values.put(Data.DATA1, row[1]);
            resolver.insert(Data.CONTENT_URI, values);
        }
    }

    /** "name number" of each phone row in the contacts, in the order they were added. */
    private List<String> phones() {
        List<String> out = new ArrayList<String>();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Phone.CONTENT_URI,
                new String[] {Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, "_id");
        while (c.moveToNext()) {
            out.add(c.getString(0) + " " + c.getString(1));
        }
        c.close();
        return out;
    }

    private void open() {
        // setup() creates, starts and resumes the activity, which starts loading the folder.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) main.findViewById(R.id.listView);
    }

    private List<String> rowNames() {
        List<String> names = new ArrayList<String>();
        // Only laid-out children are read, so rows scrolled off screen are not listed; children
        // without a card_name view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.card_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private String total() {
        return ((TextView) main.findViewById(R.id.card_list_total)).getText().toString();
    }

    private void pull() {
        // A downward drag from y 10 to y 640 in steps of 100 px, which the list takes as
        // pull-to-refresh.
        touch(MotionEvent.ACTION_DOWN, 100, 10);
        for (int y = 40; y <= 640; y += 100) {
            touch(MotionEvent.ACTION_MOVE, 100, y);
        }
        touch(MotionEvent.ACTION_UP, 100, 640);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both times use the current uptime; the event is recycled once the synchronous dispatch
        // returns.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }
}
