/*
 * Fills a Knowledge bean with its text content and image URL from the "k_content" and "k_img"
 * keys, each only when present, so a missing key leaves that field at the bean's default.
 */
package com.dorsarix.dataparser;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.Knowledge;

public class KnowLedgeParser extends DataParser {

	@Override
	public Knowledge parser(JSONObject jsonObj) throws JSONException {
		Knowledge knowledge = new Knowledge();
		if(jsonObj.containsKey("k_content")){
			knowledge.setContent(jsonObj.getString("k_content"));
		}
		if(jsonObj.containsKey("k_img")){
			knowledge.setImageUrl(jsonObj.getString("k_img"));
		}
		return knowledge;
	}

}
