/*
 * Three-valued switch reading; callers must treat Unknown apart from Off.
 */
package com.dalvolin.gamemaster.engine.util;

/**
 * 开关状态（如移动数据开关），无法读取时为Unknown
 */
public enum SwitchState {
	On, Off, Unknown
}
