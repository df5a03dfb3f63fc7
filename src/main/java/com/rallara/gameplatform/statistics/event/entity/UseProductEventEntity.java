/*
 * Builds an item-use event with id fl_use whose body holds item and number, both as strings.
 */
package com.rallara.gameplatform.statistics.event.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 物品使用
 * @param item   物品（String）游戏侧自定义
 * @param number 购买数量 (String)
 */
public class UseProductEventEntity extends BaseEventEntity {

	JSONObject jObject;

	public UseProductEventEntity(String item, String number) {
		eventId = "fl_use";
		jObject = new JSONObject();
		try {
			jObject.put("item", item);
			// A null item or number leaves that key out of the body.
			jObject.put("number", number);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject getEventJsonValue() {
		return jObject;
	}

}
