// Stand-in for the session-monitoring SDK's logger (see com.bravemex.core.SDK): android.util.Log
// under its tag.
package com.bravemex.core.util.logging;

import android.util.Log;

public class TaggedLogger implements Logger {
  private final String tag;

  public TaggedLogger(String tag) {
    this.tag = tag;
  }

  @Override
  public void warn(String message) {
    Log.w(tag, message);
  }

  @Override
  public void error(String message, Throwable throwable) {
    Log.e(tag, message, throwable);
  }
}
