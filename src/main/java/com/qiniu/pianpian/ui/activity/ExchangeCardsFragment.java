/*
 * Shows the user's own cards in a paged view and starts a scan, radar or send exchange for the
 * card on the current page. Creating the view starts a background read of the stored cards, which
 * comes back through handler, and each resume sends a network request whose answer replaces the
 * list; the two may arrive in either order. mAnswered and mServerListSet decide between them: once
 * the server list is set, the stored list is ignored, and the loading dialog opens only when the
 * stored list is empty and no answer has come yet. Every path that changes cardsList ends in
 * setAdapter, which redraws the pager and indicator from it.
 */
package com.qiniu.pianpian.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.qiniu.pianpian.R;
import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.db.dao.MyCardDAO;
import com.qiniu.pianpian.entity.Card;
import com.qiniu.pianpian.entity.MyCard;
import com.qiniu.pianpian.net.parser.MyCardParser;
import com.qiniu.pianpian.ui.adapter.CardAdapter;
import com.qiniu.pianpian.ui.view.dialog.UIAlertDialog;
import com.qiniu.pianpian.ui.view.dialog.UILoadingDialog;
import com.qiniu.pianpian.util.AppUtils;
import com.qiniu.pianpian.util.DensityUtil;
import com.qiniu.pianpian.util.UPLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeCardsFragment extends Fragment implements View.OnClickListener {

	private List<MyCard> cardsList = new ArrayList<MyCard>();
	private ViewPager mViewPager;
	private TextView mIndicatorTextView;

	private View btnLayout;

	private ImageView mScannerBtn;
	private ImageView mRadarBtn;
	private ImageView mSendBtn;

	private UILoadingDialog mLoadingDialog;

	/**
	 * Page index saved in onPause; after a server list arrives it is restored as the current page,
	 * and setAdapter also uses it for the indicator text.
	 */
	private int mSelectedPosition = 0;

	// Set when request() has been answered, and when that answer brought the cards: the list read
	// from SQLite then waits for nothing and replaces none.
	private boolean mAnswered;
	private boolean mServerListSet;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_exchange_cards, container, false);

		initView(view);
		initListener();

		getCardsFromSQLite();

		return view;
	}

	private void initView(View view) {
		view.findViewById(R.id.actionbarBackBtn).setVisibility(View.INVISIBLE);
		((TextView) view.findViewById(R.id.actionbarTitle)).setText(R.string.tab_exchange_cards_text);

		mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
		mIndicatorTextView = (TextView) view.findViewById(R.id.viewpager_indicator);

		btnLayout = view.findViewById(R.id.btn_layout);

		mScannerBtn = (ImageView) view.findViewById(R.id.exchange_cards_scanner_btn);
		mRadarBtn = (ImageView) view.findViewById(R.id.exchange_cards_radar_btn);
		mSendBtn = (ImageView) view.findViewById(R.id.exchange_cards_send_btn);

		setIndicatorText(0);
	}

	/**
	 * Hides the indicator when there are no cards; otherwise it reduces the page modulo the list
	 * size and shows it 1-based, so page 7 with 3 cards reads 7 % 3 + 1 = 2 of 3.
	 */
	private void setIndicatorText(int currentPage) {
		if (cardsList.isEmpty()) {
			mIndicatorTextView.setVisibility(View.GONE);
		} else {
			mIndicatorTextView.setVisibility(View.VISIBLE);
			mIndicatorTextView.setText(getString(R.string.my_card_indicator_text, currentPage % cardsList.size() + 1, cardsList.size()));
		}
	}

	private void initListener() {
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setIndicatorText(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		mScannerBtn.setOnClickListener(this);
		mRadarBtn.setOnClickListener(this);
		mSendBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Maps the pager's current page to a list index the same way the indicator does; with no
		// cards none of the three buttons acts and the no-card dialog appears instead.
		if (cardsList != null && !cardsList.isEmpty() && cardsList.size() > (mViewPager.getCurrentItem() % cardsList.size())) {
			final Card selectedCard = cardsList.get(mViewPager.getCurrentItem() % cardsList.size());
			// Stays "-1" when the list entry is null; the scanner and radar screens receive only
			// this id string.
			String cardId = "-1";
			if (selectedCard != null) {
				cardId = String.valueOf(selectedCard.getCardId());
			}
			switch (v.getId()) {
			case R.id.exchange_cards_scanner_btn:
				if (AppUtils.isNetworkConnected()) {
					MyScanningActivity.start(getActivity(), cardId);
				} else {
					Toast.makeText(getActivity(), R.string.check_network, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.exchange_cards_radar_btn:
				if (AppUtils.isNetworkConnected()) {
					RadarExchangeActivity.start(getActivity(), cardId);
				} else {
					Toast.makeText(getActivity(), R.string.check_network, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.exchange_cards_send_btn:
				if (AppUtils.isNetworkConnected()) {
					// Unlike the other two actions, sending passes the whole card as a
					// serializable extra under "SELECTED_CARD".
					Intent intent = new Intent(getActivity(), SendCardActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("SELECTED_CARD", selectedCard);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), R.string.check_network, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		} else {
			showNoCardDialog();
		}
	}

	/**
	 * Reads every stored card, newest modtime first, off the main thread and posts the list to
	 * handler with what 0, where it is applied unless the server list has already been set.
	 */
	private void getCardsFromSQLite() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				handler.obtainMessage(0, MyCardDAO.findAll("modtime DESC")).sendToTarget();
			}
		}).start();
	}

	/**
	 * 获取我的名片
	 */
	private void request() {
		String url = "http://203.0.113.10/p-api/card/query/mycards?custId=" + MyApplication.getLoginUser().getId();
		JsonObjectRequest getCardsRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// Set on success and on error alike, so a stored result arriving afterwards no
				// longer opens the loading dialog.
				mAnswered = true;
				dismissLoadingDialog();
				if (response != null) {
					// A missing code counts as 500; any non-zero code leaves the current list and
					// pager as they are.
					int code = response.optInt("code", 500);
					if (code == 0) {
						JSONArray jsonArray = response.optJSONArray("data");
						cardsList = MyCardParser.parseList(jsonArray);
						// Set even when the server list is empty, so any later stored result is
						// discarded instead of refilling the pager.
						mServerListSet = true;
						if (cardsList != null && cardsList.size() > 0) {
							mViewPager.setVisibility(View.VISIBLE);
							setAdapter();
							mViewPager.setVisibility(View.VISIBLE);
							mViewPager.setCurrentItem(mSelectedPosition);
							setIndicatorText(mSelectedPosition);
						} else {
							cardsList.clear();
							setAdapter();
						}
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mAnswered = true;
				dismissLoadingDialog();
				UPLog.e(error.getMessage());
			}
		});
		MyApplication.getRequestQueue().add(getCardsRequest);
	}

	@Override
	public void onPause() {
		super.onPause();
		mSelectedPosition = mViewPager.getCurrentItem();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume sends a new request, and a successful answer rebuilds the pager.
		request();
	}

	private void setAdapter() {
		// With no cards the pager is hidden and the button block is pushed down by half the height
		// left after dip2px(443): a screen height of 1920 with 1329 from dip2px gives a top margin
		// of (1920 - 1329) / 2 = 295.
		if (cardsList.isEmpty()) {
			mViewPager.setVisibility(View.GONE);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnLayout.getLayoutParams();
			params.topMargin = (AppUtils.getScreenHeight() - DensityUtil.dip2px(443)) / 2;
			btnLayout.setLayoutParams(params);
		} else {

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnLayout.getLayoutParams();
			params.topMargin = DensityUtil.dip2px(10);
			btnLayout.setLayoutParams(params);

			mViewPager.setVisibility(View.VISIBLE);
			mViewPager.setAdapter(new CardAdapter<MyCard>(this, cardsList));
		}
		setIndicatorText(mSelectedPosition);
	}

	private void showLoadingDialog() {
		// Created once and reused; it ignores back presses and outside touches, so only
		// dismissLoadingDialog closes it when the request answers.
		if (mLoadingDialog == null) {
			mLoadingDialog = new UILoadingDialog(getActivity());
			mLoadingDialog.setCancelable(false);
			mLoadingDialog.setCanceledOnTouchOutside(false);
		}
		if (!mLoadingDialog.isShowing())
			mLoadingDialog.show(getString(R.string.loading_my_card));
	}

	private void dismissLoadingDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}
	
	private void showNoCardDialog() {
		UIAlertDialog dialog=new UIAlertDialog(getActivity());
		dialog.setTitle("交换名片");
		dialog.setMessage("您目前没有名片可以交换,请在我的名片中添加名片");
		dialog.setCenterButton(R.string.dialog_ok, null);
		dialog.show();
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Once the server list is set, the stored list is dropped so it cannot replace it.
			if (mServerListSet) {
				return;
			}
			cardsList = (List<MyCard>) msg.obj;
			// The loading dialog appears only when nothing is stored locally and the request has
			// not answered yet.
			if (cardsList != null && cardsList.isEmpty() && !mAnswered) {
				showLoadingDialog();
			}
			setAdapter();
		};
	};
}
