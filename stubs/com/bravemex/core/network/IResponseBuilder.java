// Stand-in for the session-monitoring SDK's network response builder (see com.bravemex.core.SDK).
package com.bravemex.core.network;

public interface IResponseBuilder {
  IResponseBuilder setStatusCode(int statusCode);

  IResponseBuilder setDuration(double duration);

  IResponseBuilder setArsonBody(String body);

  IResponseBuilder putHeader(String name, String value);

  /** Adds the request with this response to the session as one network capture. */
  void capture();
}
