package com.rallara.gameplatform.statistics.event.entity;

import org.json.JSONObject;

/**
 * 角色登录. The account and server go in the request's accountInfo, so the event has no values.
 */
public class LoginEventEntity extends BaseEventEntity {

	public LoginEventEntity() {
		eventId = "fl_login";
	}

	@Override
	public JSONObject getEventJsonValue() {
		return null;
	}
}
