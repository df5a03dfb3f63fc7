/*
 * Wraps an active-time figure in an event with id fl_active and body {"activetime": activeTime}.
 */
package com.rallara.gameplatform.statistics.event.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class OnPauseEventEntity extends BaseEventEntity {

	private JSONObject jObject;
	
	public OnPauseEventEntity(long activeTime) {
		eventId = "fl_active";
		jObject = new JSONObject();
		try {
			// The long is stored as a JSON number, not as text.
			jObject.put("activetime", activeTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject getEventJsonValue() {
		return jObject;
	}

}
