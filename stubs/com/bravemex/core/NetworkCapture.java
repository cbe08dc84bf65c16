// Stand-in for the session-monitoring SDK's network capture (see SDK): the request waits for its
// response, then both are added to the session as one event.
package com.bravemex.core;

import com.bravemex.core.network.IRequestBuilder;
import com.bravemex.core.network.IResponseBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

class NetworkCapture implements IRequestBuilder {
  private final Map<String, Object> request = new LinkedHashMap<>();
  private final Map<String, String> requestHeaders = new LinkedHashMap<>();

  @Override
  public IRequestBuilder setUrl(String url) {
    request.put("url", url);
    return this;
  }

  @Override
  public IRequestBuilder setMethod(String method) {
    request.put("method", method);
    return this;
  }

  @Override
  public IRequestBuilder setArsonBody(String body) {
    request.put("body", body);
    return this;
  }

  @Override
  public IRequestBuilder putHeader(String name, String value) {
    requestHeaders.put(name, value);
    return this;
  }

  @Override
  public IResponseBuilder capture() {
    request.put("headers", requestHeaders);
    Map<String, Object> response = new LinkedHashMap<>();
    Map<String, String> responseHeaders = new LinkedHashMap<>();
    response.put("headers", responseHeaders);
    return new IResponseBuilder() {
      @Override
      public IResponseBuilder setStatusCode(int statusCode) {
        response.put("statusCode", statusCode);
        return this;
      }

      @Override
      public IResponseBuilder setDuration(double duration) {
        response.put("duration", duration);
        return this;
      }

      @Override
      public IResponseBuilder setArsonBody(String body) {
        response.put("body", body);
        return this;
      }

      @Override
      public IResponseBuilder putHeader(String name, String value) {
        responseHeaders.put(name, value);
        return this;
      }

      @Override
      public void capture() {
        PostInitializationTasks.run((core, timestamp) ->
            core.addEvent(EventType.Network, timestamp, "request", request, "response", response));
      }
    };
  }
}
