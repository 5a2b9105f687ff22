/*
 * Lazily creates one shared converter whose pinyin4j format is fixed once in the constructor:
 * lower case, no tone marks, and ü written as v. getSpelling converts the string one char at a
 * time.
 */
package com.qiniu.pianpian.ui.activity.search;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Chinese characters to pinyin (lower case, no tones) through pinyin4j.
 */
public class CharacterParser {

	private static CharacterParser sInstance;

	private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	private CharacterParser() {
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Synchronized so two threads cannot each build an instance.
	 */
	public static synchronized CharacterParser getInstance() {
		if (sInstance == null) {
			sInstance = new CharacterParser();
		}
		return sInstance;
	}

	/**
	 * Each Chinese character becomes its first reading, e.g. "张三" gives "zhangsan"; any other
	 * character is kept as it is.
	 */
	public String getSpelling(String chs) {
		// A null chs throws NullPointerException here, and an empty string gives an empty result.
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < chs.length(); i++) {
			char c = chs.charAt(i);
			String[] readings;
			try {
				// pinyin4j returns null for a char that is not Chinese. A character with several
				// readings yields several entries, and only the first is kept.
				readings = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// The exception is checked, but the fixed format is a valid combination, so it is
				// rethrown unchecked instead of declared.
				throw new IllegalStateException(e);
			}
			buffer.append(readings != null && readings.length > 0 ? readings[0] : String.valueOf(c));
		}
		return buffer.toString();
	}
}
