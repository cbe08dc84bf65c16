// Stand-in for the session-monitoring SDK's event types (see SDK).
package com.bravemex.core;

public enum EventType {
  Exception,
  Message,
  Network,
  Log,
  ReduxAction,
  ReduxInitialState
}
