package com.rallara.gameplatform.statistics.event.entity;

import org.json.JSONObject;

/**
 * Sent by RallaRaGA.init at game start, before any account is set; "fl_init" is exempt from the
 * account and server check.
 */
public class InitEventEntity extends BaseEventEntity {

	public InitEventEntity() {
		eventId = "fl_init";
	}

	@Override
	public JSONObject getEventJsonValue() {
		return null;
	}
}
