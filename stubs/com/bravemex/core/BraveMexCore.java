// Stand-in for the session-monitoring SDK's core (see SDK): keeps the session's events in order.
package com.bravemex.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lr.Shared;
import lr.core.Core;

public class BraveMexCore {
  private static volatile BraveMexCore instance;

  private final String appID;
  private final String release;
  private final Map<Integer, Integer> hashCounts = new HashMap<>();
  private final List<Event> events = Collections.synchronizedList(new ArrayList<>());

  /** One recorded event: its type, when it happened and its fields by name. */
  public static class Event {
    public final EventType type;
    public final long timestamp;
    public final Map<String, Object> fields = new LinkedHashMap<>();

    Event(EventType type, long timestamp) {
      this.type = type;
      this.timestamp = timestamp;
    }
  }

  BraveMexCore(String appID, String release) {
    this.appID = appID;
    this.release = release;
  }

  static void setInstance(BraveMexCore core) {
    instance = core;
  }

  public static BraveMexCore maybeGetInstance() {
    return instance;
  }

  public String getAppID() {
    return appID;
  }

  public List<Event> getEvents() {
    synchronized (events) {
      return new ArrayList<>(events);
    }
  }

  /** Counts how often this hash has been seen, this time included. */
  public synchronized int a(int hash) {
    return hashCounts.merge(hash, 1, Integer::sum);
  }

  /** The app's release: its version name. */
  public String d() {
    return release;
  }

  void addEvent(EventType type, long timestamp, Object... namesAndValues) {
    Event event = new Event(type, timestamp);
    for (int i = 0; i < namesAndValues.length; i += 2) {
      event.fields.put((String) namesAndValues[i], namesAndValues[i + 1]);
    }
    events.add(event);
  }

  public void addEvent(EventType type, Core.Exception.Builder builder, long timestamp) {
    addEvent(type, timestamp, "exception", builder.build());
  }

  public void addEvent(EventType type, Core.Exception.Builder builder,
      List<Shared.Event.StackFrame> stackFrames, long timestamp) {
    addEvent(type, timestamp, "exception", builder.build(), "stackFrames", new ArrayList<>(stackFrames));
  }

  public void captureReactNativeLog(String level, List<Object> args) {
    addEvent(EventType.Log, System.currentTimeMillis(), "level", level, "args", new ArrayList<>(args));
  }

  public void captureReduxAction(int storeId, int count, float duration, String stateDelta, String action) {
    addEvent(EventType.ReduxAction, System.currentTimeMillis(), "storeId", storeId, "count", count,
        "duration", duration, "stateDelta", stateDelta, "action", action);
  }

  public void captureReduxInitialState(int storeId, String state) {
    addEvent(EventType.ReduxInitialState, System.currentTimeMillis(), "storeId", storeId, "state", state);
  }
}
