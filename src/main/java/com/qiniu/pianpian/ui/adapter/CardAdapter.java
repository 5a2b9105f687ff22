package com.qiniu.pianpian.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.entity.Card;
import com.qiniu.pianpian.ui.activity.CardDetailActivity;
import com.qiniu.pianpian.ui.activity.CardFragment;
import com.qiniu.pianpian.ui.activity.EnterManualActivity;
import com.qiniu.pianpian.ui.activity.MyCardFragment;

import java.util.List;

/**
 * One page per card: a template card (templates 1 to 12) through its template layout, filled by
 * CardFragment, any other card through its front photo. In MyCardFragment a tap opens the card
 * for change.
 */
public class CardAdapter<T extends Card> extends PagerAdapter {

	private Fragment mFragment;
	private List<T> mCards;

	public CardAdapter(Fragment fragment, List<T> cards) {
		mFragment = fragment;
		mCards = cards;
	}

	@Override
	public int getCount() {
		return mCards.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final T card = mCards.get(position);
		final boolean template = card.getTemplateId() >= 1 && card.getTemplateId() <= 12;
		View page;
		if (template) {
			// The fragment only lends its view building; it is never added to a manager.
			page = new CardFragment(card, card.getTemplateId())
					.onCreateView(LayoutInflater.from(container.getContext()), container, null);
		} else {
			NetworkImageView image = new NetworkImageView(container.getContext());
			image.setImageUrl(card.getImg1(), MyApplication.getImageLoader());
			page = image;
		}
		if (mFragment instanceof MyCardFragment) {
			page.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (template) {
						EnterManualActivity.startForResult(mFragment, card,
								MyCardFragment.REQUEST_CODE_TEMPLATE_UPDATE_OR_DELETE);
					} else {
						CardDetailActivity.startForResult(mFragment, card, MyCardFragment.REQUEST_CODE_DETAIL);
					}
				}
			});
		}
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
