package com.qiniu.pianpian.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.qiniu.pianpian.ui.activity.CardFragment;

import java.util.ArrayList;

/**
 * The template pages of EnterManualActivity. A state adapter, because the activity sets a new
 * adapter with new fragments on every change: the old pages are removed, none is looked up again.
 */
public class CardTemplateFragmentAdapter extends FragmentStatePagerAdapter {

	private ArrayList<CardFragment> mFragments;

	public CardTemplateFragmentAdapter(FragmentManager fm, ArrayList<CardFragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
