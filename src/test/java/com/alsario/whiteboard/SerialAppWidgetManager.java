package com.alsario.whiteboard;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen applies widget updates one at a time, as Android's host does. Robolectric applies
 * them on the caller's thread, where two fetches drawing at once could interleave their rows.
 */
@Implements(AppWidgetManager.class)
public class SerialAppWidgetManager extends ShadowAppWidgetManager {
  /** Held while an update is applied; a test that reads the widget under it sees whole updates. */
  static final Object HOST = new Object();

  @Implementation
  @Override
  protected void updateAppWidget(int appWidgetId, RemoteViews views) {
    synchronized (HOST) {
      super.updateAppWidget(appWidgetId, views);
    }
  }
}
