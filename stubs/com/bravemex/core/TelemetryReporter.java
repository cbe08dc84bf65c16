// Stand-in for the session-monitoring SDK's own error reporting (see SDK): logged, not sent.
package com.bravemex.core;

import android.util.Log;

public class TelemetryReporter {
  public static void sendErrorTelemetry(Throwable throwable) {
    Log.e("bravemex-telemetry", "SDK error", throwable);
  }
}
