package com.qiniu.pianpian.ui.activity.search;

import java.util.Comparator;

/**
 * Orders contacts by their section letter, with "#" (and no letter) after Z.
 */
public class PinyinComparator implements Comparator<SortModel> {

	@Override
	public int compare(SortModel o1, SortModel o2) {
		String l1 = letterOf(o1), l2 = letterOf(o2);
		if (l1.equals(l2)) {
			return 0;
		}
		if ("#".equals(l1)) {
			return 1;
		}
		if ("#".equals(l2)) {
			return -1;
		}
		return l1.compareTo(l2);
	}

	private static String letterOf(SortModel model) {
		return model.sortLetters == null || model.sortLetters.length() == 0 ? "#" : model.sortLetters;
	}
}
