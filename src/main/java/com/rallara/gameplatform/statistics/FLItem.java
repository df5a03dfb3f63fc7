package com.rallara.gameplatform.statistics;

import com.rallara.gameplatform.statistics.event.entity.PurchaseEventEntity;
import com.rallara.gameplatform.statistics.event.entity.UseProductEventEntity;

/**
 * 道具相关接口
 * 
 */
public class FLItem {
	/**
	 * 购买道具事件
	 * 
	 * @param item 道具ID
	 * @param number 购买道具数目
	 * @param priceInVC 道具单价，此值为虚拟币价格，用以统计游戏内虚拟币的收支情况
	 * @param VCType 虚拟币类型（如钻石、金币）
	 */
	public static void purchase(String item, String number, String priceInVC,
			String VCType) {
		// All arguments pass through as strings. Count and price are neither parsed nor checked
		// here.
		PurchaseEventEntity entity = new PurchaseEventEntity(item, number,
				priceInVC, VCType);
		entity.send();
	}
	/**
	 * 道具使用事件
	 * @param item 道具ID
	 * @param number 使用道具数目
	 */
	public static void useItem(String item, String number) {
		UseProductEventEntity entity = new UseProductEventEntity(item, number);
		entity.send();
	}
}
