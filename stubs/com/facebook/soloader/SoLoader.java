// Stand-in for SoLoader: the real init throws under Robolectric (no native library directory),
// and no native library can load on the JVM. It only records that it ran.
package com.facebook.soloader;

import android.content.Context;

import java.io.IOException;

public class SoLoader {
  private static volatile boolean sInitialized;

  public static void init(Context context, ExternalSoMapping externalSoMapping) throws IOException {
    sInitialized = true;
  }

  public static boolean isInitialized() {
    return sInitialized;
  }
}
