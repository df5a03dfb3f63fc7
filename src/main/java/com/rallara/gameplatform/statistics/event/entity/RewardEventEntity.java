package com.rallara.gameplatform.statistics.event.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 奖励虚拟币
 * @param vcAmount   虚拟币变化数量(String)
 * @param reason     虚拟币变化原因 (String)（充值/RMB购买/完成任务）
 * @param type       产生/获取方式 (String) in/out VP收-VC付(入)=in（经济循环开始动作…奖励） VP收-VC付(出)=out（经济循环中间动作……消耗）
 *                   如果是充值/RMB购买， 那么产生方式为 in
 *                   如果是完成任务、局内给予vc，产生方式为 in
 */

public class RewardEventEntity extends BaseEventEntity {

	JSONObject jObject;
	
	/**
	 * vcAmount and type are strings stored as given; type is not checked against in or out.
	 */
	public RewardEventEntity(String vcAmount, String reason, String type) {
		// Fixed id for virtual currency rewards.
		eventId = "fl_reward";
		jObject = new JSONObject();
		try {
			jObject.put("vcAmount", vcAmount);
			jObject.put("reason", reason);
			// A null argument leaves its key out of the payload.
			jObject.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject getEventJsonValue() {
		return jObject;
	}

}
