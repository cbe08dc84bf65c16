/*
 * Sets up the Android process for a React Native app. The application object holds one
 * ReactNativeHost, whose overrides choose the native packages, the JS bundle path (from CodePush),
 * the entry module and the runtime flags. onCreate registers the class as its own activity
 * lifecycle listener. It then loads native libraries with SoLoader before it initialises SDK and
 * Branch. Each of the seven lifecycle callbacks, from creation to destruction, passes the activity
 * to AppWidgetByDesign.refreshAllWidgetsStatic, so that call runs on every activity state change.
 */
package com.alsario.whiteboard;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;
import com.bravemex.core.SDK;
import com.microsoft.codepush.react.CodePush;
import com.wix.interactable.Interactable;

import io.branch.referral.Branch;

import java.io.IOException;
import java.util.List;

/**
 * MultiDexApplication lets the app load classes that are split across more than one dex file.
 */
public class MainApplication
    extends MultiDexApplication
    implements ReactApplication, Application.ActivityLifecycleCallbacks {

    // ActivityLifecycleCallbacks Methods:
    @Override
    public void onActivityCreated(@NonNull Activity activity, @androidx.annotation.Nullable android.os.Bundle bundle) {
      AppWidgetByDesign.refreshAllWidgetsStatic(activity);
    }
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
      AppWidgetByDesign.refreshAllWidgetsStatic(activity);
    }
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
      AppWidgetByDesign.refreshAllWidgetsStatic(activity);
    }
    @Override
    public void onActivityPaused(@NonNull Activity activity) {
      AppWidgetByDesign.refreshAllWidgetsStatic(activity);
    }
    @Override
    public void onActivityStopped(@NonNull Activity activity) {
      AppWidgetByDesign.refreshAllWidgetsStatic(activity);
    }
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
      AppWidgetByDesign.refreshAllWidgetsStatic(activity);
    }
    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
      AppWidgetByDesign.refreshAllWidgetsStatic(activity);
    }

  /**
   * The host is built once, when the application object is constructed, and getReactNativeHost
   * hands out this same instance every time.
   */
  private final ReactNativeHost mReactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // Hand-registered packages are appended after the autolinked list from PackageList.
          packages.add(new MyAppPackage());
          packages.add(new Interactable());
          return packages;
        }

        @Override
        protected String getJSBundleFile() {
          // The bundle path comes from CodePush, so a downloaded update can be loaded in place of
          // the bundle shipped in the APK.
          return CodePush.getJSBundleFile();
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected Boolean isHermesEnabled() {
          return true;
        }

        // With developer support off, the bundle is never fetched from a development server.
        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }

        // The old bridge architecture stays on, and the ReactContextBaseJavaModule-based modules
        // such as WidgetBridgeModule rely on it.
        @Override
        protected boolean isNewArchEnabled() {
          return false;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
    public void onCreate() {
      super.onCreate();
      // Registration happens first in onCreate, so the first activity's creation already triggers
      // the widget refresh.
      registerActivityLifecycleCallbacks(this);
      try {
        // Wrapping the IOException in a RuntimeException makes startup fail at once instead of
        // running without the native libraries React needs.
        SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      SDK.init(this, getBaseContext(), config -> {
        config.setAppID("YOUR_BRAVEMEX_APP_ID");
      });
      Branch.enableLogging();
      // Branch logging is enabled before the instance is obtained, so logging covers its setup.
      Branch.getAutoInstance(this);
    }
}
