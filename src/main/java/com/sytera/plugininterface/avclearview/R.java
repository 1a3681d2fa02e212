package com.sytera.plugininterface.avclearview;

public final class R {
  private R() {}
}
