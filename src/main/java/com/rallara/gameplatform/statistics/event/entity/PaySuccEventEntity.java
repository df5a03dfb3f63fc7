/*
 * Builds a payment-success event with id fl_paySucc and body {"orderId": orderId}, sent through
 * the base class.
 */
package com.rallara.gameplatform.statistics.event.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付成功
 * @param orderId 支付订单id（String）
 */
public class PaySuccEventEntity extends BaseEventEntity {

	JSONObject jObject;
	
	public PaySuccEventEntity(String orderId) {
		eventId = "fl_paySucc";
		jObject = new JSONObject();
		try {
			// A null orderId removes the key, so the event goes out with an empty body.
			jObject.put("orderId", orderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject getEventJsonValue() {
		return jObject;
	}

}
