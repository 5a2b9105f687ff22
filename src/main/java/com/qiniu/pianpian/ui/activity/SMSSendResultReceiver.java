/*
 * Handles the result broadcast for an outgoing SMS. The intent carries the recipient number and a
 * card id. Only when the result code is Activity.RESULT_OK and both values are present does it
 * post the pair to the server, linking the sent card to that number. Every outcome is only logged
 * through UPLog; nothing is shown to the user.
 */
package com.qiniu.pianpian.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.net.NormalPostRequest;
import com.qiniu.pianpian.util.UPLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class SMSSendResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 判断短信是否发送成功
        String mobile = intent.getStringExtra("KEY_PHONENUM");
        // -1 marks a missing card id, and the check below uses the same value to skip the request.
        int cardId = intent.getIntExtra("KEY_CARD_ID", -1);
        // getResultCode returns the code set for this broadcast; any value other than RESULT_OK is
        // logged as a failed send.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                if (!TextUtils.isEmpty(mobile) && cardId != -1) {
                    sendAddCardsRequest(cardId, mobile);
                }
                UPLog.d("Send Message card id:" + cardId + " to " + mobile + " success!");
                break;
            default:
                UPLog.d("Send Message card id:" + cardId + " to " + mobile + " fail!");
                break;
        }
    }

    /**
     * Sends cardId as its decimal string together with the mobile through the shared request
     * queue. Code 0 in the reply is logged as success; other codes, parse errors and network
     * errors are only logged.
     */
    private void sendAddCardsRequest(final int cardId, String mobile) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cardId", String.valueOf(cardId));
        params.put("mobile", mobile);
        Request<JSONObject> request = new NormalPostRequest("http://203.0.113.10/p-api/card/send/addRel",
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        UPLog.d("response:" + response);
                        if (response != null) {
                            try {
                                int code = response.getInt("code");
                                if (code == 0) {
                                    UPLog.d("添加发送名片到名片夹成功！");
                                } else {
                                    UPLog.d("添加发送名片到名片夹失败！");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                UPLog.d(error.getMessage());
            }
        }, params);
        MyApplication.getRequestQueue().add(request);
    }
}
