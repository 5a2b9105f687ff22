/*
 * Parses the user's own cards from JSON into MyCard entities and mirrors them into the local
 * database through MyCardDAO. parseList first deletes every stored card, then saves each card as
 * soon as it is parsed, so the stored cards are replaced by the ones in this array. parseCard
 * reads the same keys with the same defaults as the plain card parser. The private helpers turn a
 * name or a contacts sort key into an index letter or into initials and full pinyin.
 */
package com.qiniu.pianpian.net.parser;

import com.qiniu.pianpian.db.dao.MyCardDAO;
import com.qiniu.pianpian.entity.MyCard;
import com.qiniu.pianpian.ui.activity.search.CharacterParser;
import com.qiniu.pianpian.ui.activity.sendcards.SortToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 返回个人名片列表数据解析
 */
public class MyCardParser {
	/**
	 * Matches one or more consecutive CJK ideographs in U+4E00 to U+9FA5; splitting on it leaves
	 * only the Latin runs between Chinese characters.
	 */
	private static String chReg = "[\\u4E00-\\u9FA5]+"; 
	
	
	public static List<MyCard> parseList(JSONArray jsonArray) {
		// The return comes before deleteAll, so a null array leaves the stored cards untouched,
		// while an empty array clears them and returns an empty list.
		if (jsonArray == null)
			return null;

		List<MyCard> cardsList = new ArrayList<MyCard>();
		//先从数据库中清除名片
		MyCardDAO.deleteAll();		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			
			if (jsonObject == null)
				continue;
			// Elements that are not objects are skipped before parsing and so never reach the
			// database.
			MyCard card = parseCard(jsonObject);
			if (card != null) {
				cardsList.add(card);
				//将名片存入数据库
				MyCardDAO.save(card);
			}
		}
		return cardsList;
	}

	public static MyCard parseCard(JSONObject jsonObject) {
		if (jsonObject == null)
			return null;

		MyCard card = new MyCard();
		card.setCardId(jsonObject.optInt("id"));
		card.setCustId(jsonObject.optString("custId"));
		card.setCarduuid(jsonObject.optString("carduuid"));
		card.setThumb(jsonObject.optString("thumb"));
		
		card.setName(jsonObject.optString("name"));
		card.setNamePy(jsonObject.optString("namePy"));
		card.setMobile1(jsonObject.optString("mobile1"));
		card.setMobile2(jsonObject.optString("mobile2"));
		card.setDuty(jsonObject.optString("duty"));
		card.setEmail(jsonObject.optString("email"));
		card.setTel1(jsonObject.optString("tel1"));
		card.setTel2(jsonObject.optString("tel2"));
		card.setFax(jsonObject.optString("fax"));
		card.setCname(jsonObject.optString("cname"));
		card.setCnamePy(jsonObject.optString("cnamePy"));
		card.setAddress(jsonObject.optString("address"));
		card.setWebsite(jsonObject.optString("website"));
		card.setWeixin(jsonObject.optString("weixin"));
		card.setImg1(jsonObject.optString("img1"));
		card.setImg2(jsonObject.optString("img2"));
		card.setModtime(jsonObject.optLong("modtime"));
		// As in the plain parser, only a "sign" of 1 counts as updated.
		card.setUpdate(jsonObject.optInt("sign") == 1 ? true : false);
		card.setTemplateId(jsonObject.optInt("temp"));
		card.setRemark(jsonObject.optString("remark"));
		card.setEditable(jsonObject.optBoolean("updateFlag"));
		
		return card;
	}
	
	/**
	 * 转换成拼音
	 * @param input
	 * @return
	 */
	private static String getSortLetter(String input) {
		// "#" is the result for null input or for a spelling whose first character is not a
		// letter; a spelling starting with "w" gives "W".
		String letter = "#";
		if (input != null) {
			String sortString = CharacterParser.getInstance()
					.getSpelling(input).substring(0, 1)
					.toUpperCase(Locale.CHINESE);
			if (sortString.matches("[A-Z]")) {
				letter = sortString.toUpperCase(Locale.CHINESE);
			}
		}
		return letter;
	}	
	
	/**
	 * 截取首字母
	 * @param sortKey
	 * @return
	 */
	private static String getSortLetterBySortKey(String sortKey) {
		// A null or blank key returns null rather than "#", so callers must handle both values. A
		// key of " li 李" trims to "li 李" and gives "L".
		if (sortKey == null || "".equals(sortKey.trim())) {
			return null;
		}
		String sortString = "#";
	
		sortString = sortKey.trim().substring(0, 1).toUpperCase(Locale.CHINESE);
		if (sortString.matches("[A-Z]")) {
			sortString = sortString.toUpperCase(Locale.CHINESE);
		}else{
			sortString = "#";
		}
		
		return sortString;
	}	
	
	
	/**
	 * 解析sort_key,封装简拼、全拼
	 * @param sortKey
	 * @return
	 */
	private static SortToken parseSortKey(String sortKey) {
		SortToken token = new SortToken();
		if (sortKey != null && sortKey.length() > 0) {
			// Example: "zhang 张 san 三" loses its spaces, becomes "zhang张san三" and splits into
			// "zhang" and "san", giving initials "zs" and full spelling "zhangsan".
			String[] enStrs = sortKey.replace(" ", "").split(chReg);
			for (int i = 0, length = enStrs.length; i < length; i++) {
				// A key that starts with a Chinese character splits into an empty first element,
				// which this check skips.
				if (enStrs[i].length() > 0) {
					// 截取所有拼音的首字母作为简拼
					token.simpleSpell += enStrs[i].charAt(0);
					// 拼接所有拼音作为全拼
					token.wholeSpell += enStrs[i];
				}
			}
		}
		return token;
	}	
}
