/*
 * Builds a mission-success event with id fl_missionSucc and body {"missionId": missionId}, sent
 * through the base class.
 */
package com.rallara.gameplatform.statistics.event.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务成功
 * @param missionId 任务id(String) 游戏内任务id
 */
public class MissionSuccEventEntity extends BaseEventEntity {

	JSONObject jObject;
	
	public MissionSuccEventEntity(String missionId) {
		eventId = "fl_missionSucc";
		jObject = new JSONObject();
		try {
			// Passing null for missionId leaves the body with no keys.
			jObject.put("missionId", missionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject getEventJsonValue() {
		return jObject;
	}

}
