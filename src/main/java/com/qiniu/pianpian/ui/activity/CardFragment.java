/*
 * Renders one Card using one of twelve template layouts chosen by a template id. The card and id
 * come from a constructor. The two-argument form also stores them in the arguments Bundle, so
 * onCreateView can restore them when the fragment is created through the empty constructor.
 * onCreateView inflates the layout for the id, and initView then fills the same eight text fields
 * from the card whatever the template. Template 11 also shows the first mobile number one
 * character per TextView.
 */
package com.qiniu.pianpian.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiniu.pianpian.R;
import com.qiniu.pianpian.entity.Card;
import com.qiniu.pianpian.util.DensityUtil;

/**
 * 模板名片
 */
public class CardFragment extends Fragment {
	// 模板编号
	private int mTemplateId = -1;
	// 代表名片数据
	private Card mCard;
	
	//姓名
	private TextView mNameTextView;
	//公司
	private TextView mCompanyTextView;
	//职务
	private TextView mDutyTextView;
	//手机
	private TextView mMobileTextView;
	//固定电话
	private TextView mTelephoneTextView;
	//网址
	private TextView mWebsiteTextView;
	//邮箱
	private TextView mEmailTextView;
	//地址
	private TextView mAddressTextView;
		
	//第11个模板的手机号逐字显示
	private LinearLayout mMobileLayout;
	
	/**
	 * mCard stays null and the template stays -1 until onCreateView reads them from the arguments
	 * that the two-argument constructor sets, as when the system recreates the fragment.
	 */
	public CardFragment() {
	}

	/**
	 * Here the template stays -1 and no arguments are saved. onCreateView therefore matches no
	 * template and returns a null view, and a recreated fragment gets neither card nor id.
	 */
	public CardFragment(Card card) {
		this.mCard = card;
	}

	public CardFragment(Card card, int templateId) {
		this.mCard = card;
		this.mTemplateId = templateId;
		Bundle args = new Bundle();
		// Card must be Serializable for this call to compile; the same key is read back and cast
		// in onCreateView.
		args.putSerializable("CARD", card);
		args.putInt("TEMPLATE_ID", templateId);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Arguments are read only while mCard is null, that is after the empty constructor; a
		// fragment given a card keeps its constructor values. The -1 default matches the field's
		// starting value.
		if (mCard == null && getArguments() != null) {
			mCard = (Card) getArguments().getSerializable("CARD");
			mTemplateId = getArguments().getInt("TEMPLATE_ID", -1);
		}
		View view = null;
		// Only template ids 1 to 12 inflate a layout. Any other id leaves view null: the fragment
		// then has no view, and initView is skipped.
		switch (mTemplateId) {
		case 1:
			view = inflater.inflate(R.layout.template_card_layout_01, container,
					false);

			break;
		case 2:
			view = inflater.inflate(R.layout.template_card_layout_02, container,
					false);

			break;

		case 3:
			view = inflater.inflate(R.layout.template_card_layout_03, container,
					false);

			break;
		case 4:
			view = inflater.inflate(R.layout.template_card_layout_04, container,
					false);

			break;
		case 5:
			view = inflater.inflate(R.layout.template_card_layout_05, container,
					false);

			break;
		case 6:
			view = inflater.inflate(R.layout.template_card_layout_06, container,
					false);

			break;
		case 7:
			view = inflater.inflate(R.layout.template_card_layout_07, container,
					false);

			break;
		case 8:
			view = inflater.inflate(R.layout.template_card_layout_08, container,
					false);

			break;
		case 9:
			view = inflater.inflate(R.layout.template_card_layout_09, container,
					false);

			break;
		case 10:
			view = inflater.inflate(R.layout.template_card_layout_10, container,
					false);

			break;
		case 11:
			view = inflater.inflate(R.layout.template_card_layout_11, container,
					false);
			// Only template 11 sets mMobileLayout, and initView uses its being non-null to switch
			// to the per-character number.
			mMobileLayout = (LinearLayout) view.findViewById(R.id.template_card_mobile_layout);
			break;
		case 12:
			view = inflater.inflate(R.layout.template_card_layout_12, container,
					false);
			break;

		default:
			break;
		}
		
		if (view != null) {
			initView(view);
		}

		return view;
	}

	private void initView(View view) {
		mNameTextView = (TextView) view.findViewById(R.id.template_card_name);
		mCompanyTextView = (TextView) view.findViewById(R.id.template_card_company);
		mDutyTextView = (TextView) view.findViewById(R.id.template_card_duty);
		mMobileTextView = (TextView) view.findViewById(R.id.template_card_mobile);
		mTelephoneTextView = (TextView) view.findViewById(R.id.template_card_telephone);
		mWebsiteTextView = (TextView) view.findViewById(R.id.template_card_website);
		mEmailTextView = (TextView) view.findViewById(R.id.template_card_email);
		mAddressTextView = (TextView) view.findViewById(R.id.template_card_address);
		// setText dereferences every view, so each template layout needs all eight ids or this
		// throws.
		setText(mNameTextView,mCard.getName());
		setText(mCompanyTextView, mCard.getCname());
		setText(mDutyTextView,mCard.getDuty());
		setText(mMobileTextView,mCard.getMobile1());
		setText(mTelephoneTextView,mCard.getTel1());
		setText(mWebsiteTextView,mCard.getWebsite());
		setText(mEmailTextView,mCard.getEmail());
		setText(mAddressTextView,mCard.getAddress());
		
		// Example: mobile1 "138" hides the single mobile field and adds three TextViews, "1", "3"
		// and "8". Each is white, 14 in size, with a 5 dp left margin converted to pixels by
		// DensityUtil.dip2px.
		if (mMobileLayout != null) {
			mMobileTextView.setVisibility(View.GONE);
			mMobileLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < mCard.getMobile1().length(); i++) {
				TextView textView = new TextView(view.getContext());
				textView.setTextColor(view.getResources().getColor(R.color.white));
				textView.setTextSize(14);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = DensityUtil.dip2px(5);
				textView.setText(String.valueOf(mCard.getMobile1().charAt(i)));
				textView.setLayoutParams(params);
				mMobileLayout.addView(textView);
			}
		}

	}
	
	private void setText(TextView textView ,String text) {
		textView.setText(text);
	}

	/**
	 * Returns -1 when no template was passed in or restored from the arguments.
	 */
	public int getTemplateId() {
		return mTemplateId;
	}
}
