/*
 * Singleton that broadcasts game foreground and background switches to registered observers.
 * raiseGameForegroundChangeEvent posts the work to MainHandler, so observers are called on that
 * handler's thread rather than the caller's. Observer registration comes from EventObservable, and
 * the observer list is read when the posted task runs, not when the event is raised.
 */
package com.dalvolin.gamemaster.engine.util;

import android.util.Log;

import java.util.List;

public class TaskManager extends EventObservable<TaskManager.Observer> {

    /**
     * Empty body; calling it only forces class initialization, which creates the static instance.
     */
    public static void init() {
    }

    private static final boolean LOG = true;

    public final static TaskManager instance = new TaskManager();

    private static final String TAG = "TaskManager";

    private TaskManager() {
    }


    public interface Observer {
        /**
         * 游戏切换前后台回调
         *
         * @param isForeground 如果为true, 游戏切换到前台，否则为后台
         */
        void onGameForeground(boolean isForeground);
    }

    public void raiseGameForegroundChangeEvent(final boolean isInForeground) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (LOG) {
                    Log.i(TAG, "Game foreground changed: " + isInForeground);
                }
                // Read at run time, so an observer registered after the post but before the task
                // runs is still notified; a null result means no observers and the task ends.
                List<Observer> list = cloneAllObservers();
                if (list == null) {
                    return;
                }
                for (Observer o : list) {
                    o.onGameForeground(isInForeground);
                }
            }
        });
    }

}
