/*
 * Maps a JSON object's id and thumb into a User. optString turns a missing key into an empty
 * string, and a null object gives null.
 */
package com.qiniu.pianpian.net.parser;

import com.qiniu.pianpian.entity.User;

import org.json.JSONObject;

/**
 * 用户数据解析
 */
public class UserParser {

	public static User parser(JSONObject jsonObject) {
		if (jsonObject == null)
			return null;

		User user = new User();
		user.setId(jsonObject.optString("id"));
		user.setThumb(jsonObject.optString("thumb"));
		return user;
	}
}
