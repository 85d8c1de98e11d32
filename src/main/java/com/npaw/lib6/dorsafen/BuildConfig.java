package com.npaw.lib6.dorsafen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.npaw.lib6.dorsafen";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "6.8.3";
}
