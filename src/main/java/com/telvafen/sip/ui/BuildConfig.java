package com.telvafen.sip.ui;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
