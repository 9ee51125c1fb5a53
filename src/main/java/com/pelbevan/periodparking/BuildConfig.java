package com.pelbevan.periodparking;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
