package com.rallara.gameplatform.statistics.event.entity;

import org.json.JSONObject;

/**
 * 角色登出; "fl_logout" is exempt from the account and server check.
 */
public class LogoutEventEntity extends BaseEventEntity {

	public LogoutEventEntity() {
		eventId = "fl_logout";
	}

	@Override
	public JSONObject getEventJsonValue() {
		return null;
	}
}
