/*
 * Two tests of the camera flow. The first photographs front and rear from the folder tab and waits
 * for the folder list to hold one row. It then reads the server: the customer's folder holds one
 * card id, its img2 link is non-empty, and the front image fetched from img1 decodes to 1000x600,
 * half each side of the 2000x1200 JPEG that takePhoto writes. The second test checks cancelling:
 * cancelling the first capture finishes CameraActivity, while cancelling a retake after a photo
 * keeps the activity open and the photo shown.
 */
package com.qiniu.pianpian.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.qiniu.pianpian.R;
import com.qiniu.pianpian.ui.activity.MainActivity;
import com.qiniu.pianpian.ui.activity.camera.CameraActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/** A card photographed front and rear from the folder reaches the server and the folder list. */
public class PhotoCardTest extends CardsTestCase {

    @Test
    public void photographedCardIsUploadedAndListed() throws Exception {
        String custId = signIn();
        MainActivity main = openTab(R.id.id_tab_bottom_cards_folder);
        Fragment folder = shown(main);
        photograph(main, folder.getView().findViewById(R.id.camera_btn), true);

        final ListView list = (ListView) folder.getView().findViewById(R.id.listView);
        // The ListView wraps its adapter in a HeaderViewListAdapter, so the row count is read from
        // the wrapped adapter and excludes header and footer views.
        waitFor(() -> list.getAdapter() != null
                && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1);
        List<Integer> held = SERVER.folder(custId);
        assertEquals(1, held.size());
        JSONObject card = new JSONObject(SERVER.card(held.get(0)));
        assertFalse(card.getString("img2").isEmpty());
        try (InputStream in = new URL(card.getString("img1")).openStream()) {
            Bitmap front = BitmapFactory.decodeStream(in);
            assertEquals("1000x600", front.getWidth() + "x" + front.getHeight());
        }
    }

    @Test
    public void cancellingTheCameraApp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity first = Robolectric.buildActivity(CameraActivity.class).setup().get();
        shadowOf(first).receiveResult(answerCamera(first), Activity.RESULT_CANCELED, new Intent());
        assertTrue(first.isFinishing());

        final Activity retake = Robolectric.buildActivity(CameraActivity.class).setup().get();
        takePhoto(retake);
        waitFor(() -> ((ImageView) retake.findViewById(R.id.image)).getDrawable() != null);
        // btn_1 starts a fresh capture, so answerCamera below finds this second capture intent.
        retake.findViewById(R.id.btn_1).performClick();
        shadowOf(retake).receiveResult(answerCamera(retake), Activity.RESULT_CANCELED, new Intent());
        assertFalse(retake.isFinishing());
        assertNotNull(((ImageView) retake.findViewById(R.id.image)).getDrawable());
    }
}
