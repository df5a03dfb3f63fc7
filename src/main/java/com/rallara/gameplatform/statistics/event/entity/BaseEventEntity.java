/*
 * Base for analytics events: each subclass sets eventId and supplies a JSON body, and send() hands
 * the id and the body's text to SendEventLog.
 */
package com.rallara.gameplatform.statistics.event.entity;

import com.rallara.gameplatform.statistics.RallaRaGA;
import com.rallara.gameplatform.statistics.base.SendEventLog;

import org.json.JSONObject;

public abstract class BaseEventEntity {

	public String eventId;

	public abstract JSONObject getEventJsonValue();

	public String getEventValue() {
		// A null body is sent as an empty string.
		return getEventJsonValue() == null ? "" : getEventJsonValue().toString();
	}
	
	public String getEventId(){
		return eventId;
	}
	
	public void send(){
		SendEventLog sendEventLog = new SendEventLog(RallaRaGA.getContext());
		sendEventLog.sendToServer(eventId, getEventValue());
	}
}
