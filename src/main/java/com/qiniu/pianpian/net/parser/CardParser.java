/*
 * Converts server JSON into Card entities. parseList walks an array, skips elements that are not
 * JSON objects, and hands each object to parseCard, which copies fields by key. Every read uses an
 * opt* getter, so a missing key gives a default (0, empty string or false) instead of throwing. A
 * null array or object returns null rather than an empty result.
 */
package com.qiniu.pianpian.net.parser;

import com.qiniu.pianpian.entity.Card;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 名片列表数据解析
 */
public class CardParser {
	public static List<Card> parseList(JSONArray jsonArray) {
		if (jsonArray == null)
			return null;

		// The list can be shorter than the array, because elements that are not objects add
		// nothing.
		List<Card> cardsList = new ArrayList<Card>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			if (jsonObject == null)
				continue;
			Card card = parseCard(jsonObject);
			if (card != null)
				cardsList.add(card);
		}
		return cardsList;
	}

	public static Card parseCard(JSONObject jsonObject) {
		if (jsonObject == null)
			return null;

		Card card = new Card();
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
		// Only a "sign" value of exactly 1 marks the card as updated; 0, 2 or a missing key all
		// give false.
		card.setUpdate(jsonObject.optInt("sign") == 1 ? true : false);
		card.setTemplateId(jsonObject.optInt("temp"));
		card.setRemark(jsonObject.optString("remark"));
		// A missing "updateFlag" key leaves the card not editable.
		card.setEditable(jsonObject.optBoolean("updateFlag"));
		
		return card;
	}
	
}
