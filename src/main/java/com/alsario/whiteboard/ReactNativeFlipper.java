/*
 * Provides a static hook that takes a context and a React instance manager and does nothing.
 */
package com.alsario.whiteboard;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
    // Intentionally empty
  }
}
