package com.qiniu.pianpian.ui.activity.search;

import com.qiniu.pianpian.ui.activity.sendcards.SortToken;

/**
 * A contact row of the send-card list: its name, one number and the letter (A-Z or "#") that heads
 * its section. The caller derives the letter and sortToken from the sort key, which is not kept.
 */
public class SortModel {

	public String name;
	public String number;
	public String sortLetters;
	public SortToken sortToken;

	public SortModel(String name, String number, String sortKey) {
		this.name = name;
		this.number = number;
	}
}
