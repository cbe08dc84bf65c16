/*
 * Exposes one JS-callable method that passes the stored application context to the same static
 * refresh used by MainApplication's lifecycle callbacks.
 */
package com.alsario.whiteboard;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class WidgetBridgeModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;

  public WidgetBridgeModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    // JavaScript finds this module under this name among its native modules.
    return "AppWidgetByDesign";
  }

  @ReactMethod
  public void refreshAllWidgets() {
    AppWidgetByDesign.refreshAllWidgetsStatic(reactContext);
  }
}
