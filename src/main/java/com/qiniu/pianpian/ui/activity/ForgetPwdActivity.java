/*
 * Resets a forgotten password in two requests. Requesting a code sends the entered mobile and, on
 * a code-0 answer, keeps that mobile with the smscode and token it returns, while a 60-second
 * count-down keeps the button disabled. Confirming checks the fields locally against that stored
 * state and, if every check passes, posts mobile, code, new password and token; a code-0 answer
 * saves the returned user as the logged-in user and closes the screen. The code request therefore
 * has to succeed before any reset can be sent.
 */
package com.qiniu.pianpian.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.qiniu.pianpian.R;
import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.entity.User;
import com.qiniu.pianpian.net.NormalPostRequest;
import com.qiniu.pianpian.net.parser.UserParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener{

    private  static final  String TAG=ForgetPwdActivity.class.getSimpleName();

    private ImageView mTitleBackBtn;
    private TextView mTitleTextView;
    private EditText mPhonenumInput;
    private EditText mVerificationCodeInput;
    private EditText mPasswordInput;
    private EditText mPasswordInput2;
    private Button mGetVerificationCodeBtn;
    private Button mLoginBtn;

    /**
     * The code button stays disabled for 60 000 ms, with its label updated every 1 000 ms.
     */
    private static final int TOTAL_TIME = 60 * 1000;
    private static final int INTERVAL_TIME = 1000;

    /**
     * Filled only by a code-0 answer to the SMS request; until then they are null and checkAndJump
     * refuses to reset.
     */
    private String mMobile;
    private String mToken;
    private String mSmsCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_pwd_activity_layout);

        initData();
        initView();
        initListener();
    }

    private void initData() {

    }

    private void initView() {
        mTitleBackBtn= (ImageView) this.findViewById(R.id.actionbarBackBtn);
        mTitleTextView= (TextView) this.findViewById(R.id.actionbarTitle);
        mTitleTextView.setText(R.string.forget_password_title_text);

        mPhonenumInput= (EditText) this.findViewById(R.id.phonenum_input_box);
        mVerificationCodeInput = (EditText) this.findViewById(R.id.vorification_code_input_box);
        mPasswordInput= (EditText) this.findViewById(R.id.password_input_box);
        mPasswordInput2= (EditText) this.findViewById(R.id.password_input_box_2);
        mGetVerificationCodeBtn= (Button) this.findViewById(R.id.get_verificatioon_btn);
        mLoginBtn = (Button) this.findViewById(R.id.login_btn);
    }

    private void initListener() {
        mTitleBackBtn.setOnClickListener(this);
        mGetVerificationCodeBtn.setOnClickListener(this);
        mLoginBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbarBackBtn:
                this.finish();
                break;
            case R.id.login_btn:
                checkAndJump();
                break;
            case R.id.get_verificatioon_btn:
                checkAndGetVerificationCode();
                break;
        }
    }

    private void checkAndGetVerificationCode() {
        String phoneNum=mPhonenumInput.getText().toString().trim();
        if(!TextUtils.isEmpty(phoneNum)){
            // The timer starts and the button is disabled as soon as the request is queued, so
            // even a failed request locks the button until onFinish.
            sendSmsCodeRequest(phoneNum);
            mCountDownTimer.start();
            mGetVerificationCodeBtn.setEnabled(false);
        }else{
            Toast.makeText(ForgetPwdActivity.this,"请输入您的手机号码",Toast.LENGTH_SHORT).show();
        }
    }

    private void checkAndJump() {
        String mobileInputStr=mPhonenumInput.getText().toString().trim();
        String passwordInputStr=mPasswordInput.getText().toString().trim();
        String passwordInputStr2=mPasswordInput2.getText().toString().trim();
        String smsCodeInputStr=mVerificationCodeInput.getText().toString().trim();

        // Checks run in this order and stop at the first failure, each with its own toast; only
        // when all pass is the reset sent.
        if(TextUtils.isEmpty(mobileInputStr)){
            Toast.makeText(this,"请输入您的手机号码",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(mToken)){
            Toast.makeText(this,"请先获取验证码",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(mSmsCode)||!mSmsCode.equalsIgnoreCase(smsCodeInputStr)){
            Toast.makeText(this,"验证码不正确",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(passwordInputStr)){
            Toast.makeText(this,"请输入新密码",Toast.LENGTH_SHORT).show();
        }else if(!passwordInputStr.equals(passwordInputStr2)){
            Toast.makeText(this,"两次输入的密码不一致",Toast.LENGTH_SHORT).show();
        }else{
            // Sends the mobile stored from the code answer, not the field's current text, which is
            // only checked for being non-empty.
            sendResetRequest(mMobile, smsCodeInputStr, passwordInputStr, mToken);
        }

    }

    private void sendSmsCodeRequest(final String mobile){
        // Uri.encode escapes the number before it goes into the query string.
        JsonObjectRequest getCodeRequest = new JsonObjectRequest(Request.Method.GET, "http://203.0.113.10/p-api/customer/getcode?mobile="+Uri.encode(mobile), (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // the response carries the SMS code and token, so its body is not logged
                        Log.d(TAG,"response received");
                        if(response!=null) {
                            try {
                                int code=response.getInt("code");
                                // A non-zero code stores nothing and shows nothing, while the
                                // count-down keeps running.
                                if(code==0){
                                    // mMobile is set before data is read, so if getJSONObject or
                                    // getString throws, the mobile is kept while smscode or token
                                    // may stay unset and the reset is refused.
                                    mMobile=mobile;
                                    JSONObject data=response.getJSONObject("data");
                                    if(data!=null){
                                        mSmsCode=data.getString("smscode");
                                        mToken=data.getString("token");
                                    }
                                    Toast.makeText(ForgetPwdActivity.this,response.getString("message"),Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.getMessage(), error);
            }
        });
        MyApplication.getRequestQueue().add(getCodeRequest);
    }

    private void sendResetRequest(String mobile,String smsCode,String password,String token){

        Map<String,String> params=new HashMap<String,String>();
        params.put("mobile",mobile);
        params.put("password",password);
        params.put("code",smsCode);
        params.put("token",token);

        Request<JSONObject> request = new NormalPostRequest("http://203.0.113.10/p-api/customer/forgetpwd",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG,"response:"+response);
                        if(response!=null) {
                            try {

                                int code=response.getInt("code");
                                if(code==0){

                                    JSONObject data=response.getJSONObject("data");
                                    if(data!=null){
                                        // On success the user object from data is saved as the
                                        // logged-in user before the screen closes.
                                        User user=UserParser.parser(data);
                                        MyApplication.saveLoginUser(user);
                                    }
                                    Toast.makeText(ForgetPwdActivity.this,"重置成功,请使用新密码登录",Toast.LENGTH_SHORT).show();
                                    ForgetPwdActivity.this.finish();
                                }else{
                                    Toast.makeText(ForgetPwdActivity.this,response.getString("message"),Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A malformed body shows a generic failure toast, whereas a
                                // network error below only logs.
                                Toast.makeText(ForgetPwdActivity.this, "重置失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.getMessage(), error);
            }
        }, params
        );
        MyApplication.getRequestQueue().add(request);

    }

    /**
     * Shared by every code request; the button stays disabled while it runs, so it is never
     * started twice at once.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(TOTAL_TIME, INTERVAL_TIME) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division shows whole seconds remaining: 59 400 ms left reads as 59.
            String second = "" + millisUntilFinished / 1000;
            mGetVerificationCodeBtn.setText(getString(R.string.register_get_verification_code_btn_count_text, second));
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "onFinish");
            mGetVerificationCodeBtn.setText(getString(R.string.register_get_verification_code_btn_text));
            // Only the end of the count-down re-enables the button.
            mGetVerificationCodeBtn.setEnabled(true);
        }
    };

    @Override
    protected void onDestroy() {
        if (mCountDownTimer != null) {
            // Cancelling here stops onTick and onFinish from touching the button after the
            // activity is destroyed.
            mCountDownTimer.cancel();
        }
        super.onDestroy();
    }
}
