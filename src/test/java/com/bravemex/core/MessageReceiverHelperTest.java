/*
 * Feeds MessageReceiverHelper.rebuildMessage hand-built JSON chunks and checks what each kind of
 * JS event becomes, as seen in the events list of the core that is running. send builds one
 * ADD_EVENT message and awaitEvents polls the core until it holds a given count. sendLog adds a
 * log that marks the point where the earlier messages have been handled. Every test counts events
 * from zero, so each one relies on starting with a fresh, empty core.
 */
package com.bravemex.core;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lr.Shared;
import lr.core.Core;

/**
 * Messages from JS, in the reference form (every number in an object or array is the index
 * of the element it stands for), recorded in the core that MainApplication started.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageReceiverHelperTest {

  /** Sends an ADD_EVENT of this type; data stands at index 4, the elements after it from 5 on. */
  private static void send(String eventType, String data, String rest) throws Exception {
    // The chunks read as one list whose indices run on across them: 0 is the root, 1 the word
    // ADD_EVENT, 2 the event object, 3 its type name and 4 its data.
    List<JSONArray> chunks = new ArrayList<>();
    chunks.add(new JSONArray("[{\"type\":1,\"event\":2}]"));
    // When rest is empty no comma is added, so a message whose data is {} still parses as a valid
    // array.
    chunks.add(new JSONArray("[\"ADD_EVENT\",{\"type\":3,\"data\":4},\"" + eventType + "\"," + data
        + (rest.isEmpty() ? "" : "," + rest) + "]"));
    MessageReceiverHelper.rebuildMessage(chunks);
  }

  /** Waits for the core to hold this many events and gives the last one. */
  private static BraveMexCore.Event awaitEvents(int count) throws InterruptedException {
    BraveMexCore core = BraveMexCore.maybeGetInstance();
    // Polls every 10 ms for up to 10 s instead of reading once, so events that land after
    // rebuildMessage returns are still seen.
    long end = System.currentTimeMillis() + 10_000;
    while (core.getEvents().size() < count) {
      assertTrue("no event in 10 s", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
    List<BraveMexCore.Event> events = core.getEvents();
    // Checks equality, not at-least, so an extra event already recorded by now also fails the
    // test.
    assertEquals(count, events.size());
    return events.get(count - 1);
  }

  private static void sendLog(String word) throws Exception {
    // Element 5 is the level info, 6 the array [7] and 7 the word, so the log has one argument.
    send("lr.core.LogEvent", "{\"level\":5,\"args\":6}", "\"info\",[7],\"" + word + "\"");
  }

  @Test
  public void aRequestAndItsResponseAreOneNetworkCapture() throws Exception {
    // The request body 10 is {arson:12}, so the expected body is the plain string q, and headers 9
    // map Accept to element 11.
    send("lr.network.RequestEvent", "{\"reqId\":5,\"request\":6}",
        "\"r1\",{\"url\":7,\"method\":8,\"headers\":9,\"body\":10},\"https://api.test/tasks\",\"POST\","
            + "{\"Accept\":11},{\"arson\":12},\"application/json\",\"q\"");
    // No request used r9, so this response must yield no event: only three are awaited.
    send("lr.network.ResponseEvent", "{\"reqId\":5,\"response\":6}", "\"r9\",{\"statusCode\":7},404");
    send("lr.network.ResponseEvent", "{\"reqId\":5,\"response\":6}",
        "\"r1\",{\"statusCode\":7,\"duration\":8,\"headers\":9,\"body\":10},200,12.5,"
            + "{\"Content-Type\":11},{\"arson\":12},\"text/plain\",\"ok\"");
    // The body is a literal null and there is no headers key, so the expected request has no body
    // entry and an empty headers map.
    send("lr.network.RequestEvent", "{\"reqId\":5,\"request\":6}",
        "\"q8\",{\"url\":7,\"method\":8,\"body\":null},\"https://api.example.test/ping\",\"DELETE\"");
    send("lr.network.ResponseEvent", "{\"reqId\":5,\"response\":6}", "\"q8\",{\"statusCode\":7,\"body\":null},204");
    // Sent last as a marker; requiring it to be the third event also checks that message order is
    // kept.
    sendLog("after");

    assertEquals(EventType.Log, awaitEvents(3).type);
    List<BraveMexCore.Event> events = BraveMexCore.maybeGetInstance().getEvents();
    BraveMexCore.Event network = events.get(0);
    assertEquals(EventType.Network, network.type);
    // The request and response of r1 come out as one event, even though the r9 response arrived
    // between them.
    assertEquals(Map.of("url", "https://api.test/tasks", "method", "POST", "body", "q",
        "headers", Map.of("Accept", "application/json")), network.fields.get("request"));
    assertEquals(Map.of("statusCode", 200, "duration", 12.5, "body", "ok",
        "headers", Map.of("Content-Type", "text/plain")), network.fields.get("response"));
    BraveMexCore.Event nullBodies = events.get(1);
    assertEquals(EventType.Network, nullBodies.type);
    assertEquals(Map.of("url", "https://api.example.test/ping", "method", "DELETE", "headers", Map.of()),
        nullBodies.fields.get("request"));
    assertEquals(Map.of("statusCode", 204, "headers", Map.of()), nullBodies.fields.get("response"));
  }

  @Test
  public void aLogKeepsItsLevelAndArguments() throws Exception {
    send("lr.core.LogEvent", "{\"level\":5,\"args\":6}", "\"warn\",[7,8],\"low\",\"disk\"");

    BraveMexCore.Event log = awaitEvents(1);
    assertEquals(EventType.Log, log.type);
    assertEquals("warn", log.fields.get("level"));
    assertEquals(List.of("low", "disk"), log.fields.get("args"));
  }

  @Test
  public void anExceptionKeepsItsFramesAndCountsRepeats() throws Exception {
    // Elements 5 to 15 hold the type, the message, the error type, the frame list [9,10], a full
    // frame, a frame with only functionName 15, then the literals 10, 4, app.js, render and main.
    String exception = "\"WINDOW\",\"boom\",\"TypeError\",[9,10],"
        + "{\"lineNumber\":11,\"columnNumber\":12,\"fileName\":13,\"functionName\":14},{\"functionName\":15},"
        + "10,4,\"app.js\",\"render\",\"main\"";
    String data = "{\"exceptionType\":5,\"errorMessage\":6,\"errorType\":7,\"stackTrace\":8}";
    send("lr.core.Exception", data, exception);
    // Both copies share the hash of boom, so the second capture carries count 2.
    send("lr.core.Exception", data, exception);

    BraveMexCore.Event event = awaitEvents(2);
    Core.Exception recorded = (Core.Exception) event.fields.get("exception");
    assertEquals(Core.Exception.ExceptionType.WINDOW, recorded.getExceptionType());
    assertEquals("TypeError", recorded.getErrorType());
    assertEquals("boom", recorded.getMessage().getArson());
    // The hash is the Java hashCode of the message text, written as a decimal string.
    assertEquals(String.valueOf("boom".hashCode()), recorded.getHashCode());
    assertEquals(2, recorded.getCount());
    assertEquals("1.0", recorded.getRelease());
    @SuppressWarnings("unchecked")
    List<Shared.Event.StackFrame> frames = (List<Shared.Event.StackFrame>) event.fields.get("stackFrames");
    assertEquals(10, frames.get(0).getLineNumber());
    assertEquals(4, frames.get(0).getColumnNumber());
    assertEquals("app.js", frames.get(0).getFileName());
    assertEquals("main", frames.get(1).getFunctionName());
    // The second frame set only functionName, so its line number and file name stay unset rather
    // than zero or empty.
    assertFalse(frames.get(1).hasLineNumber() || frames.get(1).hasFileName());
  }

  @Test
  public void aMessageKeepsItsTagsAndExtras() throws Exception {
    // This lr.core.Exception message has message and options data, and it yields a Message event
    // rather than an Exception one.
    send("lr.core.Exception", "{\"message\":5,\"options\":6}",
        "\"hello\",{\"tags\":7,\"extra\":8},{\"screen\":9},{\"tries\":10},\"home\",3");

    BraveMexCore.Event message = awaitEvents(1);
    assertEquals(EventType.Message, message.type);
    assertEquals("hello", message.fields.get("message"));
    assertEquals(Map.of("screen", "home"), message.fields.get("tags"));
    // The extra is the number 3 (element 10), yet it is expected as the string 3.
    assertEquals(Map.of("tries", "3"), message.fields.get("extras"));
  }

  @Test
  public void reduxActionsAndInitialStatesAreRecorded() throws Exception {
    send("lr.redux.ReduxAction", "{\"reduxData\":5}",
        "{\"storeId\":6,\"duration\":7,\"stateDelta\":8,\"action\":9},1,2.5,\"{}\",\"ADD_TASK\"");
    send("lr.redux.InitialState", "{\"reduxData\":5}", "{\"storeId\":6,\"state\":7},1,\"{}\"");

    awaitEvents(2);
    List<BraveMexCore.Event> events = BraveMexCore.maybeGetInstance().getEvents();
    assertEquals(EventType.ReduxAction, events.get(0).type);
    // count is 0 because the message gives none, and duration is compared as the float 2.5f, not
    // as a double.
    assertEquals(Map.of("storeId", 1, "count", 0, "duration", 2.5f, "stateDelta", "{}", "action", "ADD_TASK"),
        events.get(0).fields);
    assertEquals(EventType.ReduxInitialState, events.get(1).type);
    assertEquals(Map.of("storeId", 1, "state", "{}"), events.get(1).fields);
  }

  @Test
  public void unknownEventsAndMessagesWithoutEventAreLoggedAndDropped() throws Exception {
    send("lr.other.Event", "{}", "");
    List<JSONArray> noEvent = new ArrayList<>();
    // The root has no event key, so this message fails to parse.
    noEvent.add(new JSONArray("[{\"type\":1},\"ADD_EVENT\"]"));
    MessageReceiverHelper.rebuildMessage(noEvent);
    sendLog("last");

    // Only the marker log is recorded, which shows that both bad messages were dropped.
    assertEquals(EventType.Log, awaitEvents(1).type);
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("message-receiver-helper");
    assertTrue(logs.get(0).msg.startsWith("unexpected event type"));
    assertEquals("Error while parsing message", logs.get(1).msg);
    // Exactly one of the two failures reaches the SDK's error telemetry, which logs under this
    // tag.
    assertEquals(1, ShadowLog.getLogsForTag("bravemex-telemetry").size());
  }
}
