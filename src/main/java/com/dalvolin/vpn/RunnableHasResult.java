/*
 * A Runnable base whose run stores a value via setResult, so another thread can block in
 * waitResult until that value exists.
 */
package com.dalvolin.vpn;

import android.os.ConditionVariable;

/**
 * 有结果的 Runnable
 */
abstract class RunnableHasResult<R> implements Runnable {

    private R result;
    private final ConditionVariable condition = new ConditionVariable();

    protected final void setResult(R result) {
        this.result = result;
        this.condition.open();
    }

    public R waitResult() {
        this.condition.block();
        return this.result;
    }

}
