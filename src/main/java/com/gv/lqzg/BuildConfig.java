package com.gv.lqzg;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
