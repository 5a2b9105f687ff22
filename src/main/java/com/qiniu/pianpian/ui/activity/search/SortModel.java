package com.qiniu.pianpian.ui.activity.search;

import com.qiniu.pianpian.ui.activity.sendcards.SortToken;

/**
 * A contact row of the send-card list: its name, one number, the contacts provider's sort key,
 * and the letter (A-Z or "#") that heads its section.
 */
public class SortModel {

	public String name;
	public String number;
	public String sortKey;
	public String sortLetters;
	public SortToken sortToken;

	public SortModel(String name, String number, String sortKey) {
		this.name = name;
		this.number = number;
		this.sortKey = sortKey;
	}
}
