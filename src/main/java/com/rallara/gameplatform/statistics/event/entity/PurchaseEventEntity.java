/*
 * Records a virtual-currency purchase as event fl_purchase, with item, number, priceInVC and
 * VCType in its JSON body.
 */
package com.rallara.gameplatform.statistics.event.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 付费购买 
 * @param item       物品（String）游戏侧自定义
 * @param number     购买数量(String)
 * @param priceInVC  支付的虚拟币数量（String）
 * @param VCType     虚拟币类型（String）游戏侧自定义的虚拟货币
 */
public class PurchaseEventEntity extends BaseEventEntity {
	
	JSONObject jObject;

	public PurchaseEventEntity(String item, String number, String priceInVC, String VCType) {

		eventId = "fl_purchase";
		jObject = new JSONObject();
		try {
			jObject.put("item", item);
			jObject.put("number", number);
			jObject.put("priceInVC", priceInVC);
			// Count and price arrive as strings, so the JSON holds them quoted; any null argument
			// is simply left out of the body.
			jObject.put("VCType", VCType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject getEventJsonValue() {
		return jObject;
	}


}
