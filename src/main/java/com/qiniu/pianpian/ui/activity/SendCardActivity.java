/*
 * Lets the user send the card passed in through the launching intent as an SMS to several phone
 * numbers, picked either by typing numbers or by choosing contacts. Two tabs swap between
 * fragments that collect these numbers, and the send button reads from whichever tab is active.
 * One text message per number goes through SmsManager, each carrying a one-shot broadcast back to
 * this activity's receiver. That receiver is registered only while the activity is resumed.
 */
package com.qiniu.pianpian.ui.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.pianpian.R;
import com.qiniu.pianpian.entity.Card;
import com.qiniu.pianpian.ui.activity.search.SortModel;

import java.util.ArrayList;
import java.util.List;

public class SendCardActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = SendCardActivity.class.getSimpleName();

	/**
	 * Shared by the sent-result PendingIntents and by the receiver's filter, so these broadcasts
	 * reach mSMSReceiver.
	 */
	public static final String SENT_SMS_ACTION = "SENT_SMS_ACTION";

	private static final int FRAGMENT_TAG_INPUT_MOBILE = 0;
	private static final int FRAGMENT_TAG_CHOOSE_CONTACT = 1;

	private ImageView mTitleBackBtn;
	private TextView mTitleTextView;
	private Button mTabLeft;
	private Button mTabRight;
	private Button mSendBtn;

	private Card mCurrentCard;

	private FragmentManager mFragmentManager;

	private ChooseContactsFragment mChooseContactsFragment;
	private InputMobilesFragment mInputMobilesFragment;

	/**
	 * Decides which fragment sendCards reads. It is set only by setTabSelection, which creates
	 * that fragment first, so the fragment for this ID is never null at send time.
	 */
	private int mCurrentFragmentID = 0;

	private SMSSendResultReceiver mSMSReceiver = new SMSSendResultReceiver();
	private IntentFilter mSMSResultFilter = new IntentFilter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_card_activity_layout);
		// The order matters: initView opens the default tab, which needs mFragmentManager from
		// initData. initListener needs the views that initView finds.
		initData();
		initView();
		initListener();

	}

	@Override
	protected void onResume() {
		// Paired with the unregister in onPause, so sent-result broadcasts are received only while
		// the activity is in the foreground.
		registerRecriver();
		super.onResume();
	}

	private void initData() {
		mCurrentCard = (Card) getIntent().getSerializableExtra("SELECTED_CARD");
		if (mCurrentCard != null) {
			Log.d(TAG, "mCurrentCard Id:" + mCurrentCard.getCardId());
		} else {
			Log.e(TAG, "mCurrentCard is null!");
		}
		mFragmentManager = getSupportFragmentManager();
	}

	private void initView() {
		mTitleBackBtn = (ImageView) findViewById(R.id.actionbarBackBtn);
		mTitleTextView = (TextView) findViewById(R.id.actionbarTitle);
		mTitleTextView.setText(R.string.send_card_title_text);

		mTabLeft = (Button) findViewById(R.id.send_card_btn_left);
		mTabRight = (Button) findViewById(R.id.send_card_btn_right);
		mSendBtn = (Button) findViewById(R.id.bottom_send_btn);

		setTabSelection(FRAGMENT_TAG_CHOOSE_CONTACT);
	}

	private void initListener() {
		mTitleBackBtn.setOnClickListener(this);
		mTabLeft.setOnClickListener(this);
		mTabRight.setOnClickListener(this);
		mSendBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbarBackBtn:
			this.finish();
			break;
		case R.id.send_card_btn_left:
			setTabSelection(FRAGMENT_TAG_INPUT_MOBILE);
			break;
		case R.id.send_card_btn_right:
			setTabSelection(FRAGMENT_TAG_CHOOSE_CONTACT);
			break;
		case R.id.bottom_send_btn:
			sendCards();
			break;
		default:
			break;
		}
	}

	private void registerRecriver() {
		// The filter is a field kept across calls, so each resume adds the action to the same
		// filter object again.
		mSMSResultFilter.addAction(SENT_SMS_ACTION);
		registerReceiver(mSMSReceiver, mSMSResultFilter);
	}

	/**
	 * Resets both tab buttons and hides any existing fragment, then highlights the chosen tab. A
	 * fragment is added the first time its tab is picked and only shown after that. For example,
	 * picking input, then contacts, then input again adds InputMobilesFragment once and later only
	 * shows it.
	 */
	private void setTabSelection(int index) {
		resetBtn();
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		hideFragments(transaction);
		switch (index) {
		case FRAGMENT_TAG_INPUT_MOBILE:
			mTabLeft.setBackgroundResource(R.drawable.sort_btn_left_pressed);
			mTabLeft.setTextColor(Color.WHITE);
			if (mInputMobilesFragment == null) {
				mInputMobilesFragment = new InputMobilesFragment();
				transaction.add(R.id.content_container, mInputMobilesFragment);
			} else {
				transaction.show(mInputMobilesFragment);
			}
			break;
		case FRAGMENT_TAG_CHOOSE_CONTACT:
			mTabRight.setBackgroundResource(R.drawable.sort_btn_right_pressed);
			mTabRight.setTextColor(Color.WHITE);
			if (mChooseContactsFragment == null) {
				mChooseContactsFragment = new ChooseContactsFragment();
				transaction.add(R.id.content_container,
						mChooseContactsFragment);
			} else {
				transaction.show(mChooseContactsFragment);
			}
			break;
		}
		transaction.commit();
		// Set after the commit, so the send button targets the tab the user now sees.
		mCurrentFragmentID = index;
	}

	private void resetBtn() {
		mTabLeft.setBackgroundResource(R.drawable.sort_btn_left_normal);
		mTabLeft.setTextColor(getResources().getColor(R.color.sort_tabs_text_color));

		mTabRight.setBackgroundResource(R.drawable.sort_btn_right_normal);
		mTabRight.setTextColor(getResources().getColor(R.color.sort_tabs_text_color));
	}

	/**
	 * Both fragments share content_container, so the one not selected must be hidden or the two
	 * would overlap.
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (mChooseContactsFragment != null) {
			transaction.hide(mChooseContactsFragment);
		}
		if (mInputMobilesFragment != null) {
			transaction.hide(mInputMobilesFragment);
		}
	}

	private void sendCards() {
		switch (mCurrentFragmentID) {
		case FRAGMENT_TAG_INPUT_MOBILE:
			// A null or empty result shows a prompt instead of sending anything.
			List<String> mobilesList = mInputMobilesFragment.getAddedMobiles();
			if ((mobilesList != null) && (mobilesList.size() > 0)) {
				Log.d(TAG, "contactsList.size():" + mobilesList.size());
				sendCardsMobilesBySms(mobilesList);
			} else {
				Toast.makeText(this, "请输入联系人", Toast.LENGTH_SHORT).show();
			}
			break;
		case FRAGMENT_TAG_CHOOSE_CONTACT:
			List<SortModel> contactsList = mChooseContactsFragment
					.getSelectedContacts();
			if ((contactsList != null) && (contactsList.size() > 0)) {
				Log.d(TAG, "contactsList.size():" + contactsList.size());
				sendCardsContactsBySms(contactsList);
			} else {
				Toast.makeText(this, "请选择联系人", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	private void sendCardsContactsBySms(List<SortModel> contactsList) {
		if ((contactsList != null) && (contactsList.size() > 0)) {
			ArrayList<String> mobiles = new ArrayList<String>();
			// Only each contact's number is used. Names are dropped before sending.
			for (SortModel contact : contactsList) {
				mobiles.add(contact.number);
			}
			sendSmsNew(mobiles, mCurrentCard);
		}
	}

	private void sendCardsMobilesBySms(List<String> mobiles) {
		if ((mobiles != null) && (mobiles.size() > 0)) {
			sendSmsNew(mobiles, mCurrentCard);
		}
	}

	/**
	 * Builds the message from a string resource filled with the card name and a link that ends in
	 * the card ID, then sends it once per number. Passing null as the delivery intent means only
	 * the sent result is reported, not a delivery report.
	 */
	private void sendSmsNew(List<String> mobiles, Card card) {
		if ((mobiles != null) && (mobiles.size() > 0)) {
			SmsManager smsManager = SmsManager.getDefault();
			for (int i = 0; i < mobiles.size(); i++) {
				Intent intent = new Intent(SENT_SMS_ACTION);
				intent.putExtra("KEY_PHONENUM", mobiles.get(i));
				intent.putExtra("KEY_CARD_ID", card.getCardId());
				// The request code i keeps each PendingIntent separate. Extras do not count when
				// intents are matched, so with a shared code the number and card ID for each
				// message could not be told apart. For three numbers the codes are 0, 1 and 2.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						this.getApplicationContext(), i, intent,
						PendingIntent.FLAG_ONE_SHOT);

				String messageContent = this.getResources().getString(R.string.sms_send_card_content_text,
																		card.getName(),
																		"http://203.0.113.1/p-api/card/send/" + card.getCardId());
				smsManager.sendTextMessage(mobiles.get(i), null, messageContent, pendingIntent,
						null);

			}
			// Shown once every message has been handed to SmsManager, before any sent-result
			// broadcast comes back.
			Toast.makeText(this, "名片已成功发出！", Toast.LENGTH_SHORT).show();// 要加翻译
		}
	}

	@Override
	protected void onPause() {
		// Must balance the registration made in onResume. Unregistering a receiver that is not
		// registered throws an exception.
		unregisterReceiver(mSMSReceiver);
		super.onPause();
	}

}
