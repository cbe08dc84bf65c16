// Stand-in for the session-monitoring SDK's entry point (the SDK is not served, and its service
// that receives recorded sessions cannot be had). Sessions are recorded in memory, sent nowhere.
package com.bravemex.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.bravemex.core.network.IRequestBuilder;

public class SDK {
  public interface ConfigurationCallback {
    void configure(Configuration configuration);
  }

  public static class Configuration {
    private String appID;

    public void setAppID(String appID) {
      this.appID = appID;
    }
  }

  public static void init(Application application, Context context, ConfigurationCallback callback) {
    Configuration configuration = new Configuration();
    callback.configure(configuration);
    String release;
    try {
      release = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      release = null;
    }
    PostInitializationTasks.start(new BraveMexCore(configuration.appID, release));
  }

  public static IRequestBuilder newRequestBuilder() {
    return new NetworkCapture();
  }

  public static void captureMessage(CaptureMessageBuilder builder) {
    PostInitializationTasks.run((core, timestamp) -> core.addEvent(EventType.Message, timestamp,
        "message", builder.message, "tags", builder.tags, "extras", builder.extras));
  }
}
