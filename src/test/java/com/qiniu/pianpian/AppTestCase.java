package com.qiniu.pianpian;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.entity.User;
import com.qiniu.pianpian.ui.view.dialog.UIAlertDialog;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import stubs.server.AppServer;

/** Runs each test against the server replacement, started once in-process on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final AppServer SERVER;

    static {
        try {
            SERVER = AppServer.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(MyApplication.SERVER_PROPERTY, "http://127.0.0.1:" + SERVER.port());
    }

    private static int sMobiles = (int) (System.nanoTime() % 1000000);

    /** Idles the main looper until the condition holds; Volley answers arrive there. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static String newMobile() {
        return "139" + String.format("%08d", sMobiles++);
    }

    /** One call to the server replacement ("GET path" or a POST path), as the app makes it; returns its answer. */
    protected static JSONObject call(String path, String... params) throws Exception {
        boolean get = path.startsWith("GET ");
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        String url = "http://127.0.0.1:" + SERVER.port() + "/p-api/" + (get ? path.substring(4) + "?" + form : path);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (!get) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
        }
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Registers a customer on the server; returns its id. */
    protected static String register(String mobile) throws Exception {
        JSONObject code = call("GET customer/getcode", "mobile", mobile).getJSONObject("data");
        return call("customer/register", "mobile", mobile, "password", "secret1", "code", code.getString("smscode"),
                "token", code.getString("token")).getJSONObject("data").getString("id");
    }

    /** Registers a customer and saves it in the app, as sign-up does. */
    protected static String signIn() throws Exception {
        String custId = register(newMobile());
        saveUser(custId);
        return custId;
    }

    /** Saves the customer in the app, as sign-up does. */
    protected static void saveUser(String custId) {
        User user = new User();
        user.setId(custId);
        MyApplication.saveLoginUser(user);
    }

    /** Taps get-code with the mobile typed in; waits until the app holds the code the server sent. */
    protected static void getCode(Activity a, String mobile) throws Exception {
        ((EditText) a.findViewById(R.id.phonenum_input_box)).setText(mobile);
        a.findViewById(R.id.get_verificatioon_btn).performClick();
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.findViewById(R.id.get_verificatioon_btn).isEnabled());
    }

    protected static void submit(Activity a, int againId, String mobile, String code, String pw, String again) {
        ((EditText) a.findViewById(R.id.phonenum_input_box)).setText(mobile);
        ((EditText) a.findViewById(R.id.vorification_code_input_box)).setText(code);
        ((EditText) a.findViewById(R.id.password_input_box)).setText(pw);
        ((EditText) a.findViewById(againId)).setText(again);
        a.findViewById(R.id.login_btn).performClick();
    }

    /** Waits until the latest dialog is an alert showing this message; returns it. */
    protected static Dialog waitForDialog(String message) throws Exception {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof UIAlertDialog && d.isShowing()
                    && message.equals(((TextView) d.findViewById(R.id.message)).getText().toString());
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Creates an own card of the customer; returns its id. */
    protected static int createCard(String custId, String... fields) throws Exception {
        String[] params = new String[fields.length + 2];
        params[0] = "custId";
        params[1] = custId;
        System.arraycopy(fields, 0, params, 2, fields.length);
        call("card/create", params);
        return call("GET card/query/mycards", "custId", custId).getJSONArray("data").getJSONObject(0).getInt("id");
    }
}
