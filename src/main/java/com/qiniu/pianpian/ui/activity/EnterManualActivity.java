/*
 * Lets the user type a business card's fields and preview them on twelve template pages in a
 * ViewPager. Saving uploads a picture of the shown page together with the field values, and an
 * existing card can also be deleted. onCreate runs initUI, initListener and initData in that
 * order, so the text watchers are in place before initData fills the fields. Each watcher copies
 * its text into the shared card and calls update() to rebuild all twelve pages. Saving compares a
 * trimmed fingerprint of the fields with the one taken on entry, captures the pager bitmap on the
 * UI thread, then writes a JPEG and posts a multipart form on a worker thread. Upload callbacks
 * reach the UI only through uploadHandler, which finishes with RESULT_OK on success or shows an
 * alert on failure.
 */
package com.qiniu.pianpian.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.qiniu.pianpian.R;
import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.entity.Card;
import com.qiniu.pianpian.net.NormalPostRequest;
import com.qiniu.pianpian.net.file.FormFile;
import com.qiniu.pianpian.net.file.FormFileUploader;
import com.qiniu.pianpian.ui.adapter.CardTemplateFragmentAdapter;
import com.qiniu.pianpian.ui.view.dialog.UIAlertDialog;
import com.qiniu.pianpian.ui.view.dialog.UILoadingDialog;
import com.qiniu.pianpian.util.UPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 输入名片界面
 *
 */
public class EnterManualActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message codes sent to uploadHandler by the upload callbacks and the worker thread; each one
     * picks a branch in handleMessage.
     */
    private final static int UPLOAD_START = 0;
    private final static int UPLOAD_PROGRESS = 1;
    private final static int UPLOAD_COMPLETE = 2;
    private final static int UPLOAD_FAILED = 3;

    private TextView mIndicatorTextView;
    private ViewPager viewPager;

    private TextView nameTextView;
    private TextView dutyTextView;
    private TextView companyTextView;
    private TextView tel1TextView;
    private TextView emailTextView;
    private TextView addressTextView;
    private TextView websiteTextView;
    private TextView mobile1TextView;

    private Button btnDelete;

    /**
     * The card being edited; it is passed to every page fragment built in update(), so the
     * watchers' writes show in the next rebuild.
     */
    private Card card;
    /**
     * Fingerprint of the card on entry: the template id followed by the trimmed fields, with no
     * separators. It stays null for a new card, so the no-change check in saveOrUpdate never
     * matches then.
     */
    private String oldData;
    /**
     * Pages for templates 1 to 12, rebuilt in place by update(); page i shows template i + 1,
     * which onPageSelected and initData rely on.
     */
    private ArrayList<CardFragment> fragments = new ArrayList<CardFragment>();
    /**
     * Loading dialog created on UPLOAD_START; it is null until then, which the failure branch
     * checks.
     */
    private UILoadingDialog uploadDialog;
    /**
     * Success text chosen on the worker thread in saveOrUpdate and read by the UPLOAD_COMPLETE
     * branch.
     */
    private String toastMsg;
    /**
     * Set once the success toast has been shown, so a repeated UPLOAD_COMPLETE does not show it
     * again.
     */
    private boolean isToast;

    /**
     * Opens an empty form for creating a card; the result comes back to the caller's
     * onActivityResult with requestCode.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, EnterManualActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the Activity variant, but the result is delivered to the fragment.
     */
    public static void startForResult(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), EnterManualActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the form for editing an existing card; the extra key must match the one read in
     * initData, and passing a card also makes the delete button visible.
     */
    public static void startForResult(Fragment fragment, Card card, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), EnterManualActivity.class);
        intent.putExtra("CARD_ITEM", card);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enter_manual);
        // Order matters: views must be found before listeners attach, and listeners must be
        // attached before initData sets the field texts so that the card and pages get built.
        initUI();
        initListener();
        initData();
    }

    private void initUI() {
        mIndicatorTextView = (TextView) findViewById(R.id.viewpager_indicator);
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        nameTextView = (TextView) findViewById(R.id.name_input);
        dutyTextView = (TextView) findViewById(R.id.position_input);
        companyTextView = (TextView) findViewById(R.id.company_input);
        tel1TextView = (TextView) findViewById(R.id.tel0_input);
        emailTextView = (TextView) findViewById(R.id.email_input);
        addressTextView = (TextView) findViewById(R.id.address_input);
        websiteTextView = (TextView) findViewById(R.id.website_input);
        mobile1TextView = (TextView) findViewById(R.id.phone0_input);
        btnDelete = (Button) findViewById(R.id.btn_delete);

        // The shared action bar's action text becomes the save button; its clicks land in onClick
        // under R.id.actionbarAction.
        TextView titleView = (TextView) findViewById(R.id.actionbarTitle);
        TextView saveTextView = (TextView) findViewById(R.id.actionbarAction);
        titleView.setText(R.string.title_activity_enter_manual);
        saveTextView.setVisibility(View.VISIBLE);
        saveTextView.setText("保存");
        saveTextView.setOnClickListener(this);
    }

    private void initListener() {
        findViewById(R.id.actionbarBackBtn).setOnClickListener(this);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page i shows template i + 1, so swiping to page 0 selects template 1 and page 11
                // selects template 12.
                card.setTemplateId(position + 1);
                setIndicatorText(position);
            }
        });

        nameTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each watcher copies the whole text into the card and rebuilds every page, so the
                // previews follow each keystroke.
                card.setName(s.toString());
                update();
            }
        });

        dutyTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                card.setDuty(s.toString());
                update();
            }
        });

        companyTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                card.setCname(s.toString());
                update();
            }
        });

        tel1TextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                card.setTel1(s.toString());
                update();
            }
        });

        emailTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                card.setEmail(s.toString());
                update();
            }
        });

        addressTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                card.setAddress(s.toString());
                update();
            }
        });

        websiteTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                card.setWebsite(s.toString());
                update();
            }
        });

        mobile1TextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                card.setMobile1(s.toString());
                update();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDeleteRequest();
            }
        });
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            card = (Card) bundle.getSerializable("CARD_ITEM");
            // Must use the same field order and trimming as newStr in saveOrUpdate; for template 2
            // with name " Li " and every other field empty, the result is "2Li". Every string
            // field of the passed card must be non-null here.
            oldData = card.getTemplateId()
                    + card.getName().trim()
                    + card.getDuty().trim()
                    + card.getCname().trim()
                    + card.getMobile1().trim()
                    + card.getTel1().trim()
                    + card.getEmail().trim()
                    + card.getWebsite().trim()
                    + card.getAddress().trim();
        }

        // No card was passed: start a new one on template 1 from the fields' current text and hide
        // delete, since there is nothing on the server to remove.
        if (card == null) {
            card = new Card();
            card.setTemplateId(1);
            card.setName(nameTextView.getText().toString());
            card.setDuty(dutyTextView.getText().toString());
            card.setCname(companyTextView.getText().toString());
            card.setMobile1(mobile1TextView.getText().toString());
            card.setTel1(tel1TextView.getText().toString());
            card.setEmail(emailTextView.getText().toString());
            card.setAddress(addressTextView.getText().toString());
            card.setWebsite(websiteTextView.getText().toString());
            btnDelete.setVisibility(View.GONE);
        } else {
            btnDelete.setVisibility(View.VISIBLE);
        }

        // Setting each text fires the watcher from initListener, which writes the value back into
        // card and calls update(), so fragments holds twelve pages before the adapter below is
        // made.
        nameTextView.setText(card.getName());
        dutyTextView.setText(card.getDuty());
        companyTextView.setText(card.getCname());
        mobile1TextView.setText(card.getMobile1());
        tel1TextView.setText(card.getTel1());
        emailTextView.setText(card.getEmail());
        addressTextView.setText(card.getAddress());
        websiteTextView.setText(card.getWebsite());

        // Shows the pages built by the watchers and starts the indicator on page 1.
        CardTemplateFragmentAdapter mAdapter = new CardTemplateFragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(mAdapter);
        setIndicatorText(0);
        // Moves to the page of the card's saved template; for template 5 the match is index 4, and
        // the indicator gets 5 of 12.
        for (int i = 0; i < fragments.size(); i++) {
            CardFragment fragment = fragments.get(i);
            if (fragment.getTemplateId() == card.getTemplateId()) {
                viewPager.setCurrentItem(i);
                setIndicatorText(i);
            }
        }
    }

    /**
     * 设置指示器文字
     *
     * @param currentPage 当前页数
     */
    private void setIndicatorText(int currentPage) {
        // With no pages the indicator is hidden, which also keeps the modulo below from dividing
        // by zero.
        if (fragments.isEmpty()) {
            mIndicatorTextView.setVisibility(View.GONE);
        } else {
            mIndicatorTextView.setVisibility(View.VISIBLE);
            // Passes a 1-based page number and the page count to the format string; page 11 with
            // twelve pages gives 12 and 12.
            mIndicatorTextView.setText(getString(R.string.my_card_indicator_text,
                            (currentPage % fragments.size() + 1), fragments.size())
            );
        }
    }

    private void update() {
        // Kept so the pager returns to the same template after the adapter is replaced.
        int currentItem = viewPager.getCurrentItem();

        // All twelve fragments are recreated from the current card, then a fresh adapter is set so
        // the pager shows them in place of the old pages.
        fragments.clear();
        fragments.add(createCardFragment(card, 1));
        fragments.add(createCardFragment(card, 2));
        fragments.add(createCardFragment(card, 3));
        fragments.add(createCardFragment(card, 4));
        fragments.add(createCardFragment(card, 5));
        fragments.add(createCardFragment(card, 6));
        fragments.add(createCardFragment(card, 7));
        fragments.add(createCardFragment(card, 8));
        fragments.add(createCardFragment(card, 9));
        fragments.add(createCardFragment(card, 10));
        fragments.add(createCardFragment(card, 11));
        fragments.add(createCardFragment(card, 12));

        CardTemplateFragmentAdapter mAdapter = new CardTemplateFragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(mAdapter);
        viewPager.setCurrentItem(currentItem);
    }

    private CardFragment createCardFragment(Card card, int templateId) {
        return new CardFragment(card, templateId);
    }

    @Override
    public void onClick(View v) {
        // Back closes without setting a result; the action text starts saving.
        switch (v.getId()) {
            case R.id.actionbarBackBtn:
                finish();
                break;
            case R.id.actionbarAction:
                saveOrUpdate();
                break;
        }
    }

    private void saveOrUpdate() {
        // Fields are read from the views and trimmed for the change check and the name check; the
        // upload below sends the card's own values, which the watchers keep in step with the
        // views.
        final int template = card.getTemplateId();
        final String name = nameTextView.getText().toString().trim();
        final String duty = dutyTextView.getText().toString().trim();
        final String cname = companyTextView.getText().toString().trim();
        final String mobile1 = mobile1TextView.getText().toString().trim();
        final String tel1 = tel1TextView.getText().toString().trim();
        final String email = emailTextView.getText().toString().trim();
        final String website = websiteTextView.getText().toString().trim();
        final String address = addressTextView.getText().toString().trim();

        // Built exactly like oldData in initData, so an edit that only adds spaces around text, or
        // picks the same template again, counts as no change.
        String newStr = template
                + name.trim()
                + duty.trim()
                + cname.trim()
                + mobile1.trim()
                + tel1.trim()
                + email.trim()
                + website.trim()
                + address.trim();
        if (newStr.equals(oldData)) {
            Toast.makeText(this, "未做任何修改", Toast.LENGTH_SHORT).show();
            return;
        }

        // Name is the only required field; the toast reuses the name hint text.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.card_detail_name_hint_text, Toast.LENGTH_SHORT).show();
            return;
        }

        // The view is read here, on the UI thread; the thread below only writes the picture out.
        viewPager.setDrawingCacheEnabled(true);
        // Captures the pager as currently drawn, that is the selected template page; this bitmap
        // is what gets uploaded as the card picture.
        final Bitmap bitmap = viewPager.getDrawingCache();
        // Building the form, writing the file and starting the post run off the UI thread; results
        // come back only through uploadHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // All values come from card and the logged-in user; temp carries the selected
                // template id, 1 to 12.
                params.put("custId", MyApplication.getLoginUser().getId());
                params.put("name", card.getName());
                params.put("duty", card.getDuty());
                params.put("mobile", card.getMobile1());
                params.put("tel1", card.getTel1());
                params.put("email", card.getEmail());
                params.put("cname", card.getCname());
                params.put("address", card.getAddress());
                params.put("website", card.getWebsite());
                params.put("temp", String.valueOf(card.getTemplateId()));

                String url = "http://203.0.113.1/p-api/card/create";
                // A non-zero cardId means the card already exists on the server, so the update
                // endpoint is used and the id is sent; zero means create.
                if (card.getCardId() != 0) {
                    toastMsg = "修改名片成功";
                    url = "http://203.0.113.1/p-api/card/update";
                    params.put("cardId", String.valueOf(card.getCardId()));
                } else {
                    toastMsg = "添加名片成功";
                }

                // The image is written to a pianpian folder under the shared Pictures directory
                // and named front.jpg, so each save overwrites the previous one.
                File picFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File mediaStorageDir = new File(picFolder, "pianpian");
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }

                File imageFile = new File(mediaStorageDir, "front.jpg");
                if (!imageFile.exists()) {
                    try {
                        imageFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    FileOutputStream out = new FileOutputStream(imageFile);
                    try {
                        // Quality 100 is the highest JPEG setting; the stream is closed in finally
                        // even if compress or flush throws.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }

                    // The file goes up under form field img1 with a generic binary content type,
                    // alongside params.
                    final FormFile formFile = new FormFile(imageFile.getName(), imageFile, "img1", "application/octet-stream");
                    // The listener below only posts messages; none of its methods touches views
                    // directly.
                    FormFileUploader.post(url, params, formFile, new FormFileUploader.UploadListener() {
                        @Override
                        public void onUploadStart() {
                            uploadHandler.sendEmptyMessage(UPLOAD_START);
                        }

                        @Override
                        public void onUploading(float progress) {
                            Message msg = uploadHandler.obtainMessage(UPLOAD_PROGRESS);
                            // Progress is truncated to a whole number, so 42.7 becomes 42; it is
                            // only logged.
                            msg.arg1 = (int) progress;
                            UPLog.d("progress:" + msg.arg1);
                            uploadHandler.sendMessage(msg);
                        }

                        @Override
                        public void onUploadComplete(String result) {
                            // Saved only when the server says so (code 0).
                            try {
                                // A missing code defaults to 500, so a reply without one counts as
                                // failure; text that is not JSON also counts as failure.
                                int code = new JSONObject(result).optInt("code", 500);
                                uploadHandler.sendEmptyMessage(code == 0 ? UPLOAD_COMPLETE : UPLOAD_FAILED);
                            } catch (JSONException e) {
                                uploadHandler.sendEmptyMessage(UPLOAD_FAILED);
                            }
                        }

                        @Override
                        public void onUploadError(String error) {
                            uploadHandler.sendEmptyMessage(UPLOAD_FAILED);
                        }

                        @Override
                        public void onUploadCancelled() {
                        }
                    });

                } catch (Exception e) {
                    // Any failure while writing the file or starting the post is reported the same
                    // way as a server failure.
                    e.printStackTrace();
                    uploadHandler.sendEmptyMessage(UPLOAD_FAILED);
                }
            }
        }).start();
    }

    /**
     * Asks the server to remove this card for the logged-in user; reachable only from the delete
     * button, which initData shows only for a card passed in.
     */
    private void sendDeleteRequest() {
        if (card != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("custId", MyApplication.getLoginUser().getId());
            params.put("cardId", String.valueOf(card.getCardId()));
            Request<JSONObject> request = new NormalPostRequest("http://203.0.113.1/p-api/card/del/myCards",
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Code 0 means deleted: show the server message and finish with
                            // RESULT_OK; any other code shows the message and keeps the form open.
                            if (response != null) {
                                UPLog.d(response.toString());
                                int code = response.optInt("code", 500);
                                if (code == 0) {
                                    Toast.makeText(EnterManualActivity.this, response.optString("message"), Toast.LENGTH_SHORT).show();
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                } else {
                                    Toast.makeText(EnterManualActivity.this, response.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or HTTP failures only show a toast; the form stays open.
                            Toast.makeText(EnterManualActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
                        }
                    },
                    params);

            // Volley sends the request on its own threads and delivers these callbacks on the main
            // thread.
            MyApplication.getRequestQueue().add(request);
        }
    }

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * messages from the worker and from the upload callbacks are handled there.
     */
    private Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_START:
                    // A new dialog for each start; UPLOAD_COMPLETE dismisses it without a null
                    // check, so START must arrive before COMPLETE.
                    uploadDialog = new UILoadingDialog(EnterManualActivity.this);
                    uploadDialog.show("正在上传名片数据...");
                    break;
                case UPLOAD_PROGRESS:
                    UPLog.d("正在上传" + msg.arg1);
                    break;
                case UPLOAD_COMPLETE:
                    // Closes the dialog and returns RESULT_OK to the caller; the toast below shows
                    // once, guarded by isToast.
                    uploadDialog.dismiss();
                    setResult(Activity.RESULT_OK);
                    finish();
                    if (!isToast) {
                        Toast.makeText(EnterManualActivity.this, toastMsg, Toast.LENGTH_SHORT).show();
                        isToast = true;

                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    break;
                case UPLOAD_FAILED:
                    if (uploadDialog != null) { // null when it failed before the upload started
                        uploadDialog.dismiss();
                    }
                    // The alert's OK button has no action, and the activity stays open, so the
                    // user can save again.
                    UIAlertDialog dialog = new UIAlertDialog(EnterManualActivity.this);
                    dialog.setTitle(R.string.upload_title);
                    dialog.setMessage(R.string.upload_failed)
                            .setCenterButton(R.string.dialog_ok, null);
                    dialog.show();
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
