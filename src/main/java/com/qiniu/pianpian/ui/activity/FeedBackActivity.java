/*
 * Collects free-text feedback and posts it, together with the logged-in user's id, to the feedback
 * endpoint. Submitting runs doSubmitFeedback, which rejects empty input with a toast, then
 * sendFeedbackRequest, which shows a loading dialog and queues the POST on the shared request
 * queue. The answer's code decides the outcome: 0 shows a success toast and closes the screen, any
 * other value shows the server's message.
 */
package com.qiniu.pianpian.ui.activity;

import android.os.Bundle;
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
import com.qiniu.pianpian.R;
import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.net.NormalPostRequest;
import com.qiniu.pianpian.ui.view.dialog.UILoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG =FeedBackActivity.class.getSimpleName();
    private ImageView mTitleBackBtn;
    private TextView mTitleTextView;

    private EditText mInputBox;
    private Button mSubmitBtn;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity_layout);

        initData();
        initView();
        initListener();
    }

    private void initData() {

    }

    private void initView() {
        mTitleBackBtn= (ImageView) this.findViewById(R.id.actionbarBackBtn);
        mTitleTextView= (TextView) this.findViewById(R.id.actionbarTitle);

        mTitleTextView.setText(this.getResources().getText(R.string.feedback_title_text));

        mInputBox= (EditText) this.findViewById(R.id.feedback_input);
        mSubmitBtn= (Button) this.findViewById(R.id.submit_btn);


    }


    private void initListener() {
        mTitleBackBtn.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.actionbarBackBtn:
                this.finish();
                break;
            case R.id.submit_btn:
                doSubmitFeedback();
                break;
        }
    }

    private void doSubmitFeedback() {

        // Input is trimmed first, so text of only spaces counts as empty and is never sent.
        String feedbackStr=mInputBox.getText().toString().trim();

        if(!TextUtils.isEmpty(feedbackStr)){
            sendFeedbackRequest(feedbackStr);
        }else{
            Toast.makeText(this,"请输入您的意见",Toast.LENGTH_SHORT ).show();
        }
    }

    private  void sendFeedbackRequest(String feedbackStr){

        // One dialog per submission, captured by both listeners so it is dismissed whether the
        // request answers or fails.
        final UILoadingDialog dialog=new UILoadingDialog(this);

        dialog.show("正在提交...");

        Map<String,String> params=new HashMap<String,String>();

        // The logged-in user's id goes as custId with the trimmed text in the params map handed to
        // NormalPostRequest.
        params.put("custId", MyApplication.getLoginUser().getId());
        params.put("content",feedbackStr);



        Request<JSONObject> request = new NormalPostRequest("http://203.0.113.10/p-api/sys/feedback",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        Log.d(TAG,"response:"+response);
                        if(response!=null) {
                            try {

                                // getInt throws when code is absent; the catch only prints the
                                // trace, so the screen stays open with the dialog already
                                // dismissed.
                                int code=response.getInt("code");
                                if(code==0){
                                    Toast.makeText(FeedBackActivity.this,R.string.feedback_success_text,Toast.LENGTH_SHORT).show();
                                    // Closes only on code 0; other codes show the server's message
                                    // and leave the typed text for another try.
                                    FeedBackActivity.this.finish();
                                }else{
                                    Toast.makeText(FeedBackActivity.this,response.getString("message"),Toast.LENGTH_SHORT).show();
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
                // A network failure only logs and dismisses the dialog; no message is shown to the
                // user.
                dialog.dismiss();
            }
        }, params
        );
        MyApplication.getRequestQueue().add(request);

    }
}
