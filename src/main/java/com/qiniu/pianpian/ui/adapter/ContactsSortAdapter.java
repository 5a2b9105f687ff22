/*
 * Binds SortModel rows into a checkable contact list. The caller hands in the list already sorted
 * by sortLetters and may swap it through updateListView. getView draws a letter heading wherever
 * the first character changes, and the chosen contacts live in mSelected, read back in list order
 * by getSelectedList.
 */
package com.qiniu.pianpian.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qiniu.pianpian.R;
import com.qiniu.pianpian.ui.activity.search.SortModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contacts sorted by letter; the first row of each letter shows the letter above it. Which rows
 * are chosen is kept here, per contact.
 */
public class ContactsSortAdapter extends BaseAdapter {

	/**
	 * Caches the four child views of one inflated row; it is stored as the row's tag, so a
	 * recycled row skips findViewById.
	 */
	public static class ViewHolder {
		public TextView catalog;
		public TextView name;
		public TextView number;
		public CheckBox cbChecked;
	}

	private Context mContext;
	private List<SortModel> mList;
	/**
	 * Keyed by the SortModel objects through their equals and hashCode. Toggling the same model
	 * twice removes it again.
	 */
	private Set<SortModel> mSelected = new HashSet<SortModel>();

	public ContactsSortAdapter(Context context, List<SortModel> list) {
		mContext = context;
		mList = list;
	}

	public void updateListView(List<SortModel> list) {
		// The new list replaces the old reference without a copy, and mSelected is left as it is.
		// Chosen models missing from the new list drop out of getSelectedList but stay in the set.
		mList = list;
		notifyDataSetChanged();
	}

	/**
	 * Flips one row: remove returns false when the model was not chosen, and only then is it
	 * added. This does not notify, so the caller redraws the row.
	 */
	public void toggleChecked(int position) {
		SortModel model = mList.get(position);
		if (!mSelected.remove(model)) {
			mSelected.add(model);
		}
	}

	/**
	 * The chosen contacts in list order.
	 */
	public List<SortModel> getSelectedList() {
		List<SortModel> selected = new ArrayList<SortModel>();
		// Walking mList rather than the set gives list order and leaves out chosen models that are
		// no longer listed.
		for (SortModel model : mList) {
			if (mSelected.contains(model)) {
				selected.add(model);
			}
		}
		return selected;
	}

	/**
	 * The first row whose letter is the given one, or -1.
	 */
	public int getPositionForSection(int section) {
		// A linear scan from the top; since the rows are sorted by letter, the first match is the
		// head of the section. The int is compared with a char, so 'A' arrives as 65.
		for (int i = 0; i < mList.size(); i++) {
			if (letterOf(i) == section) {
				return i;
			}
		}
		return -1;
	}

	private char letterOf(int position) {
		String letters = mList.get(position).sortLetters;
		// A null or empty sortLetters falls into the '#' section, so such rows group under '#'.
		return letters == null || letters.length() == 0 ? '#' : letters.charAt(0);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with the parent for its layout params but not attached, because the
			// ListView attaches the row itself.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.choose_contact_item_layout, parent, false);
			holder = new ViewHolder();
			holder.catalog = (TextView) convertView.findViewById(R.id.catalog);
			holder.name = (TextView) convertView.findViewById(R.id.title);
			holder.number = (TextView) convertView.findViewById(R.id.number);
			holder.cbChecked = (CheckBox) convertView.findViewById(R.id.cbChecked);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SortModel model = mList.get(position);
		char letter = letterOf(position);
		// The list is sorted by letter, so a row heads its section when the row above differs.
		if (position == 0 || letterOf(position - 1) != letter) {
			holder.catalog.setVisibility(View.VISIBLE);
			holder.catalog.setText(String.valueOf(letter));
		} else {
			holder.catalog.setVisibility(View.GONE);
		}
		holder.name.setText(model.name);
		holder.number.setText(model.number);
		// Set on every bind, because a recycled row still carries the checkbox state of the
		// contact it showed before.
		holder.cbChecked.setChecked(mSelected.contains(model));
		return convertView;
	}
}
