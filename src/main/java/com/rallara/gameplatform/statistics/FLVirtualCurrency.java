package com.rallara.gameplatform.statistics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.rallara.gameplatform.statistics.event.entity.PayFailedEventEntity;
import com.rallara.gameplatform.statistics.event.entity.PayRequestEventEntity;
import com.rallara.gameplatform.statistics.event.entity.PaySuccEventEntity;
import com.rallara.gameplatform.statistics.event.entity.RewardEventEntity;

/**
 * 虚拟货币相关统计接口
 *
 */
public class FLVirtualCurrency {
	/**
	 * 虚拟币付费请求事件（充值请求）
	 *
	 * @param orderId 订单号
	 * @param iapId   道具ID（计费）
	 * @param type    支付类型
	 * @param payChannel 通道名
	 * @param cAmount 现金额度，支付金额，人民币（元）
	 * @param vcAmount 支付额度（虚拟币）
	 * @param vcType 虚拟币类型（如钻石、金币）
	 */
	public static void payRequest(String orderId, String iapId, String type,
								  String payChannel, String cAmount, String vcAmount, String vcType) {
		// A non-null order ID is kept in RallaRaGA.mOrderId, which paySuccess and payFailed require
		// to be non-empty. A null ID is sent as empty and leaves the kept one unchanged.
		if (orderId != null) {
			RallaRaGA.mOrderId = orderId;
		}else {
			orderId = "";
		}
		PayRequestEventEntity entity = new PayRequestEventEntity(orderId, iapId,
				type, payChannel, cAmount, vcAmount, vcType);
		entity.send();
	}

	/**
	 * 虚拟币购买成功事件
	 *
	 * @param orderId 订单ID
	 */
	public static void paySuccess(String orderId) {
		if (chekcNeedFields(orderId)) {
			PaySuccEventEntity entity = new PaySuccEventEntity(orderId);
			entity.send();
		}
	}

	/**
	 * 虚拟货币购买失败事件
	 *
	 * @param orderId 订单ID
	 * @param reason 失败原因
	 */
	public static void payFailed(String orderId, String reason) {
		if (chekcNeedFields(orderId)) {
			PayFailedEventEntity entity = new PayFailedEventEntity(orderId,
					reason);
			entity.send();
		}
	}

	/**
	 *游戏发放虚拟币
	 *
	 * @param vcAmount 发放的虚拟币数量
	 * @param reason 发放虚拟币的原因（例如后台发放补偿虚拟币）
	 * @param type 虚拟币发放的类型（例如玩家每日登陆发放的虚拟币类型为“1”）
	 */
	public static void reward(String vcAmount, String reason, String type) {
		RewardEventEntity entity = new RewardEventEntity(vcAmount, reason, type);
		entity.send();
	}

	/**
	 * Returns false only when a context is set and either the given order ID is null or empty, or
	 * no payRequest has kept one. The two IDs are never compared. With no context it always
	 * returns true.
	 */
	private static boolean chekcNeedFields(String cOrderId) {
		boolean retValue = true;
		Context tContext = RallaRaGA.getContext();
		if (tContext == null) {
			retValue = true;
		}else {
			String orderId = "";
			if (cOrderId == null) {
				orderId = "";
			}else {
				orderId = cOrderId;
			}
			if (orderId.equals("")) {
				retValue = false;
				// The toast is posted to the main Looper, so callers on any thread get it.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(RallaRaGA.getContext(), "订单号不能为空！", Toast.LENGTH_SHORT).show();
					}
				});
			} else if (RallaRaGA.mOrderId.equals("")) {
				retValue = false;
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(RallaRaGA.getContext(), "调用逻辑错误,请先调用payRequest事件！", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		return retValue;
	}
}
