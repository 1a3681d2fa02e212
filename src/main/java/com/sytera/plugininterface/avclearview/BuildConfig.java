package com.sytera.plugininterface.avclearview;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.sytera.plugininterface.avclearview";
  public static final String BUILD_TYPE = "release";
  public static final String CLEARVIEW_SDK_VERSION = "1.0.0";
}
