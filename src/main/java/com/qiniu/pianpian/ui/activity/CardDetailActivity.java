/*
 * Shows one business card passed in through the launching Intent, and lets the user act on its
 * contact fields, edit it or delete it through HTTP calls on the shared Volley queue. onCreate
 * reads the delete-button flag, binds the views in read-only mode, renders the passed card and
 * then asks the server for a fresh copy; refreshPage fills the fields and hides empty rows and
 * groups. The card field is shared state: server responses replace it, doUpdateCardDetail compares
 * against it to detect changes, and the update and delete calls take their ids from it. The title
 * action button flips isCurrentEditble between read-only and edit mode, and leaving edit mode
 * sends the update. RESULT_OK is set only after a successful delete.
 */
package com.qiniu.pianpian.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.qiniu.pianpian.R;
import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.entity.Card;
import com.qiniu.pianpian.net.NormalPostRequest;
import com.qiniu.pianpian.net.parser.CardParser;
import com.qiniu.pianpian.ui.view.dialog.UILoadingDialog;
import com.qiniu.pianpian.ui.view.dialog.UIPopupDialog;
import com.qiniu.pianpian.util.AppUtils;
import com.qiniu.pianpian.util.UPLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名片详情界面
 */
public class CardDetailActivity extends Activity implements View.OnClickListener {

    /**
     * Shows the card's first image as a thumbnail; tapping it opens ShowBigImageActivity with both
     * image URLs.
     */
    private ImageView cardImgView;
    /**
     * One text field per card attribute. They are made editable only while isCurrentEditble is
     * true, by switchEditState toggling focusability rather than the enabled state.
     */
    private EditText mNameInput;
    private EditText mDutyInput;
    private EditText mCompanyInput;
    private EditText mMobile1Input;
    private EditText mMobile2Input;
    private EditText mTelephone1Input;
    private EditText mTelephone2Input;
    private EditText mFaxInput;
    private EditText mMailInput;
    private EditText mWebsiteInput;
    private EditText mAddressInput;
    private EditText mWeixinInput;
    private EditText mNoteInput;
    private ImageView mTitleBackBtn;
    private TextView mTitleTextView;
    /**
     * Toggles between the edit and finish labels; refreshPage hides it when the card is not
     * editable.
     */
    private TextView mTitleActionBtn;
    /**
     * Shown only when showDeleteBtn is true, which only the Fragment launcher sets.
     */
    private Button nDeleteBtn;

    /**
     * Row containers for the optional fields; refreshPage hides a row when the card's value for it
     * is empty.
     */
    private LinearLayout mMobile1InputLayout;
    private LinearLayout mMobile2InputLayout;
    private LinearLayout mTelephone1InputLayout;
    private LinearLayout mTelephone2InputLayout;
    private LinearLayout mFaxInputLayout;
    private LinearLayout mMailInputLayout;
    private LinearLayout mWebsiteInputLayout;
    private LinearLayout mAddressInputLayout;
    private LinearLayout mWeixinInputLayout;
    private LinearLayout mNoteInputLayout;

    /**
     * Group containers that each wrap several rows; a group is hidden only when every row in it is
     * hidden.
     */
    private LinearLayout mMobileTelFaxLayout;
    private LinearLayout mMailWebsiteAddrLayout;
    private LinearLayout mWeixinNoteLayout;

    /**
     * Card currently on screen, used as the baseline for change detection and as the source of ids
     * for requests; replaced after each successful fetch or update.
     */
    private Card card;
    /**
     * Starts false, so the page always opens read-only.
     */
    private boolean isCurrentEditble = false;
    /**
     * Copied from the Intent extra in onCreate before initView reads it.
     */
    private boolean showDeleteBtn = false;

    /**
     * Launcher for Activity callers; the delete button is hidden.
     */
    public static void startForResult(Activity activity, Card card, int requestCode) {
        Intent intent = new Intent(activity, CardDetailActivity.class);
        intent.putExtra("CARD_ITEM", card);
        intent.putExtra("show_delete_btn", false);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Launcher for Fragment callers; the delete button is shown, and the result comes back to the
     * fragment.
     */
    public static void startForResult(Fragment fragment, Card card, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), CardDetailActivity.class);
        intent.putExtra("CARD_ITEM", card);
        intent.putExtra("show_delete_btn", true);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_detail_layout);
        // Must be read before initView, which sets the delete button's visibility from it.
        // initView also has to run before initData, because refreshPage writes into the views it
        // binds.
        showDeleteBtn = getIntent().getBooleanExtra("show_delete_btn", false);
        initView();
        initData();
        initListener();
    }

    /**
     * Binds every view and sets the title bar. It applies read-only mode before any card data
     * arrives.
     */
    private void initView() {
        mTitleBackBtn = (ImageView) findViewById(R.id.actionbarBackBtn);
        mTitleTextView = (TextView) findViewById(R.id.actionbarTitle);
        mTitleActionBtn = (TextView) findViewById(R.id.actionbarAction);

        cardImgView = (ImageView) findViewById(R.id.detail_card_img);
        mNameInput = (EditText) findViewById(R.id.name_input);
        mDutyInput = (EditText) findViewById(R.id.position_input);
        mCompanyInput = (EditText) findViewById(R.id.company_input);
        mMobile1Input = (EditText) findViewById(R.id.phone0_input);
        mMobile2Input = (EditText) findViewById(R.id.phone1_input);
        mTelephone1Input = (EditText) findViewById(R.id.telephone1_input);
        mTelephone2Input = (EditText) findViewById(R.id.telephone2_input);
        mFaxInput = (EditText) findViewById(R.id.fax_input);
        mMailInput = (EditText) findViewById(R.id.mail_input);
        mWebsiteInput = (EditText) findViewById(R.id.website_input);
        mAddressInput = (EditText) findViewById(R.id.address_input);
        mWeixinInput = (EditText) findViewById(R.id.weixin_input);
        mNoteInput = (EditText) findViewById(R.id.note_input);

        mMobile1InputLayout = (LinearLayout) findViewById(R.id.phone0_layout);
        mMobile2InputLayout = (LinearLayout) findViewById(R.id.phone1_layout);
        mTelephone1InputLayout = (LinearLayout) findViewById(R.id.telephone1_layout);
        mTelephone2InputLayout = (LinearLayout) findViewById(R.id.telephone2_layout);
        mFaxInputLayout = (LinearLayout) findViewById(R.id.fax_layout);
        mMailInputLayout = (LinearLayout) findViewById(R.id.mail_layout);
        mWebsiteInputLayout = (LinearLayout) findViewById(R.id.website_layout);
        mAddressInputLayout = (LinearLayout) findViewById(R.id.address_layout);
        mWeixinInputLayout = (LinearLayout) findViewById(R.id.weixin_layout);
        mNoteInputLayout = (LinearLayout) findViewById(R.id.note_layout);

        mMobileTelFaxLayout = (LinearLayout) findViewById(R.id.phone_nums_layout);
        mMailWebsiteAddrLayout = (LinearLayout) findViewById(R.id.mail_website_address_layout);
        mWeixinNoteLayout = (LinearLayout) findViewById(R.id.weixin_note_layout);

        nDeleteBtn = (Button) findViewById(R.id.btn_delete);

        // Made visible unconditionally here; refreshPage may hide it again once it knows whether
        // the card is editable.
        mTitleActionBtn.setVisibility(View.VISIBLE);
        mTitleTextView.setText(R.string.detail_card_title_text);
        mTitleActionBtn.setText(R.string.detail_card_action_edit);

        nDeleteBtn.setVisibility(showDeleteBtn ? View.VISIBLE : View.GONE);

        // Read-only mode also attaches this activity as click listener on the contact fields,
        // which initListener repeats.
        switchEditState(isCurrentEditble);
    }

    /**
     * Without a Card extra nothing is shown and no request is sent. Otherwise the passed copy is
     * rendered at once, then the fetch and the sign request go out together, with no ordering
     * between their responses.
     */
    private void initData() {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            card = (Card) bundle.getSerializable("CARD_ITEM");
        }
        if(card != null) {
            refreshPage(card);
            sendGetCardInofRequest(card.getCardId());
            sendUpdateSignRequest(card.getCardId());
        }
    }

    /**
     * Registers clicks for the title bar, thumbnail, delete button and the contact fields that
     * open dialogs or other apps.
     */
    private void initListener() {
        mTitleBackBtn.setOnClickListener(this);
        mTitleActionBtn.setOnClickListener(this);
        cardImgView.setOnClickListener(this);
        mMobile1Input.setOnClickListener(this);
        mMobile2Input.setOnClickListener(this);
        mTelephone1Input.setOnClickListener(this);
        mTelephone2Input.setOnClickListener(this);
        mAddressInput.setOnClickListener(this);
        mMailInput.setOnClickListener(this);
        mWebsiteInput.setOnClickListener(this);
        nDeleteBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id, so every view registered with this listener needs a case here to
        // do anything.
        switch (v.getId()) {
            case R.id.actionbarBackBtn:
                finish();
                break;
            case R.id.actionbarAction:
                // Toggling is refused offline in both directions and the flag stays unchanged, so
                // leaving edit mode, which sends the update, cannot start without a network.
                if(!AppUtils.isNetworkConnected()) {
                    Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The flag is flipped before switchEditState, so the views always match the new
                // mode.
                isCurrentEditble = !isCurrentEditble;
                switchEditState(isCurrentEditble);
                if(isCurrentEditble) {
                    mTitleActionBtn.setText(R.string.detail_card_action_finish);
                    // switchEditState requests focus on each field in turn, leaving it on the note
                    // field, so focus is moved back to the name field.
                    mNameInput.requestFocus();
                    // Every row is shown in edit mode so empty fields can be filled in. Rows are
                    // hidden again only when refreshPage next runs.
                    showAllInputLayout();
                } else {
                    // By now switchEditState has already made the fields read-only;
                    // doUpdateCardDetail reads their text and sends the update only if something
                    // changed.
                    mTitleActionBtn.setText(R.string.detail_card_action_edit);
                    // sending request
                    doUpdateCardDetail();
                }
                break;
            // Reached only in read-only mode, because edit mode removes this listener; tapping a
            // mobile number offers call or SMS.
            case R.id.phone0_input:
                showMobileDialog(mMobile1Input.getText().toString().trim());
                break;
            case R.id.phone1_input:
                showMobileDialog(mMobile2Input.getText().toString().trim());
                break;
            // Landline numbers get a dialog with a call action only.
            case R.id.telephone1_input:
                showTelephoneDialog(mTelephone1Input.getText().toString().trim());
                break;
            case R.id.telephone2_input:
                showTelephoneDialog(mTelephone2Input.getText().toString().trim());
                break;
            // The map opens only when Wi-Fi is connected. It is given the card's stored address,
            // not the text currently in the field.
            case R.id.address_input:
                if(AppUtils.isWifiConnected()) {
                    Intent mapIntent = new Intent(this, MapActivity.class);
                    if(card != null)
                        mapIntent.putExtra("CARD_ADDRESS", card.getAddress());
                    startActivity(mapIntent);
                } else {
                    Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
                }
                break;
            // Website and mail actions use the field text as shown, untrimmed.
            case R.id.website_input:
                AppUtils.openBrowser(this, mWebsiteInput.getText().toString());
                break;
            case R.id.mail_input:
                AppUtils.sendEmail(this, mMailInput.getText().toString());
                break;
            // A null card is ignored inside sendDeleteRequest.
            case R.id.btn_delete:
                // sending delete request
                sendDeleteRequest(card);
                break;
            // Without a card the viewer is started with no URL extras.
            case R.id.detail_card_img:
                Intent intent = new Intent(this, ShowBigImageActivity.class);
                if(card != null) {
                    intent.putExtra("CARD_IMG1_URL", card.getImg1());
                    intent.putExtra("CARD_IMG2_URL", card.getImg2());
                }
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    /**
     * Makes every row and group visible. Leaving edit mode does not undo this; only a later
     * refreshPage call hides empty rows again.
     */
    private void showAllInputLayout() {
        mMobile1InputLayout.setVisibility(View.VISIBLE);
        mMobile2InputLayout.setVisibility(View.VISIBLE);
        mTelephone1InputLayout.setVisibility(View.VISIBLE);
        mTelephone2InputLayout.setVisibility(View.VISIBLE);
        mFaxInputLayout.setVisibility(View.VISIBLE);
        mMailInputLayout.setVisibility(View.VISIBLE);
        mWebsiteInputLayout.setVisibility(View.VISIBLE);
        mAddressInputLayout.setVisibility(View.VISIBLE);
        mWeixinInputLayout.setVisibility(View.VISIBLE);
        mNoteInputLayout.setVisibility(View.VISIBLE);

        mMobileTelFaxLayout.setVisibility(View.VISIBLE);
        mMailWebsiteAddrLayout.setVisibility(View.VISIBLE);
        mWeixinNoteLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Applies one mode to all thirteen fields. In edit mode it removes the click listeners from
     * the phone, mail, website and address fields so a tap places the cursor instead of opening a
     * dialog or another app; read-only mode puts them back.
     */
    private void switchEditState(boolean isEditble) {
        setEditTextEditable(mNameInput, isEditble);
        setEditTextEditable(mDutyInput, isEditble);
        setEditTextEditable(mCompanyInput, isEditble);
        setEditTextEditable(mMobile1Input, isEditble);
        setEditTextEditable(mMobile2Input, isEditble);
        setEditTextEditable(mTelephone1Input, isEditble);
        setEditTextEditable(mTelephone2Input, isEditble);
        setEditTextEditable(mFaxInput, isEditble);
        setEditTextEditable(mMailInput, isEditble);
        setEditTextEditable(mWebsiteInput, isEditble);
        setEditTextEditable(mAddressInput, isEditble);
        setEditTextEditable(mWeixinInput, isEditble);
        setEditTextEditable(mNoteInput, isEditble);

        if(isEditble) {
            mMobile1Input.setOnClickListener(null);
            mMobile2Input.setOnClickListener(null);
            mTelephone1Input.setOnClickListener(null);
            mTelephone2Input.setOnClickListener(null);
            mMailInput.setOnClickListener(null);
            mMailInput.setOnClickListener(null);
            mWebsiteInput.setOnClickListener(null);
            mAddressInput.setOnClickListener(null);
        } else {
            mMobile1Input.setOnClickListener(this);
            mMobile2Input.setOnClickListener(this);
            mTelephone1Input.setOnClickListener(this);
            mTelephone2Input.setOnClickListener(this);
            mMailInput.setOnClickListener(this);
            mMailInput.setOnClickListener(this);
            mWebsiteInput.setOnClickListener(this);
            mAddressInput.setOnClickListener(this);
        }
    }

    /**
     * With touch focus turned off, the field cannot be typed into but still delivers clicks to
     * onClick. Turning it on also requests focus, so the last field processed ends up focused.
     */
    private void setEditTextEditable(EditText editText, boolean value) {
        if(value) {
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
        } else {
            editText.setFocusableInTouchMode(false);
            editText.clearFocus();
        }
    }

    /**
     * Name, duty and company are always shown, and empty values clear their text. Every other
     * field gets its text set only when the value is non-empty; an empty value hides its row but
     * leaves any text the field already held.
     */
    private void refreshPage(Card card) {
        if(card != null) {
            refreshCardThumb(card.getImg1());
            // The action button follows the card's editable flag, so a non-editable card cannot
            // enter edit mode.
            mTitleActionBtn.setVisibility(card.isEditable() ? View.VISIBLE : View.GONE);
            if(!TextUtils.isEmpty(card.getName()))
                mNameInput.setText(card.getName());
            else
                mNameInput.setText("");
            if(!TextUtils.isEmpty(card.getDuty()))
                mDutyInput.setText(card.getDuty());
            else
                mDutyInput.setText("");
            if(!TextUtils.isEmpty(card.getCname()))
                mCompanyInput.setText(card.getCname());
            else
                mCompanyInput.setText("");
            if(!TextUtils.isEmpty(card.getMobile1())) {
                mMobile1Input.setText(card.getMobile1());
                mMobile1InputLayout.setVisibility(View.VISIBLE);
            } else {
                mMobile1InputLayout.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(card.getMobile2())) {
                mMobile2Input.setText(card.getMobile2());
                mMobile2InputLayout.setVisibility(View.VISIBLE);
            } else {
                mMobile2InputLayout.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(card.getTel1())) {
                mTelephone1Input.setText(card.getTel1());
                mTelephone1InputLayout.setVisibility(View.VISIBLE);
            } else {
                mTelephone1InputLayout.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(card.getTel2())) {
                mTelephone2Input.setText(card.getTel2());
                mTelephone2InputLayout.setVisibility(View.VISIBLE);
            } else {
                mTelephone2InputLayout.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(card.getFax())) {
                mFaxInput.setText(card.getFax());
                mFaxInputLayout.setVisibility(View.VISIBLE);
            } else {
                mFaxInputLayout.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(card.getEmail())) {
                mMailInput.setText(card.getEmail());
                mMailInputLayout.setVisibility(View.VISIBLE);
            } else {
                mMailInputLayout.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(card.getWebsite())) {
                mWebsiteInput.setText(card.getWebsite());
                mWebsiteInputLayout.setVisibility(View.VISIBLE);
            } else {
                mWebsiteInputLayout.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(card.getAddress())) {
                mAddressInput.setText(card.getAddress());
                mAddressInputLayout.setVisibility(View.VISIBLE);
            } else {
                mAddressInputLayout.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(card.getWeixin())) {
                mWeixinInput.setText(card.getWeixin());
                mWeixinInputLayout.setVisibility(View.VISIBLE);
            } else {
                mWeixinInputLayout.setVisibility(View.GONE);
            }
            // The literal text "null" is treated as empty here, as it is for the image URL in
            // refreshCardThumb.
            if(!TextUtils.isEmpty(card.getRemark()) && !"null".equals(card.getRemark())) {
                mNoteInput.setText(card.getRemark());
                mNoteInputLayout.setVisibility(View.VISIBLE);
            } else {
                mNoteInputLayout.setVisibility(View.GONE);
            }

            // The group visibility is read back from the rows set above, so the rows must be
            // updated first. For example, if only fax is present, the phone group stays visible;
            // if all five values are empty, it is hidden.
            boolean isMobile1InputLayoutVisible = mMobile1InputLayout.getVisibility() == View.VISIBLE;
            boolean isMobile2InputLayoutVisible = mMobile2InputLayout.getVisibility() == View.VISIBLE;
            boolean isTel1InputLayoutVisible = mTelephone1InputLayout.getVisibility() == View.VISIBLE;
            boolean isTel2InputLayoutVisible = mTelephone2InputLayout.getVisibility() == View.VISIBLE;
            boolean isFaxInputLayoutVisible = mFaxInputLayout.getVisibility() == View.VISIBLE;
            if(!isMobile1InputLayoutVisible && !isMobile2InputLayoutVisible && !isTel1InputLayoutVisible
                    && !isTel2InputLayoutVisible && !isFaxInputLayoutVisible) {
                mMobileTelFaxLayout.setVisibility(View.GONE);
            } else {
                mMobileTelFaxLayout.setVisibility(View.VISIBLE);
            }

            // Same rule for the mail, website and address group.
            boolean isMailInputLayoutVisible = mMailInputLayout.getVisibility() == View.VISIBLE;
            boolean isWebsiteInputLayoutVisible = mWebsiteInputLayout.getVisibility() == View.VISIBLE;
            boolean isAddressInputLayoutVisible = mAddressInputLayout.getVisibility() == View.VISIBLE;
            if(!isMailInputLayoutVisible && !isWebsiteInputLayoutVisible && !isAddressInputLayoutVisible) {
                mMailWebsiteAddrLayout.setVisibility(View.GONE);
            } else {
                mMailWebsiteAddrLayout.setVisibility(View.VISIBLE);
            }
            // Same rule for the WeChat and note group.
            boolean isWeixinInputLayoutVisible = mWeixinInputLayout.getVisibility() == View.VISIBLE;
            boolean isNoteInputLayoutVisible = mNoteInputLayout.getVisibility() == View.VISIBLE;
            if(!isWeixinInputLayoutVisible && !isNoteInputLayoutVisible) {
                mWeixinNoteLayout.setVisibility(View.GONE);
            } else {
                mWeixinNoteLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * GETs the card by id for the logged-in user and renders the server's version. A response
     * whose data does not parse into a card is ignored, and errors are only logged, so the passed
     * copy stays on screen.
     */
    private void sendGetCardInofRequest(int cardId) {
        String url = "http://203.0.113.10/p-api/card/query/cardInfo?cardId=" + cardId + "&custId=" + MyApplication.getLoginUser().getId();
        UPLog.d(url);
        JsonObjectRequest getCardInfoRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        UPLog.d("response:" + response);
                        if(response != null) {
                            JSONObject data = response.optJSONObject("data");
                            Card card = CardParser.parseCard(data);
                            if(card != null) {
                                CardDetailActivity.this.card = card; // what later edits compare with
                                refreshPage(card);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                UPLog.e(error.getMessage());
            }
        });
        MyApplication.getRequestQueue().add(getCardInfoRequest);
    }

    /**
     * Sends a GET with the card id and the logged-in user id and does not wait for the result; the
     * response and any error are only logged.
     */
    private void sendUpdateSignRequest(int cardId) {
        String url = "http://203.0.113.10/p-api/card/update/sign?cardId=" + cardId + "&custId=" + MyApplication.getLoginUser().getId();
        UPLog.d(url);
        JsonObjectRequest updateSignRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        UPLog.d("response:" + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                UPLog.e(error.getMessage());
            }
        });
        MyApplication.getRequestQueue().add(updateSignRequest);
    }

    /**
     * POSTs the card id and the logged-in user's id as form parameters. It does nothing when the
     * card is null.
     */
    private void sendDeleteRequest(Card card) {
        if(card != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("custId", MyApplication.getLoginUser().getId());
            params.put("cardId", String.valueOf(card.getCardId()));
            Request<JSONObject> request = new NormalPostRequest
                    ("http://203.0.113.10/p-api/card/del/myCards",
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(response != null) {
                                UPLog.d(response.toString());
                                // A missing code defaults to 500, so it is handled as a failure.
                                int code = response.optInt("code", 500);
                                if(code == 0) {
                                    Toast.makeText(CardDetailActivity.this,
                                            response.optString("message"), Toast.LENGTH_SHORT).show();
                                    // Setting RESULT_OK before finishing lets the caller that used
                                    // startForResult know the card is gone.
                                    CardDetailActivity.this.setResult(RESULT_OK);
                                    CardDetailActivity.this.finish();
                                } else {
                                    Toast.makeText(CardDetailActivity.this,
                                            response.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any transport error is reported as a network problem, whatever its cause.
                    Toast.makeText(CardDetailActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
                }
            }, params);
            MyApplication.getRequestQueue().add(request);
        }
    }


    /**
     * Empty or "null" URLs are skipped, leaving whatever image the view already shows. Otherwise
     * Volley's ImageLoader shows the launcher icon while loading and on failure.
     */
    private void refreshCardThumb(String url) {
        if(!TextUtils.isEmpty(url) && !"null".equals(url)) {
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(cardImgView,
                    R.drawable.ic_launcher, R.drawable.ic_launcher);
            MyApplication.getImageLoader().get(url, listener);
        }
    }
    
    /**
     * The number is captured as final so both actions use the value read at tap time; SMS opens
     * with an empty body.
     */
    private void showMobileDialog(final String phoneNum) {
        UIPopupDialog dialog = new UIPopupDialog(this);
        dialog.setPopTitle(phoneNum);
        dialog.addItem(R.string.call, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.makeCall(CardDetailActivity.this, phoneNum);
            }
        });
        dialog.addItem(R.string.send_sms, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.sendSMS(CardDetailActivity.this, phoneNum, "");
            }
        });
        dialog.show();
    }

    /**
     * Landline variant with a single call action.
     */
    private void showTelephoneDialog(final String phoneNum) {
        UIPopupDialog dialog = new UIPopupDialog(this);
        dialog.setPopTitle(phoneNum);
        dialog.addItem(R.string.call, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.makeCall(CardDetailActivity.this, phoneNum);
            }
        });
        dialog.show();
    }

    /**
     * Joins the trimmed field values in a fixed order and compares the result with the same join
     * of the current card's values. The card, and each of its string getters, must be non-null for
     * the trim calls. For example, changing tel1 from "123" to "1234" changes the joined string
     * and sends the update, while adding trailing spaces does not, because every value is trimmed.
     */
    private void doUpdateCardDetail() {
        String name = mNameInput.getText().toString().trim();
        String duty = mDutyInput.getText().toString().trim();
        String cname = mCompanyInput.getText().toString().trim();
        String mobile1 = mMobile1Input.getText().toString().trim();
        String mobile2 = mMobile2Input.getText().toString().trim();
        String tel1 = mTelephone1Input.getText().toString().trim();
        String tel2 = mTelephone2Input.getText().toString().trim();
        String fax = mFaxInput.getText().toString().trim();
        String email = mMailInput.getText().toString().trim();
        String website = mWebsiteInput.getText().toString().trim();
        String address = mAddressInput.getText().toString().trim();
        String weixin = mWeixinInput.getText().toString().trim();
        String remark = mNoteInput.getText().toString().trim();

        String newStr = name.trim() + duty.trim() + cname.trim() + mobile1.trim() + mobile2.trim()
                + tel1.trim() + tel2.trim() + fax.trim() + email.trim() + website.trim()
                + address.trim() + weixin.trim() + remark.trim();
        String oldStr = card.getName().trim() + card.getDuty().trim() + card.getCname().trim() + card.getMobile1().trim()
                + card.getMobile2().trim() + card.getTel1().trim() + card.getTel2().trim() + card.getFax().trim()
                + card.getEmail().trim() + card.getWebsite().trim() + card.getAddress().trim() + card.getWeixin().trim()
                + card.getRemark().trim();
        // The request goes out only when the joined strings differ; otherwise the user is told no
        // change was made.
        if(!newStr.equals(oldStr)) {
            sendUpdateCardDetailRequest(card, name, duty, cname, mobile1, mobile2, tel1, tel2,
                    fax, email, website, address, weixin, remark);
        } else {
            Toast.makeText(this, "未做任何修改", Toast.LENGTH_SHORT).show();
            mTitleActionBtn.setText(R.string.detail_card_action_finish);
        }
    }

    /**
     * Shows a loading dialog and POSTs every field as form parameters. Unlike the delete call,
     * custId comes from the card itself. Does nothing when the card is null.
     */
    private void sendUpdateCardDetailRequest(Card card, String name, String duty, String cname,
                                       String mobile1, String mobile2, String tel1, String tel2,
                                       String fax, String email, String website,
                                       String address, String weixin, String remark) {
        if(card != null) {
            final UILoadingDialog dialog = new UILoadingDialog(this);
            dialog.show("正在更新...");
            Map<String, String> params = new HashMap<String, String>();
            params.put("custId", card.getCustId());
            params.put("name", name);
            params.put("duty", duty);
            params.put("cardId", String.valueOf(card.getCardId()));
            // The first mobile number is sent under the key "mobile", the second under "mobile2".
            params.put("mobile", mobile1);
            params.put("mobile2", mobile2);
            params.put("tel1", tel1);
            params.put("tel2", tel2);
            params.put("fax", fax);
            params.put("email", email);
            params.put("cname", cname);
            params.put("address", address);
            params.put("website", website);
            params.put("weixin", weixin);
            // The card's template id is sent under the key "temp".
            params.put("temp", String.valueOf(card.getTemplateId()));
            params.put("remark", remark);
            // This JSON object is built only for the log line; the request sends the params map.
            JSONObject obj = new JSONObject(params);
            UPLog.d(obj.toString());
            Request<JSONObject> request = new NormalPostRequest
                    ("http://203.0.113.10/p-api/card/update",
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // The dialog is dismissed first on both the success and the
                                    // error path, so it cannot stay open after a reply.
                                    dialog.dismiss();
                                    UPLog.d("response:" + response);
                                    if(response != null) {
                                        try {
                                            // getInt throws if code is missing; the catch below
                                            // only prints the trace, so no toast is shown in that
                                            // case.
                                            int code = response.getInt("code");
                                            if(code == 0) {
                                                JSONObject data = response.getJSONObject("data");
                                                Card card = CardParser.parseCard(data);
                                                if(card != null) {
                                                    // The editable flag is forced to true so refreshPage
                                                    // keeps the action button visible; the parsed card
                                                    // then becomes the new baseline for later edits.
                                                    card.setEditable(true);
                                                    CardDetailActivity.this.card = card;
                                                    refreshPage(card);
                                                }
                                                Toast.makeText(CardDetailActivity.this,
                                                        response.getString("message"), Toast.LENGTH_SHORT).show();
                                            } else {
                                                // A non-zero code shows the server's message and
                                                // keeps the old card and page contents.
                                                Toast.makeText(CardDetailActivity.this,
                                                        response.getString("message"), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On transport errors the page keeps the edited text, but the card
                            // field still holds the old values.
                            UPLog.e(error.getMessage());
                            dialog.dismiss();
                            Toast.makeText(CardDetailActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
                        }
                    }, params);
            MyApplication.getRequestQueue().add(request);
        }
    }
}
