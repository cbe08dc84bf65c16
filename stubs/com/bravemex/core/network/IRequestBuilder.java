// Stand-in for the session-monitoring SDK's network request builder (see com.bravemex.core.SDK).
package com.bravemex.core.network;

public interface IRequestBuilder {
  IRequestBuilder setUrl(String url);

  IRequestBuilder setMethod(String method);

  IRequestBuilder setArsonBody(String body);

  IRequestBuilder putHeader(String name, String value);

  /** Records the request; its response is captured through the builder returned. */
  IResponseBuilder capture();
}
