package com.dalvolin.gamemaster.statistics;

/**
 * 用户行为编号，作为"id"上报。
 * The numeric codes are defined by the report server and cannot be recovered from this code;
 * 1, 2 and 3 are chosen here.
 */
public enum UserActionId {
	/** GameMaster初始化成功 */
	INIT(1),
	/** 开启加速 */
	START(2),
	/** 停止加速 */
	STOP(3);

	public final int id;

	UserActionId(int id) {
		this.id = id;
	}
}
