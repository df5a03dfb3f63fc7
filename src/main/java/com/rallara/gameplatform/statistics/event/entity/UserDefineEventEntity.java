package com.rallara.gameplatform.statistics.event.entity;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 用户自定义事件: the game's own event id, with its values as one JSON object. A null map is an
 * event without values.
 */
public class UserDefineEventEntity extends BaseEventEntity {

	private HashMap<String, String> mValueMap;

	public UserDefineEventEntity(String eventId, HashMap<String, String> valueMap) {
		this.eventId = eventId;
		mValueMap = valueMap;
	}

	@Override
	public JSONObject getEventJsonValue() {
		return mValueMap == null ? null : new JSONObject(mValueMap);
	}
}
