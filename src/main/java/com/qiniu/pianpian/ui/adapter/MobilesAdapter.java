/*
 * Shows each string of the caller's list as one row of a ListView, with the position as the item
 * id.
 */
package com.qiniu.pianpian.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qiniu.pianpian.R;

import java.util.List;

/**
 * The typed mobile numbers, one row each; the list is the caller's own, so its additions show
 * after notifyDataSetChanged.
 */
public class MobilesAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> mMobiles;

	public MobilesAdapter(Context context, List<String> mobiles) {
		mContext = context;
		// Held by reference, not copied, so the count and the rows follow the caller's changes
		// once it notifies.
		mMobiles = mobiles;
	}

	@Override
	public int getCount() {
		return mMobiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mMobiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when the ListView has none to recycle; a reused row gets only its
		// mobile text rebound, found by id each time because no holder is kept.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.input_mobile_item_layout, parent, false);
		}
		((TextView) convertView.findViewById(R.id.mobile)).setText(mMobiles.get(position));
		return convertView;
	}
}
