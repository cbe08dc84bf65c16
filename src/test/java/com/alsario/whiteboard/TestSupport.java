package com.alsario.whiteboard;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared steps of the Robolectric tests: an empty database, a placed widget, waiting. */
public final class TestSupport {
  private TestSupport() {}

  public static Application context() {
    return RuntimeEnvironment.getApplication();
  }

  /** Lets an earlier test's widget work end, then signs out and empties the Firestore stand-in. */
  public static void reset() throws InterruptedException {
    idleUntil(() -> true);
    FirebaseAuth.getInstance().signOut();
    FirebaseFirestore.getInstance().clearPersistence();
  }

  public static String today() {
    return daysFromToday(0);
  }

  public static String daysFromToday(int days) {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        .format(new Date(System.currentTimeMillis() + days * 86400000L));
  }

  /** A map from alternating keys and values. */
  public static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  /** A task for u1, due today and not done. */
  public static Map<String, Object> plainTask(String name) {
    return map("sysUsers", List.of("u1"), "assignedTo", List.of("u1"), "deadline", today(),
        "completed", false, "recurrencePattern", null, "type", "task", "name", name);
  }

  public static void put(String collection, String id, Map<String, Object> data) {
    FirebaseFirestore.getInstance().collection(collection).document(id).set(data);
  }

  /** The stand-in's tasks are complete when handed back, so the test thread reads them at once. */
  public static Map<String, Object> get(String collection, String id) {
    return FirebaseFirestore.getInstance().collection(collection).document(id).get().getResult().getData();
  }

  public static int placeWidget() {
    return shadowOf(AppWidgetManager.getInstance(context()))
        .createWidget(AppWidgetByDesign.class, R.layout.app_widget_main_layout);
  }

  public static View widgetView(int appWidgetId) {
    return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(appWidgetId);
  }

  /** The entry name of the drawable resource that the image shows, e.g. "check". */
  public static String drawableName(ImageView image) {
    return context().getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
  }

  /**
   * Idles the main looper until no widget worker runs and the condition holds; fails after ten
   * seconds. The widget and the provider fetch and redraw on their own executors, so the views
   * that the condition and the test then read or tap are not being redrawn meanwhile.
   */
  public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      boolean quiet = !workerRunning();
      shadowOf(Looper.getMainLooper()).idle();
      if (quiet && !workerRunning() && condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not reached in 10 s");
      }
      Thread.sleep(20);
    }
  }

  /** Whether a thread of an executor made by Executors.newSingleThreadExecutor is alive. */
  private static boolean workerRunning() {
    return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().matches("pool-\\d+-thread-\\d+"));
  }
}
