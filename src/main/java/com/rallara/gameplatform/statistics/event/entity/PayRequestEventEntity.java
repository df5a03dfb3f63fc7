package com.rallara.gameplatform.statistics.event.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付请求
 * @param orderId     支付订单id（String)
 * @param iapId       游戏侧注册的vp对应商品id(String)
 * @param type in/out VP收-VC付(入)=in（经济循环开始动作…购买） VC收-VP付(出)=out（经济循环结束动作…充值）
 * @param payChannel  支付通道：苹果：1、越狱：2、非苹果用户：3
 * @param cAmount     支付金额（人民币，非负数）
 * @param vcAmount    vc数量（非负数）
 * @param vcType      vc类型（游戏侧自定义的虚拟货币）
 */
public class PayRequestEventEntity extends BaseEventEntity {

	
	JSONObject jObject;

	/**
	 * Every argument is stored as the given string; nothing here parses amounts or checks type and
	 * payChannel against the values listed in the class doc.
	 */
	public PayRequestEventEntity(String orderId, String iapId, String type,	String payChannel, String cAmount, String vcAmount, String vcType) {

		// Fixed id for payment requests.
		eventId = "fl_payRequest";
		jObject = new JSONObject();
		try {
			jObject.put("orderId", orderId);
			jObject.put("iapId", iapId);
			jObject.put("type", type);
			jObject.put("payChannel", payChannel);
			jObject.put("cAmount", cAmount);
			jObject.put("vcAmount", vcAmount);
			// Any null argument leaves its key out of the payload.
			jObject.put("vcType", vcType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject getEventJsonValue() {
		return jObject;
	}


}
