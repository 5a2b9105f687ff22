package com.qiniu.pianpian.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qiniu.pianpian.AppTestCase;
import com.qiniu.pianpian.R;
import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.ui.activity.RadarExchangeActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Exchange by radar. */
public class RadarExchangeTest extends AppTestCase {

    @Test
    public void radarShowsPeopleNearSendsAndAnswersRequestsAndReportsExit() throws Exception {
        String a = signIn(), b = register(newMobile());
        String cardA = String.valueOf(createCard(a, "name", "Alice"));
        String cardB = String.valueOf(createCard(b, "name", "Bob"));
        // Bob is on the radar a few hundred metres away, and has asked Alice for her card.
        call("card/radar/report", "cardId", cardB, "lat", "39.9087", "lng", "116.3975");
        call("GET card/radar/send", "cardId", cardB, "targetCardId", cardA);

        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) MyApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9110);
        here.setLongitude(116.3990);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Intent intent = new Intent(MyApplication.getInstance(), RadarExchangeActivity.class).putExtra("cardId", cardA);
        ActivityController<RadarExchangeActivity> controller = Robolectric.buildActivity(RadarExchangeActivity.class, intent).setup();
        RadarExchangeActivity radar = controller.get();
        // Going away and back: the radar sound's player of before is released, a new one made.
        MediaPlayer before = ReflectionHelpers.getField(radar, "mediaPlayer");
        controller.pause().resume();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());

        // The incoming request: Alice accepts, each card lands in the other's folder.
        waitForDialog(radar.getString(R.string.accept_exchange_msg, "Bob")).findViewById(R.id.leftBtn).performClick();
        waitForDialog(radar.getString(R.string.accept_exchange_success, "Bob"));
        assertTrue(SERVER.folder(a).contains(Integer.valueOf(cardB)));
        assertTrue(SERVER.folder(b).contains(Integer.valueOf(cardA)));

        // Alice's location was reported: Bob shows on her radar, and she on his.
        ViewGroup container = radar.findViewById(R.id.container);
        waitFor(() -> container.getChildCount() == 4);
        View bob = container.getChildAt(3);
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.name)).getText().toString());
        assertEquals(cardA, near(cardB));

        // A tap on Bob sends him a request.
        bob.findViewById(R.id.avatar).performClick();
        waitForDialog("确定添加 Bob 到名片夹吗?").findViewById(R.id.leftBtn).performClick();
        waitForDialog("交换名片请求已发出，请耐心等待对方接受");
        assertEquals(Integer.parseInt(cardA), call("GET card/radar/getMsg", "cardId", cardB).getJSONObject("data").getInt("id"));

        // Leaving the radar reports the exit: Bob no longer finds Alice.
        radar.findViewById(R.id.btn_exit).performClick();
        assertTrue(radar.isFinishing());
        waitFor(() -> near(cardB).isEmpty());
    }

    /** The ids of the cards near the given card's owner, as a new report of his finds them. */
    private static String near(String cardId) throws Exception {
        JSONArray cards = call("card/radar/report", "cardId", cardId, "lat", "39.9087", "lng", "116.3975").getJSONArray("data");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < cards.length(); i++) {
            ids.append(i == 0 ? "" : ",").append(cards.getJSONObject(i).getInt("id"));
        }
        return ids.toString();
    }

}
