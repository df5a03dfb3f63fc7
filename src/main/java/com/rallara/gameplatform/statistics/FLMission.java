/*
 * Each method wraps its arguments in a mission event entity and sends it at once. Start, success
 * and failure are separate events linked only by the mission ID; the class keeps no state between
 * calls.
 */
package com.rallara.gameplatform.statistics;

import com.rallara.gameplatform.statistics.event.entity.MissionEventEntity;
import com.rallara.gameplatform.statistics.event.entity.MissionFailedEventEntity;
import com.rallara.gameplatform.statistics.event.entity.MissionSuccEventEntity;

/**
 * 关卡任务统计接口
 *
 */
public class FLMission {
	/**
	 * 开始游戏任务事件
	 *
	 * @param missionId 关卡任务ID
	 */
	public static void startMission(String missionId) {
		MissionEventEntity entity = new MissionEventEntity(missionId);
		entity.send();
	}

	/**
	 * 完成游戏任务事件
	 * @param missionId 关卡任务id
	 */
	public static void missionSuccess(String missionId) {
		MissionSuccEventEntity entity = new MissionSuccEventEntity(missionId);
		entity.send();
	}

	/**
	 * 游戏任务失败时事件
	 * @param missionId 关卡任务id
	 * @param reason 失败原因
	 */
	public static void missionFailed(String missionId, String reason) {
		// Only the failure event carries a reason.
		MissionFailedEventEntity entity = new MissionFailedEventEntity(
				missionId, reason);
		entity.send();
	}

}
