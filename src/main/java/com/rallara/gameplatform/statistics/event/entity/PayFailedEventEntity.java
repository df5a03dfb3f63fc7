/*
 * Builds a payment-failure event with id fl_payFailed whose body carries orderId and reason as
 * strings.
 */
package com.rallara.gameplatform.statistics.event.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付失败
 * @param orderId 支付订单id（String）
 * @param reason  支付未成功原因(String)
 */
public class PayFailedEventEntity extends BaseEventEntity {

	JSONObject jObject;
	
	public PayFailedEventEntity(String orderId, String reason) {
		eventId = "fl_payFailed";
		jObject = new JSONObject();
		try {
			jObject.put("orderId", orderId);
			// A null argument is left out of the body; a JSONException is printed and the body is
			// kept.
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
