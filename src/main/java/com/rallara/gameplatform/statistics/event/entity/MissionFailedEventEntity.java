/*
 * Builds a mission-failure event with id fl_missionFailed whose body holds missionId and reason.
 */
package com.rallara.gameplatform.statistics.event.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务失败
 * @param missionId 任务id(String) 游戏内任务id
 * @param reason  reason     任务失败原因
 *
 */
public class MissionFailedEventEntity extends BaseEventEntity {

	JSONObject jObject;
	
	public MissionFailedEventEntity(String missionId, String reason) {
		eventId = "fl_missionFailed";
		jObject = new JSONObject();
		try {
			jObject.put("missionId", missionId);
			// A null argument leaves its key out; a JSONException is only printed, and the partly
			// filled body is kept.
			jObject.put("reason", reason);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject getEventJsonValue() {
		return jObject;
	}

}
