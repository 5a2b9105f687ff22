/*
 * Registers a new account in two server round trips. Tapping the code button checks the phone
 * number, sends a GET for an SMS code and starts a 60-second countdown that keeps the button
 * disabled. The reply to that GET stores the number, the expected code and a token in fields.
 * Tapping the register button checks the form against those fields and then posts mobile,
 * password, code and token. On success the returned user is saved as the login user and the screen
 * closes; the checks reject the form until a token has been stored, so the code must be requested
 * first.
 */
package com.qiniu.pianpian.ui.activity;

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

public class RegisterActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = RegisterActivity.class.getSimpleName();

    /**
     * Used with INTERVAL_TIME by mCountDownTimer: 60000 / 1000 gives one tick per second for one
     * minute.
     */
    private static final int TOTAL_TIME = 60 * 1000;// 总共是60s(60*1000毫秒)
    private static final int INTERVAL_TIME = 1000;// 每隔1S收到回调
    private ImageView mTitleBackBtn;
    private TextView mTitleTextView;
    private EditText mPhonenumInput;
    private EditText mVerificationCodeInput;
    private EditText mPasswordInput;
    private EditText mPasswordAgainInput;
    private Button mGetVerificationCodeBtn;
    private Button mLoginBtn;

    /**
     * Set only by a successful code reply, together with the number that reply was for;
     * checkAndJump compares the form against these values before it registers.
     */
    private String mToken;
    private String mSmsCode;
    private String mMobile;
    private String mPassword;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // initView must run before initListener, because the listeners are attached to the views
        // that initView looks up.
        initData();
        initView();
        initListener();
    }

    private void initData(){

    }

    private void initView(){
        mTitleBackBtn = (ImageView) findViewById(R.id.actionbarBackBtn);
        mTitleTextView = (TextView) findViewById(R.id.actionbarTitle);
        mTitleTextView.setText(getResources().getText(R.string.register_btn_text));
        mPhonenumInput = (EditText) findViewById(R.id.phonenum_input_box);
        mVerificationCodeInput = (EditText) findViewById(R.id.vorification_code_input_box);
        mPasswordInput = (EditText) findViewById(R.id.password_input_box);
        mPasswordAgainInput = (EditText) findViewById(R.id.password_input_again_box);
        mGetVerificationCodeBtn = (Button) findViewById(R.id.get_verificatioon_btn);
        mLoginBtn = (Button) findViewById(R.id.login_btn);
    }

    private void initListener(){
        mTitleBackBtn.setOnClickListener(this);
        mGetVerificationCodeBtn.setOnClickListener(this);
        mLoginBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v){
        // Dispatches on the view id: back closes the screen, the login button runs the form
        // checks, and the code button requests a code.
        switch (v.getId()){
            case R.id.actionbarBackBtn:
                finish();
                break;
            case R.id.login_btn:
                checkAndJump();
                break;
            case R.id.get_verificatioon_btn:
                checkAndGetVerificationCode();
                break;
            default:
                break;
        }
    }

    /**
     * Only a non-empty trimmed number sends the request. The button is disabled at once, and the
     * timer's onFinish re-enables it after 60 seconds whether or not the request succeeded.
     */
    private void checkAndGetVerificationCode() {
        String phoneNum = mPhonenumInput.getText().toString().trim();
        if(!TextUtils.isEmpty(phoneNum)){
            sendSmsCodeRequest(phoneNum);
            mCountDownTimer.start();
            mGetVerificationCodeBtn.setEnabled(false);
        }else{
            Toast.makeText(this,
                    "请输入您的手机号码", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the checks in order and stops at the first failure with a toast: any empty field, no
     * token yet, a typed code that differs from the stored one, passwords that differ, and a
     * number other than the one the code was sent to. For example, if the code went to one number
     * and the field was then edited to another, the last check fails even when the code matches.
     */
    private void checkAndJump(){
        String mobileInputStr = mPhonenumInput.getText().toString().trim();
        String passwordInputStr = mPasswordInput.getText().toString().trim();
        String passwordAgainInputStr = mPasswordAgainInput.getText().toString().trim();
        String smsCodeInputStr = mVerificationCodeInput.getText().toString().trim();
        if(TextUtils.isEmpty(mobileInputStr)
                ||TextUtils.isEmpty(passwordInputStr)
                ||TextUtils.isEmpty(passwordAgainInputStr)
                ||TextUtils.isEmpty(smsCodeInputStr)){
            Toast.makeText(this,
                    "请输入注册信息", Toast.LENGTH_SHORT).show();
            return;
        }

        if(TextUtils.isEmpty(mToken)){
            Toast.makeText(this,
                    "请先获取验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        // The comparison ignores case, so a stored code "a1B2" also accepts the input "A1b2".
        if(TextUtils.isEmpty(mSmsCode)||!mSmsCode.equalsIgnoreCase(smsCodeInputStr)){
            Toast.makeText(this,
                    "验证码不正确", Toast.LENGTH_SHORT).show();
            return;
        }

        if(TextUtils.isEmpty(passwordInputStr)||!passwordInputStr.equals(passwordAgainInputStr)){
            Toast.makeText(this,
                    "两次输入密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }

        // Ties registration to the number that received the code; the stored mMobile, not the
        // field, is what gets sent.
        if(TextUtils.isEmpty(mobileInputStr)||!mobileInputStr.equals(mMobile)){
            Toast.makeText(this,
                    "请输入获取验证码的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }

        // Sends the stored mobile and token together with the code and password that were typed.
        sendRegisterRequest(mMobile,smsCodeInputStr,passwordInputStr,mToken);

    }

    /**
     * Appends the number to the getcode query and sends a GET through the shared queue. The
     * listener runs later on the main thread, so the fields are filled only after this method has
     * returned.
     */
    private void sendSmsCodeRequest(final String mobile) {
        JsonObjectRequest getCodeRequest = new JsonObjectRequest(
                Request.Method.GET,
                "http://203.0.113.10/p-api/customer/getcode" + "?mobile=" + mobile,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // the response carries the sms code and token, so its content is not logged
                        Log.d(TAG, "response received");
                        if (response != null) {
                            try {
                                int code = response.getInt("code");
                                // Code 0 means success: the number, code and token are kept for
                                // checkAndJump and the server's message is shown. Other codes
                                // change nothing here.
                                if (code == 0) {
                                    mMobile = mobile;
                                    JSONObject data = response.getJSONObject("data");
                                    if (data != null) {
                                        mSmsCode = data.getString("smscode");
                                        mToken = data.getString("token");
                                    }
                                    Toast.makeText(RegisterActivity.this,
                                            response.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // A missing or mistyped key in the reply ends parsing here and
                                // shows a failure toast.
                                e.printStackTrace();
                                Toast.makeText(RegisterActivity.this, "获取验证码失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the countdown still re-enables the button when
                // it ends.
                Log.e(TAG, error.getMessage(), error);
            }
        }

        );
        MyApplication.getRequestQueue().add(getCodeRequest);
    }

    private void sendRegisterRequest(final String mobile,
                                     final String smsCode,
                                     final String password,
                                     final String token){
        // Form keys as the register endpoint reads them; the SMS code goes under "code".
        Map<String,String> params = new HashMap<String, String> ();
        params.put("mobile",mobile);
        params.put("password",password);
        params.put("code",smsCode);
        params.put("token",token);

        // NormalPostRequest takes the parameter map as its last argument.
        Request<JSONObject> request = new NormalPostRequest("http://203.0.113.10/p-api/customer/register",
                new Response.Listener<JSONObject>(){
                    public void onResponse(JSONObject response){
                        Log.d(TAG, "response:" + response);
                        if (response != null) {
                            try {
                                int code = response.getInt("code");
                                // On code 0 the data object is parsed into a User, stored through
                                // MyApplication.saveLoginUser, and the screen closes. Any other
                                // code shows the server's message and leaves the form open for
                                // another try.
                                if (code == 0) {
                                    // parse user data and save it as the login user
                                    JSONObject data = response.getJSONObject("data");
                                    if(data!=null){
                                        User user = UserParser.parser(data);
                                        MyApplication.saveLoginUser(user);
                                    }
                                    Toast.makeText(RegisterActivity.this,
                                            "注册成功", Toast.LENGTH_SHORT).show();
                                    finish();
                                }else{
                                    Toast.makeText(RegisterActivity.this,
                                            response.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, new Response.ErrorListener(){
            public void onErrorResponse(VolleyError error){
                Log.e(TAG, error.getMessage(), error);
            }
        },params);
        MyApplication.getRequestQueue().add(request);
    }

    /**
     * Created together with the activity and ticks every INTERVAL_TIME for TOTAL_TIME. It touches
     * the button only inside its callbacks, which begin after checkAndGetVerificationCode calls
     * start(); by then initView has already set the field.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(
            TOTAL_TIME, INTERVAL_TIME) {
        @Override
        public void onTick(long millisUntilFinished) {
            //current time left
            String sec = "" + millisUntilFinished / 1000;
            // Whole seconds left, by integer division: 59400 ms gives "59", which is shown through
            // the countdown format string.
            mGetVerificationCodeBtn.setText(getString(R.string.register_get_verification_code_btn_count_text,sec));
        }
        @Override
        public void onFinish() {
            //count end
            Log.d(TAG, "onFinish");
            // Restores the button's normal label and re-enables it, so another code can be
            // requested.
            mGetVerificationCodeBtn.setText(getString(R.string.register_get_verification_code_btn_text));
            mGetVerificationCodeBtn.setEnabled(true);
        }
    };

    @Override
    protected void onDestroy(){
        // Cancels pending ticks, so no callback updates the button after the activity is
        // destroyed.
        if(mCountDownTimer!=null){
            mCountDownTimer.cancel();
        }
        super.onDestroy();
    }
}
