// Stand-in for the session-monitoring SDK's logger (see com.bravemex.core.SDK).
package com.bravemex.core.util.logging;

public interface Logger {
  void warn(String message);

  void error(String message, Throwable throwable);
}
