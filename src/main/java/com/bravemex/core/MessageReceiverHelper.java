/*
 * Rebuilds messages that arrive as a list of JSON arrays into one JSON object, then routes it by
 * type to handlers that capture network requests and responses, logs, exceptions, messages and
 * Redux actions and initial state. In the flattened arrays, elements point to one another by
 * integer index, and those indices are swapped for the elements they name. rebuildMessage hands
 * each list to a single-thread executor, so resolving and dispatching run one message at a time,
 * in submission order. A request and its response are paired through a static map keyed by request
 * id. Every handler catches Throwable, logs it and sends error telemetry, so a malformed message
 * is dropped without the error reaching its caller.
 */
package com.bravemex.core;

import com.bravemex.core.network.IRequestBuilder;
import com.bravemex.core.network.IResponseBuilder;
import com.bravemex.core.util.NamedThreadFactory;
import com.bravemex.core.util.logging.Logger;
import com.bravemex.core.util.logging.TaggedLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import lr.Shared;
import lr.core.Core;
import lr.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides methods for receiving and processing messages.
 */
public class MessageReceiverHelper {

    private static final Logger logger = new TaggedLogger("message-receiver-helper");
    /**
     * A plain HashMap is enough because, in this class, only the two network handlers touch it,
     * and they run only through dispatchEvent on the executor thread.
     */
    private static final Map<String, IResponseBuilder> responseBuilders = new HashMap<>();
    /**
     * One thread, so messages are resolved and dispatched strictly one after another, and network
     * handlers never run concurrently.
     */
    private static final ExecutorService executor = NamedThreadFactory.singleThreadExecutor("MessageReceiverHelper");

    /**
     * Resolves references in the array of arrays.
     */
    private static void resolveReferences(final List<JSONArray> rebuildMsg) {
        try {
            JSONObject event = null;
            // Chunks are concatenated in list order, so an index counts across all chunks: with
            // chunks [a, b] and [c], index 2 is c.
            final JSONArray masterArray = new JSONArray();
            for (final JSONArray rebuildChunk : rebuildMsg) {
                for (int i = 0; i < rebuildChunk.length(); i++) {
                    masterArray.put(rebuildChunk.get(i));
                }
            }

            // Only objects and arrays can hold references; strings and numbers are kept as plain
            // values.
            final List<JSONObject> objectArrays = new ArrayList<>();
            final List<JSONArray> breadCrumbArrays = new ArrayList<>();

            for (int i = 0; i < masterArray.length(); ++i) {
                final Object item = masterArray.opt(i);
                if (item instanceof JSONObject) {
                    objectArrays.add((JSONObject) item);
                } else if (item instanceof JSONArray) {
                    breadCrumbArrays.add((JSONArray) item);
                }
            }

            // Every key whose value reads as an integer other than -1 is replaced by the master
            // element at that index. For example, with master [{"type":1,"event":2}, "ADD_EVENT",
            // {...}], the first object becomes {"type":"ADD_EVENT","event":{...}}. Objects are
            // placed by reference, so nested ones are resolved by the same loop.
            for (final JSONObject object : objectArrays) {
                final Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    final String key = iterator.next();
                    int breadCrumb = object.optInt(key, -1);
                    if (breadCrumb != -1) {
                        object.put(key, masterArray.get(object.getInt(key)));
                    }
                }
            }

            // Arrays get the same index-to-element replacement, position by position.
            for (final JSONArray array : breadCrumbArrays) {
                for (int i = 0; i < array.length(); ++i) {
                    final int breadCrumb = array.optInt(i, -1);
                    if (breadCrumb != -1) {
                        array.put(i, masterArray.get(array.getInt(i)));
                    }
                }
            }
            // The first object in master order is taken as the root message; if there is no
            // object, get(0) throws and the catch below logs it.
            event = objectArrays.get(0);

            dispatchEvent(event);
        } catch (final Throwable ex) {
            logger.error("Error while rebuilding message", ex);
            TelemetryReporter.sendErrorTelemetry(ex);
        }
    }

    private static void dispatchEvent(JSONObject message) {
        try {
            // Both "event" and "type" are read before the switch, so a message missing either key
            // throws and is logged, even when its type would be ignored.
            final JSONObject event = message.getJSONObject("event");
            final String eventType = message.getString("type");
            switch (eventType) {
                case "ADD_EVENT":
                    final String capabilityEventType = event.getString("type");
                    final JSONObject data = event.getJSONObject("data");
                    switch (capabilityEventType) {
                        // The reqId links this request to its later response in responseBuilders.
                        case "lr.network.RequestEvent":
                            final JSONObject request = data.getJSONObject("request");
                            captureNetworkRequest(data.getString("reqId"), request);
                            break;
                        case "lr.network.ResponseEvent":
                            final JSONObject response = data.getJSONObject("response");
                            captureNetworkResponse(data.getString("reqId"), response);
                            break;
                        case "lr.core.LogEvent":
                            final JSONArray args = data.getJSONArray("args");
                            captureLog(data.getString("level"), args);
                            break;
                        case "lr.core.Exception":
                            // An exceptionType other than "MESSAGE" is captured as a full
                            // exception. A missing type or "MESSAGE" is treated as a plain
                            // message, which requires "message" and "options".
                            if (data.has("exceptionType") && !"MESSAGE".equals(data.getString("exceptionType"))) {
                                captureException(
                                        data.getString("errorMessage"),
                                        data.getString("errorType"),
                                        data.getString("exceptionType"),
                                        data.getJSONArray("stackTrace")
                                );
                            } else {
                                captureMessage(data.getString("message"), data.getJSONObject("options"));
                            }
                            break;
                        case "lr.redux.ReduxAction":
                            final JSONObject reduxData = data.getJSONObject("reduxData");
                            captureReduxAction(reduxData);
                            break;
                        case "lr.redux.InitialState":
                            final JSONObject initialState = data.getJSONObject("reduxData");
                            captureReduxInitialState(initialState);
                            break;
                        default:
                            logger.warn("unexpected event type " + message);
                            break;
                    }
                    break;
                default:
                    logger.warn("unexpected message type " + message);
                    break;
            }
        } catch (final Throwable ex) {
            logger.error("Error while parsing message", ex);
            TelemetryReporter.sendErrorTelemetry(ex);
        }
    }

    /**
     * Captures exception.
     */
    public static void captureException(String errorMessage, String errorType, String exceptionType, JSONArray stackTrace) {
        try {
            // The work runs inside the callback given to PostInitializationTasks.run, which
            // supplies the core and the event timestamp; the outer catch covers only the call to
            // run itself.
            PostInitializationTasks.run((core, timestamp) -> {
                // The message's String hash is sent, as text, as the exception hash code.
                int hashcode = errorMessage.hashCode();
                Core.Exception.Builder exceptionBuilder = Core.Exception.newBuilder();
                // Unknown type strings map to UNRECOGNIZED instead of throwing.
                switch (exceptionType) {
                    case "MESSAGE":
                        exceptionBuilder.setExceptionType(Core.Exception.ExceptionType.MESSAGE);
                        break;
                    case "WINDOW":
                        exceptionBuilder.setExceptionType(Core.Exception.ExceptionType.WINDOW);
                        break;
                    case "ANDROID":
                        exceptionBuilder.setExceptionType(Core.Exception.ExceptionType.ANDROID);
                        break;
                    case "UNHANDLED_REJECTION":
                        exceptionBuilder.setExceptionType(Core.Exception.ExceptionType.UNHANDLED_REJECTION);
                        break;
                    case "CONSOLE":
                        exceptionBuilder.setExceptionType(Core.Exception.ExceptionType.CONSOLE);
                        break;
                    default:
                        exceptionBuilder.setExceptionType(Core.Exception.ExceptionType.UNRECOGNIZED);
                }

                exceptionBuilder
                        .setErrorType(errorType)
                        .setMessage(Utils.Value.newBuilder().setArson(errorMessage))
                        .setHashCode(String.valueOf(hashcode))
                        .setCount(core.a(hashcode))
                        .setRelease(core.d());

                // Within a frame, a negative line or column, or an empty file or function name,
                // leaves that field unset instead of sending a placeholder.
                ArrayList<Shared.Event.StackFrame> stackFrame = new ArrayList<>();
                if (stackTrace != null) {
                    // A JSONException here stops at the bad frame but keeps the frames built
                    // before it, so the exception is still recorded.
                    try {
                        for (int i = 0; i < stackTrace.length(); i++) {
                            final JSONObject frame = stackTrace.getJSONObject(i);
                            int lineNumber = frame.optInt("lineNumber", -1);
                            int columnNumber = frame.optInt("columnNumber", -1);
                            String fileName = frame.optString("fileName", "");
                            String functionName = frame.optString("functionName", "");
                            Shared.Event.StackFrame.Builder frameBuilder = Shared.Event.StackFrame.newBuilder();
                            if (lineNumber >= 0) {
                                frameBuilder.setLineNumber(lineNumber);
                            }
                            if (columnNumber >= 0) {
                                frameBuilder.setColumnNumber(columnNumber);
                            }
                            if (!fileName.equals("")) {
                                frameBuilder.setFileName(fileName);
                            }
                            if (!functionName.equals("")) {
                                frameBuilder.setFunctionName(functionName);
                            }
                            stackFrame.add(frameBuilder.build());
                        }
                    } catch (final JSONException e) {
                        // ignore exceptions related to stack processing
                    }
                }

                // With no usable frames, the event is added without a stack.
                if (stackFrame.size() > 0) {
                    core.addEvent(EventType.Exception, exceptionBuilder, stackFrame, timestamp);
                } else {
                    core.addEvent(EventType.Exception, exceptionBuilder, timestamp);
                }
            });
        }  catch (final Throwable ex) {
            logger.error("Error during captureException call", ex);
            TelemetryReporter.sendErrorTelemetry(ex);
        }
    }

    /**
     * Rebuilds the message from the provided array of arrays.
     */
    public static void rebuildMessage(final List<JSONArray> rebuildMsg) {
        // Returns at once, and resolving and dispatch happen later on the executor thread.
        executor.submit(() -> resolveReferences(rebuildMsg));
    }

    /**
     * Captures message.
     */
    private static void captureMessage(String message, JSONObject messageOptions) {
        try {
            final CaptureMessageBuilder initialBuilder = new CaptureMessageBuilder(message);
            Iterator<String> keys = messageOptions.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Only "tags" and "extra" are read; any other option key is ignored.
                if (key.equals("tags") || (key.equals("extra"))) {
                    JSONObject jsonMap = messageOptions.getJSONObject(key);
                    Iterator<String> mapKeys = jsonMap.keys();
                    while (mapKeys.hasNext()) {
                        String mapKey = mapKeys.next();
                        // Values are converted with toString, so numbers and nested JSON arrive as
                        // text.
                        String mapVal = jsonMap.get(mapKey).toString();
                        if (key.equals("tags")) {
                            initialBuilder.putTag(mapKey, mapVal);
                        } else {
                            initialBuilder.putExtra(mapKey, mapVal);
                        }
                    }
                }
            }
            SDK.captureMessage(initialBuilder);
        }  catch (final Throwable ex) {
            logger.error("Error during captureMessage call", ex);
            TelemetryReporter.sendErrorTelemetry(ex);
        }
    }

    /**
     * Captures a Redux action.
     */
    private static void captureReduxAction(final JSONObject reduxData) {
        try {
            int storeId = reduxData.getInt("storeId");
            // "count" is optional and defaults to 0 as the version.
            int version = 0;
            if (reduxData.has("count")) {
                version = reduxData.getInt("count");
            }
            // The duration is narrowed from double to float.
            float duration = (float) reduxData.getDouble("duration");
            String stateDelta = reduxData.getString("stateDelta" );
            String action = reduxData.getString("action");
            // When maybeGetInstance returns null, the action is dropped without any log.
            final BraveMexCore core = BraveMexCore.maybeGetInstance();
            if (core != null) {
                core.captureReduxAction(storeId, version, duration, stateDelta, action);
            }
        } catch (final Throwable ex) {
            logger.error("Error during capture of lr.redux.ReduxAction event", ex);
            TelemetryReporter.sendErrorTelemetry(ex);
        }
    }

    private static void captureLog(String level, JSONArray args) {
        try {
            final List<Object> arguments = new ArrayList<>();
            // Arguments for which opt returns null are skipped; each other one is passed as its
            // toString text.
            for (int i = 0; i < args.length(); i++) {
                Object arg = args.opt(i);
                if (arg != null) {
                    arguments.add(args.get(i).toString());
                }
            }
            final BraveMexCore core = BraveMexCore.maybeGetInstance();
            if (core != null) {
                core.captureReactNativeLog(level, arguments);
            }
        } catch (final Throwable ex) {
            logger.error("Error while adding log", ex);
            TelemetryReporter.sendErrorTelemetry(ex);
        }
    }

    /**
     * Captures the initial Redux state.
     */
    private static void captureReduxInitialState(final JSONObject initialState) {
        try {
            int storeId = initialState.getInt("storeId");
            String state = initialState.getString("state");
            final BraveMexCore core = BraveMexCore.maybeGetInstance();
            if (core != null) {
                core.captureReduxInitialState(storeId, state);
            }
        } catch (final Throwable ex) {
            logger.error("Error during captureReduxInitialState call", ex);
            TelemetryReporter.sendErrorTelemetry(ex);
        }
    }

    /**
     * Captures a network request.
     */
    private static void captureNetworkRequest(final String reqId, final JSONObject request) {
        try {
            IResponseBuilder responseBuilder;
            IRequestBuilder addRequestBuilder = SDK.newRequestBuilder()
                    .setUrl(request.getString("url"));

            // A body counts only when it is a JSON object with an "arson" key, and a JSON null
            // body is skipped.
            if (request.has("body") && !request.isNull("body")) {
                final JSONObject body = request.getJSONObject("body");
                if (body != null && body.has("arson")) {
                    addRequestBuilder.setArsonBody(body.getString("arson"));
                }
            }

            if (request.has("method")) {
                addRequestBuilder.setMethod(request.getString("method"));
            }

            if (request.has("headers") && !request.isNull("headers")) {
                final JSONObject headers = request.getJSONObject("headers");
                final Iterator<String> iterator = headers.keys();
                while (iterator.hasNext()) {
                    final String key = iterator.next();
                    addRequestBuilder.putHeader(key, headers.getString(key));
                }
            }

            // The builder returned by capture is kept under reqId so the matching response can
            // complete it; a repeated reqId replaces the earlier builder.
            responseBuilder = addRequestBuilder.capture();
            responseBuilders.put(reqId, responseBuilder);
        } catch (final Throwable ex) {
            logger.error("Error while capturing network request", ex);
            TelemetryReporter.sendErrorTelemetry(ex);
        }
    }

    /**
     * Captures a network response.
     */
    private static void captureNetworkResponse(final String reqId, final JSONObject response) {
        try {
            // remove means each builder is used at most once, so a response with an unknown or
            // already-used reqId is ignored.
            final IResponseBuilder responseBuilder = responseBuilders.remove(reqId);
            if (responseBuilder != null) {
                if (response.has("statusCode")) {
                    responseBuilder.setStatusCode(response.getInt("statusCode"));
                }
                if (response.has("duration")) {
                    responseBuilder.setDuration(response.getDouble("duration"));
                }
                // As for the request, a JSON null body is skipped and the response is still captured.
                if (response.has("body") && !response.isNull("body")) {
                    JSONObject body = response.getJSONObject("body");
                    if (body != null && body.has("arson")) {
                        responseBuilder.setArsonBody(body.getString("arson"));
                    }
                }
                if (response.has("headers") && !response.isNull("headers")) {
                    final JSONObject headers = response.getJSONObject("headers");
                    final Iterator<String> iterator = headers.keys();
                    while (iterator.hasNext()) {
                        final String key = iterator.next();
                        responseBuilder.putHeader(key, headers.getString(key));
                    }
                }
                // capture is called even when the response carries none of the optional fields.
                responseBuilder.capture();
            }
        } catch (final Throwable ex) {
            logger.error("Error while capturing network response", ex);
            TelemetryReporter.sendErrorTelemetry(ex);
        }
    }
}
