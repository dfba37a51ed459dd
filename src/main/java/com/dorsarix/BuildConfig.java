package com.dorsarix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
