/*
 * Wraps a ConcurrentLinkedQueue of user actions so they can be added from any thread and iterated
 * for saving. takeSome removes a batch from the head in which every action has the same version
 * and channel as the first one taken, so each upload can name one version and channel.
 */
package com.dalvolin.gamemaster.statistics;

import com.dalvolin.gamemaster.engine.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

class UserActionQueue implements Iterable<UserActionManager.UserAction> {

    private final ConcurrentLinkedQueue<UserActionManager.UserAction> queue = new ConcurrentLinkedQueue<UserActionManager.UserAction>();

    /**
     * 从队列中获取具有相同版本信息的用户行为
     *
     * @param wantCount 所需的用户行为数
     * @return 用户行为列表
     */
    UserActionManager.UserActionList takeSome(int wantCount) {
        // A non-positive request returns null, and a request above 500 is capped at 500.
        if (wantCount <= 0) {
            return null;
        }
        if (wantCount > 500) {
            wantCount = 500;
        }
        List<UserActionManager.UserAction> list = new ArrayList<UserActionManager.UserAction>(wantCount);
        String version = null;
        String channel = null;
        for (int i = 0; i < wantCount; ++i) {
            UserActionManager.UserAction ua = queue.poll();
            if (ua == null) {
                break;
            }
            // The first polled action sets both version and channel for the batch.
            if (list.isEmpty()) {
                version = ua.version;
                channel = ua.channel;
                list.add(ua);
            } else if (StringUtils.isStringEqual(version, ua.version) && StringUtils.isStringEqual(channel, ua.channel)) {
                list.add(ua);
            } else {
                // The mismatched action is put back at the tail, not the head: with [A(v1), B(v1),
                // C(v2), D(v1)] and wantCount 10, the batch is [A, B] and the queue becomes [D,
                // C].
                queue.offer(ua);    // 将不匹配的 ua 放回队列，并结束遍历
                break;
            }
        }
        // On an empty queue this returns an empty batch with null version and channel, not null.
        return new UserActionManager.UserActionList(list, version, channel);
    }

    /**
     * Weakly consistent iteration from ConcurrentLinkedQueue, so actions added during a save may
     * or may not be written.
     */
    @Override
    public Iterator<UserActionManager.UserAction> iterator() {
        return this.queue.iterator();
    }

    public boolean isEmpty() {
        return this.queue.isEmpty();
    }

    public boolean offer(UserActionManager.UserAction ua) {
        return this.queue.offer(ua);
    }

    public boolean addAll(Collection<UserActionManager.UserAction> c) {
        return this.queue.addAll(c);
    }


}
