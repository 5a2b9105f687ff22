/*
 * Hosts the app's four bottom tabs, each backed by one fragment shown in the shared content
 * container. A user with no saved login is sent to sign-up and onCreate stops; onActivityResult
 * then either recreates the activity to build the tabs or finishes it. Otherwise onCreate picks up
 * the tab fragments restored by the fragment manager, by tag, and selects the tab named by the
 * "TabIndex" extra. Every tab switch runs one transaction that hides all created fragments and
 * then adds or shows the chosen one, while resetBtn and the chosen case repaint the tab icons and
 * labels.
 */
package com.qiniu.pianpian.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiniu.pianpian.R;
import com.qiniu.pianpian.app.MyApplication;

import org.json.JSONArray;

public class MainActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Each constant is both a tab index and, as a string such as "0", the tag its fragment is
	 * added under, so findFragmentByTag in onCreate finds the same fragments after a restart.
	 */
	private static final int CARDS_FOLDER_FRAGMENT_TAG = 0;
	private static final int MY_CARD_FRAGMENT_TAG = 1;
	private static final int EXCHANGE_CARD_FRAGMENT_TAG = 2;
	private static final int SETTING_FRAGMENT_TAG = 3;

	/** Sign-up on a first start; not 1, which CardsFolderFragment's card detail results bring here. */
	private static final int REQUEST_CODE_SIGN_UP = 2;

    private LinearLayout mTabCardsFolder;
    private LinearLayout mTabMyCard;
    private LinearLayout mTabExchangeCards;
    private LinearLayout mTabSetting;

    /**
     * Each stays null until its tab is first selected or a restored fragment is found by tag;
     * hideFragments and setTabSelection read null as not yet added.
     */
    private Fragment mCardFolderFragment;
    private Fragment mMyCardFragment;
    private Fragment mExchangeCardsFragment;
    private Fragment mSettingFragment;

    /**
     * Set in onCreate only after the login check passes and before initView, which selects a tab
     * and so needs it.
     */
    private FragmentManager mFragmentManager;

    /**
     * Opens the activity on the given tab; the extra key must match the one initView reads.
     */
    public static void start(Activity activity, int tab) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("TabIndex", tab);
        activity.startActivity(intent);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A first start has no customer yet: sign up first; onActivityResult goes on from there.
        if (MyApplication.getLoginUser() == null) {
            // Returning before setContentView leaves every view and fragment field null until the
            // recreated activity runs onCreate again with a user.
            startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_CODE_SIGN_UP);
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_content_layout);

        mFragmentManager = getSupportFragmentManager();
        // After a restart the manager has brought the tabs' fragments back: hold them again, add none twice.
        mCardFolderFragment = mFragmentManager.findFragmentByTag(String.valueOf(CARDS_FOLDER_FRAGMENT_TAG));
        mMyCardFragment = mFragmentManager.findFragmentByTag(String.valueOf(MY_CARD_FRAGMENT_TAG));
        mExchangeCardsFragment = mFragmentManager.findFragmentByTag(String.valueOf(EXCHANGE_CARD_FRAGMENT_TAG));
        mSettingFragment = mFragmentManager.findFragmentByTag(String.valueOf(SETTING_FRAGMENT_TAG));
        initView();
		initData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Sign-up closed: with a customer saved, build the tabs; without one the user backed out.
		if (requestCode == REQUEST_CODE_SIGN_UP) {
			if (MyApplication.getLoginUser() != null) {
				// recreate runs onCreate again, which now passes the login check and builds the
				// tabs.
				recreate();
			} else {
				finish();
			}
		}
	}

	private void initView() {
		mTabCardsFolder = (LinearLayout) findViewById(R.id.id_tab_bottom_cards_folder);
        mTabMyCard = (LinearLayout) findViewById(R.id.id_tab_bottom_my_card);
        mTabExchangeCards = (LinearLayout) findViewById(R.id.id_tab_bottom_exchange_cards);
        mTabSetting = (LinearLayout) findViewById(R.id.id_tab_bottom_setting);

        mTabCardsFolder.setOnClickListener(this);
        mTabMyCard.setOnClickListener(this);
        mTabExchangeCards.setOnClickListener(this);
        mTabSetting.setOnClickListener(this);

        // Without the extra, the activity opens on the cards folder tab.
        int tab = getIntent().getIntExtra("TabIndex", CARDS_FOLDER_FRAGMENT_TAG);
        // An index outside 0 to 3, say 7, matches no case in setTabSelection, leaving every tab
        // reset and every fragment hidden.
        setTabSelection(tab);
	}

	private void initData() {
	}

	private void parseResponseJson(JSONArray json) {
		if (json != null && json.length() > 0) {
		}
	}

	@Override
	public void onClick(View v) {
		// Only the four tab layouts have this activity as click listener; any other id falls to
		// default and changes nothing.
		switch (v.getId()) {
		case R.id.id_tab_bottom_cards_folder:
			setTabSelection(CARDS_FOLDER_FRAGMENT_TAG);
			break;
		case R.id.id_tab_bottom_my_card:
			setTabSelection(MY_CARD_FRAGMENT_TAG);
			break;
		case R.id.id_tab_bottom_exchange_cards:
            setTabSelection(EXCHANGE_CARD_FRAGMENT_TAG);
			break;
		case R.id.id_tab_bottom_setting:
			setTabSelection(SETTING_FRAGMENT_TAG);
			break;
        default:
            break;
		}
	}

	/**
	 * Worked flow: opened with tab 2, the first call adds a new ExchangeCardsFragment tagged "2".
	 * A later click on the cards folder hides "2" and adds a CardsFolderFragment tagged "0". Going
	 * back to tab 2 hides "0" and shows the existing "2" without creating another.
	 */
	@SuppressLint("NewApi")
	private void setTabSelection(int index){
		// Clearing every tab first lets the switch below paint only the chosen one as pressed.
		resetBtn();
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		// Hiding before the add or show matters when the chosen fragment already exists: it is
		// hidden and then shown in the same transaction, ending visible while the rest stay
		// hidden.
		hideFragments(transaction);
		
		switch (index) {
		case CARDS_FOLDER_FRAGMENT_TAG:
			((ImageButton) mTabCardsFolder.findViewById(R.id.btn_tab_bottom_cards_folder)).setImageResource(R.drawable.tab_cards_folder_pressed);
			((TextView) mTabCardsFolder.findViewById(R.id.btn_tab_bottom_cards_folder_text)).setTextColor(getResources().getColor(R.color.sort_tabs_text_color));
			if(mCardFolderFragment == null){
				mCardFolderFragment = new CardsFolderFragment();
				transaction.add(R.id.id_content, mCardFolderFragment, String.valueOf(index));
			}else{
				transaction.show(mCardFolderFragment);
			}

			break;
		case MY_CARD_FRAGMENT_TAG:
			((ImageButton) mTabMyCard.findViewById(R.id.btn_tab_bottom_my_card)).setImageResource(R.drawable.tab_my_card_pressed);
			((TextView) mTabMyCard.findViewById(R.id.btn_tab_bottom_my_card_text)).setTextColor(getResources().getColor(R.color.sort_tabs_text_color));
			if(mMyCardFragment == null){
				mMyCardFragment = new MyCardFragment();
				transaction.add(R.id.id_content, mMyCardFragment, String.valueOf(index));
			}else{
				transaction.show(mMyCardFragment);
			}

			break;
		case EXCHANGE_CARD_FRAGMENT_TAG:
			((ImageButton) mTabExchangeCards.findViewById(R.id.btn_tab_bottom_exchange_cards)).setImageResource(R.drawable.tab_exchange_cards_pressed);
			((TextView) mTabExchangeCards.findViewById(R.id.btn_tab_bottom_exchange_cards_text)).setTextColor(getResources().getColor(R.color.sort_tabs_text_color));
			if(mExchangeCardsFragment == null){
				mExchangeCardsFragment = new ExchangeCardsFragment();
				transaction.add(R.id.id_content, mExchangeCardsFragment, String.valueOf(index));
			}else{
				transaction.show(mExchangeCardsFragment);
			}

			break;
		case SETTING_FRAGMENT_TAG:
			((ImageButton) mTabSetting.findViewById(R.id.btn_tab_bottom_setting)).setImageResource(R.drawable.tab_setting_pressed);
			((TextView) mTabSetting.findViewById(R.id.btn_tab_bottom_setting_text)).setTextColor(getResources().getColor(R.color.sort_tabs_text_color));
			if(mSettingFragment == null){
				mSettingFragment = new SettingFragment();
				transaction.add(R.id.id_content, mSettingFragment, String.valueOf(index));
			}else{
				transaction.show(mSettingFragment);
			}

			break;
		}
		// One commit applies the hides and the add or show together.
		transaction.commit();
	}
	
	/**
	 * Returns all four tabs to their unselected look: transparent background, normal icon and the
	 * dark label color.
	 */
	private void resetBtn(){
		mTabCardsFolder.setBackgroundColor(getResources().getColor(R.color.transparent));
		((ImageButton) mTabCardsFolder.findViewById(R.id.btn_tab_bottom_cards_folder)).setImageResource(R.drawable.tab_cards_folder_normal);
		((TextView) mTabCardsFolder.findViewById(R.id.btn_tab_bottom_cards_folder_text)).setTextColor(getResources().getColor(R.color.vpi_background_holo_dark));
		
		mTabMyCard.setBackgroundColor(getResources().getColor(R.color.transparent));
		((ImageButton) mTabMyCard.findViewById(R.id.btn_tab_bottom_my_card)).setImageResource(R.drawable.tab_my_card_normal);
		((TextView) mTabMyCard.findViewById(R.id.btn_tab_bottom_my_card_text)).setTextColor(getResources().getColor(R.color.vpi_background_holo_dark));
		
		mTabExchangeCards.setBackgroundColor(getResources().getColor(R.color.transparent));
		((ImageButton) mTabExchangeCards.findViewById(R.id.btn_tab_bottom_exchange_cards)).setImageResource(R.drawable.tab_exchange_cards_normal);
		((TextView) mTabExchangeCards.findViewById(R.id.btn_tab_bottom_exchange_cards_text)).setTextColor(getResources().getColor(R.color.vpi_background_holo_dark));
		
		mTabSetting.setBackgroundColor(getResources().getColor(R.color.transparent));
		((ImageButton) mTabSetting.findViewById(R.id.btn_tab_bottom_setting)).setImageResource(R.drawable.tab_setting_normal);
		((TextView) mTabSetting.findViewById(R.id.btn_tab_bottom_setting_text)).setTextColor(getResources().getColor(R.color.vpi_background_holo_dark));
	}
	
	/**
	 * A fragment that is still null was never added, so it is skipped.
	 */
	@SuppressLint("NewApi")
	private void hideFragments(FragmentTransaction transaction){
		if(mCardFolderFragment!=null){
			transaction.hide(mCardFolderFragment);
		}
		if(mExchangeCardsFragment!=null){
			transaction.hide(mExchangeCardsFragment);
		}
		if(mMyCardFragment!=null){
			transaction.hide(mMyCardFragment);
		}
		if(mSettingFragment!=null){
			transaction.hide(mSettingFragment);
		}
	}
}
