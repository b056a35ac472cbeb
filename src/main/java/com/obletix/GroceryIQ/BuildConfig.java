package com.obletix.GroceryIQ;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
