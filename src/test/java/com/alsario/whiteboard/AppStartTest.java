/*
 * Robolectric tests of the app start. Each test first waits out earlier widget work and clears
 * sign-in and Firestore data through reset. It then either launches MainActivity from a launcher
 * intent or reaches the ReactInstanceManager through MainApplication. The tests check the
 * initialised libraries and theme, the React root named "whiteboard", that a pause and resume
 * redraws placed widgets, and that a JavaScript call to refreshAllWidgets fetches tasks into the
 * widget list.
 */
package com.alsario.whiteboard;

import static com.alsario.whiteboard.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravemex.core.BraveMexCore;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.facebook.soloader.SoLoader;
import com.google.firebase.auth.FirebaseAuth;
import com.microsoft.codepush.react.CodePush;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The app start, the main screen, the native packages, and JS refreshing the widgets. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Before
  public void setUp() throws InterruptedException {
    // Without this, widget workers or data left by a previous test could change what this test's
    // widget shows.
    reset();
  }

  private static ActivityController<MainActivity> launch() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(context(), MainActivity.class);
    // setup() drives the activity through create, start, resume and visible, so it is fully on
    // screen when returned.
    return Robolectric.buildActivity(MainActivity.class, launcher).setup();
  }

  @Test
  public void startingTheLauncherActivityStartsTheAppAndShowsTheReactRoot() {
    MainActivity activity = launch().get();

    assertTrue(activity.getApplication() instanceof MainApplication);
    assertTrue(SoLoader.isInitialized());
    assertEquals("YOUR_BRAVEMEX_APP_ID", BraveMexCore.maybeGetInstance().getAppID());
    // This checks only that the deep-link SDK logged something during start, not what it logged.
    assertFalse(ShadowLog.getLogsForTag("BranchSDK").isEmpty());

    assertEquals(R.style.BootTheme, activity.getThemeResId());
    assertNull(activity.getActionBar());
    assertTrue(activity.getReactActivityDelegate() instanceof DefaultReactActivityDelegate);
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The React root must be the first child of the content frame; if it is not, the cast fails
    // the test.
    ReactRootView root = (ReactRootView) content.getChildAt(0);
    assertEquals("whiteboard", root.getJSModuleName());
  }

  @Test
  public void anActivityTransitionRedrawsThePlacedWidgets() {
    int widgetId = placeWidget();
    ActivityController<MainActivity> controller = launch();
    View login = widgetView(widgetId).findViewById(R.id.loginStatus);
    // Hiding the login view by hand makes a redraw observable: with nobody signed in, only a fresh
    // widget update makes it visible again.
    login.setVisibility(View.GONE);

    controller.pause().resume();

    assertEquals(View.VISIBLE, login.getVisibility());
  }

  @Test
  public void theModuleRegistryHoldsTheWidgetBridgeAndTheBundleComesFromCodePush() {
    MainApplication app = (MainApplication) context();
    ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();

    assertTrue(manager.getNativeModule("AppWidgetByDesign") instanceof WidgetBridgeModule);
    assertEquals(CodePush.getJSBundleFile(), manager.getJSBundle());
  }

  @Test
  public void refreshAllWidgetsFromJavaScriptRedrawsAndFetches() throws Exception {
    put("whiteboardItems", "t1", plainTask("Reply to JS"));
    int widgetId = placeWidget();
    FirebaseAuth.getInstance().signIn("u1");
    ReactInstanceManager manager =
        ((MainApplication) context()).getReactNativeHost().getReactInstanceManager();

    // The module method runs as a JavaScript call would run it, but the fetch continues on a
    // worker, so the result is polled and not read at once.
    manager.invoke("AppWidgetByDesign", "refreshAllWidgets");

    ViewGroup list = widgetView(widgetId).findViewById(R.id.widget_list_view);
    // This holds only once u1's sign-in, the fetch of the single task due today and the redraw
    // have all finished; the wait fails after ten seconds.
    idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1
        && "Reply to JS".equals(((TextView) list.getChildAt(0).findViewById(R.id.item_text)).getText().toString()));
  }
}
