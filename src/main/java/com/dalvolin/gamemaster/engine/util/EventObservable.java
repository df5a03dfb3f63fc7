package com.dalvolin.gamemaster.engine.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 观察者注册表。注册和读取可在任意线程进行。
 *
 * @param <T> 观察者类型
 */
public abstract class EventObservable<T> {

	private final List<T> observers = new ArrayList<T>();

	/**
	 * Adds the observer once; null and an observer already registered are ignored.
	 */
	public void registerObserver(T observer) {
		if (observer == null)
			return;
		synchronized (observers) {
			if (!observers.contains(observer)) {
				observers.add(observer);
			}
		}
	}

	/**
	 * A copy of the observers, so callers may iterate while others register; null when there are
	 * none.
	 */
	protected List<T> cloneAllObservers() {
		synchronized (observers) {
			if (observers.isEmpty())
				return null;
			return new ArrayList<T>(observers);
		}
	}
}
