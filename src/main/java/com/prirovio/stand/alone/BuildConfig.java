package com.prirovio.stand.alone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
