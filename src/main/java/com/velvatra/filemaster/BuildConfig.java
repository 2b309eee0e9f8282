package com.velvatra.filemaster;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
