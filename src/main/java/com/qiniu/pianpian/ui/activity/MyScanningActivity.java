/*
 * Shows the user's own card ID as a QR code and, while the screen is resumed, polls the server
 * every 3 seconds on two handlers. One poll asks whether someone wants to exchange cards with this
 * card and offers an accept or decline dialog. The other poll fetches the outcome of exchanges and
 * reports it. Tapping the bottom button opens ScanningActivity, and the scanned ID returned to
 * onActivityResult is sent as a new exchange request. Accepting or declining posts both card IDs
 * with the chosen type, and onPause stops both polls while onResume restarts them.
 */
package com.qiniu.pianpian.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.qiniu.pianpian.R;
import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.entity.Card;
import com.qiniu.pianpian.net.NormalPostRequest;
import com.qiniu.pianpian.net.parser.CardParser;
import com.qiniu.pianpian.ui.activity.scanning.ScanningActivity;
import com.qiniu.pianpian.ui.view.dialog.UIAlertDialog;
import com.qiniu.pianpian.util.UPLog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyScanningActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These two values are posted as "type" when answering a request, and the result poll's
     * "result" field is compared against them.
     */
    private static final String TYPE_SURE = "sure";
    private static final String TYPE_CANCEL = "cancel";
    /**
     * The ID is stored under the "cardId" extra, which onCreate reads before it builds the QR
     * code.
     */
    public static void start(Activity activity, String cardId) {
        Intent intent = new Intent(activity, MyScanningActivity.class);
        intent.putExtra("cardId", cardId);
        activity.startActivity(intent);
    }

    private ImageView mTitleBackBtn;
    private TextView mTitleTextView;
    private ImageView mQRImageView;
    private Button mScanOtherQRCodeBtn;
    /**
     * Filled from the intent extra in onCreate and used as the QR content, in the poll and send
     * URLs, and as "cardId" in the answer post; if it is empty or missing, no QR image is set.
     */
    private String cardId;

    private void initData() {
    }

    private void initView() {
        mTitleBackBtn = (ImageView) findViewById(R.id.actionbarBackBtn);
        mTitleTextView = (TextView) findViewById(R.id.actionbarTitle);

        mTitleTextView.setText(this.getResources().getText(R.string.scan_title_text));

        /* 二维码 */
        mQRImageView = (ImageView) findViewById(R.id.my_qr_code_img);
        // createQRImage returns null for empty input or an encoding failure, so the image view
        // then keeps whatever its layout gives it.
        Bitmap qrBitmap = createQRImage(cardId);
        if (qrBitmap != null) {
            mQRImageView.setImageBitmap(qrBitmap);
        }

        mScanOtherQRCodeBtn = (Button) findViewById(R.id.bottom_tips_textview);

    }

    private void initListener() {
        mTitleBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /* 扫一扫其他二维码交换名片 */
        mScanOtherQRCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan result comes back through onActivityResult, which forwards a RESULT_OK
                // scan to sendExchangeRequest.
                ScanningActivity.startForResult(MyScanningActivity.this);
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_my_scan_layout);
        // This must be read before initView, because initView encodes it into the QR bitmap.
        cardId = getIntent().getStringExtra("cardId");

        initData();
        initView();
        initListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // removeMessages(0) drops every pending message with what 0, so no new poll starts while
        // paused; a request already queued can still deliver its callback.
        handler.removeMessages(0);
        checkExchangeResultHandler.removeMessages(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each handler posts its next message itself once it runs, so one immediate message here
        // restarts each 3-second loop.
        handler.sendEmptyMessage(0);
        checkExchangeResultHandler.sendEmptyMessage(0);
    }

    /**
     * Each message fires one poll for pending exchange requests and schedules the next one 3000 ms
     * later, looping until onPause removes it.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            request(cardId);
            handler.sendEmptyMessageDelayed(0, 3 * 1000);
        }
    };

    /**
     * Same self-rescheduling 3-second loop, but it polls for the outcome of exchanges.
     */
    private Handler checkExchangeResultHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            sendExchangeResultRequest();
            checkExchangeResultHandler.sendEmptyMessageDelayed(0, 3 * 1000);
        }
    };

    /**
     * The query uses the cardId field; each response with code 0 opens a new accept dialog for the
     * card in "data".
     */
    private void request(String targetCardId) {
        String url = "http://203.0.113.1/p-api/card/qrcode/getMsg?cardId=" + cardId;
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    return;
                }
                // A missing code defaults to 500, so only an explicit 0 leads to a dialog.
                int code = response.optInt("code", 500);
                if (code == 0) {
                    Card card = CardParser.parseCard(response.optJSONObject("data"));
                    showAcceptDialog(card);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                UPLog.e(error.getMessage());
            }
        });

        MyApplication.getRequestQueue().add(request);
    }

    private void sendExchangeResultRequest() {
        // Keyed by the logged-in user's ID, so a login user must exist whenever this poll runs.
        String url = "http://203.0.113.1/p-api/card/rel/submit/getMsg?custId=" + MyApplication.getLoginUser().getId();
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    return;
                }
                // When there is no "data" object, nothing is shown.
                JSONObject jsonObject = response.optJSONObject("data");
                if (jsonObject != null) {
                    // optString gives an empty string when "result" is absent, which matches
                    // neither type, so showExchangeResultDialog shows nothing.
                    String type = jsonObject.optString("result");
                    Card card = CardParser.parseCard(jsonObject.optJSONObject("card"));
                    showExchangeResultDialog(card, type);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                UPLog.e(error.getMessage());
            }
        });

        MyApplication.getRequestQueue().add(request);
    }

    /**
     * "sure" shows the success text and "cancel" shows the deny text, both formatted with the
     * card's name; any other type shows no dialog.
     */
    private void showExchangeResultDialog(Card card, String type) {
        if (TYPE_SURE.equals(type)) {
            UIAlertDialog dialog = new UIAlertDialog(this);
            dialog.setTitle(R.string.card_exchange);
            dialog.setMessage(getString(R.string.accept_exchange_success, card.getName()));
            dialog.setCenterButton(R.string.dialog_ok, null);
            dialog.show();
        } else if (TYPE_CANCEL.equals(type)) {
            UIAlertDialog dialog = new UIAlertDialog(this);
            dialog.setTitle(R.string.card_exchange);
            dialog.setMessage(getString(R.string.accept_exchange_deny, card.getName()));
            dialog.setCenterButton(R.string.dialog_ok, null);
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The QR bitmap is 460 by 460 pixels, and the same values size the bit matrix so every cell
     * maps to one pixel.
     */
    private static final int QR_WIDTH = 460;
    private static final int QR_HEIGHT = 460;

    private Bitmap createQRImage(String str) {
        try {
            // 内容为空时不生成二维码
            if (TextUtils.isEmpty(str)) {
                return null;
            }
            // The UTF-8 hint lets non-ASCII content be encoded as the same bytes a scanner will
            // decode.
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix bitMatrix = new QRCodeWriter().encode(str,
                    BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
            // The pixel array is row-major: x=10, y=2 goes to index 2*460+10 = 930.
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Set modules get this opaque dark color; all other pixels are opaque
                        // white.
                        pixels[y * QR_WIDTH + x] = 0xff40465C;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }

                }
            }
            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
                    Bitmap.Config.ARGB_8888);
            // A stride of QR_WIDTH matches the row-major layout of the pixels array.
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return is handled; the scanned text is read from the "result" extra.
        if (resultCode == Activity.RESULT_OK) {
            String targetCardId = data.getStringExtra("result");
            sendExchangeRequest(targetCardId);
        }
    }

    private void sendExchangeRequest(String targetCardId) {
        // The loading dialog is dismissed in both the success and the error listener, so it never
        // outlives the request.
        showLoadingDialog();
        // 扫描结果来自外部二维码，拼接前需编码
        String url = "http://203.0.113.1/p-api/card/qrcode/send?cardId=" + cardId + "&targetCardId=" + Uri.encode(targetCardId);
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dismissLoadingDialog();
                if (response == null) {
                    return;
                }
                try {
                    // getInt throws when "code" is missing or not numeric; the catch below logs it
                    // and no dialog appears.
                    int code = response.getInt("code");
                    if (code == 0) {
                        showSendSuccessDialog();
                        // This sends an extra immediate result poll, so the outcome can show up
                        // without waiting for the next 3-second tick.
                        checkExchangeResultHandler.sendEmptyMessage(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                UPLog.d(error.getMessage());
            }
        });
        MyApplication.getRequestQueue().add(request);
    }

    /**
     * Only an accepted ("sure") answer gets a confirmation dialog; a declined answer shows
     * nothing.
     */
    private void showAcceptSuccessDialog(Card card, String type) {
        if (TYPE_SURE.equals(type)) {
            UIAlertDialog dialog = new UIAlertDialog(this);
            dialog.setTitle(R.string.card_exchange);
            dialog.setMessage(getString(R.string.accept_exchange_success, card.getName()));
            dialog.setCenterButton(R.string.dialog_ok, null);
            dialog.show();
        }
    }

    private void showSendSuccessDialog() {
        UIAlertDialog dialog = new UIAlertDialog(this);
        dialog.setTitle(R.string.card_exchange);
        dialog.setMessage("交换名片请求已发出，请耐心等待对方接受");
        dialog.setCenterButton(R.string.dialog_ok, null);
        dialog.show();
    }

    /**
     * A null card, as CardParser may give for missing data, shows no dialog; accept posts
     * TYPE_SURE and cancel posts TYPE_CANCEL for the same card.
     */
    private void showAcceptDialog(final Card card) {
        if (card != null) {
            UIAlertDialog dialog = new UIAlertDialog(this);
            dialog.setTitle(R.string.card_exchange);
            dialog.setMessage(getString(R.string.accept_exchange_msg, card.getName()));
            dialog.setLeftButton(R.string.dialog_accept, new UIAlertDialog.OnButtonClickListener() {
                @Override
                public void onClick(View v) {
                    acceptExchangeRequest(card, TYPE_SURE);
                }
            }).setRightButton(R.string.cancel, new UIAlertDialog.OnButtonClickListener() {
                @Override
                public void onClick(View v) {
                    acceptExchangeRequest(card, TYPE_CANCEL);
                }
            }).show();
        }
    }

    /**
     * Posts this card's ID, the other card's ID and the chosen type as form parameters.
     */
    private void acceptExchangeRequest(final Card card, final String type) {
        showLoadingDialog();
        Map<String, String> params = new HashMap<String, String>();
        params.put("cardId", cardId);
        // String.valueOf turns the card's ID into the string form the parameter map needs.
        params.put("targetCardId", String.valueOf(card.getCardId()));
        params.put("type", type);
        Request<JSONObject> request = new NormalPostRequest("http://203.0.113.1/p-api/card/rel/submit", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dismissLoadingDialog();
                UPLog.d(response.toString());
                if (response == null) {
                    return;
                }
                try {
                    int code = response.getInt("code");
                    if (code == 0) {
                        // The stored type decides the confirmation, so only an accept shows a
                        // dialog here.
                        showAcceptSuccessDialog(card, type);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                UPLog.e(error.getMessage());
            }
        }, params);

        MyApplication.getRequestQueue().add(request);
    }
}
