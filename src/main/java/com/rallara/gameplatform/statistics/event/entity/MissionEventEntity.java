/*
 * Builds a mission-accepted event with id fl_mission and body {"missionId": missionId}, sent
 * through the base class.
 */
package com.rallara.gameplatform.statistics.event.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接受任务
 * @param missionId 任务id(String) 游戏内任务id
 */
public class MissionEventEntity extends BaseEventEntity {

	JSONObject jObject;
	
	public MissionEventEntity(String missionId) {
		eventId = "fl_mission";
		jObject = new JSONObject();
		try {
			// A null missionId removes the key, leaving an empty body.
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
