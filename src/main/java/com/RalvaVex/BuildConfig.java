package com.RalvaVex;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
