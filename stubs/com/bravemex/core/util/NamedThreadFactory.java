// Stand-in for the session-monitoring SDK's thread factory (see com.bravemex.core.SDK).
package com.bravemex.core.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NamedThreadFactory {
  public static ExecutorService singleThreadExecutor(String name) {
    return Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, name);
      thread.setDaemon(true);
      return thread;
    });
  }
}
