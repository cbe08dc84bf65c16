// Stand-in for the session-monitoring SDK's message builder (see SDK).
package com.bravemex.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class CaptureMessageBuilder {
  final String message;
  final Map<String, String> tags = new LinkedHashMap<>();
  final Map<String, String> extras = new LinkedHashMap<>();

  public CaptureMessageBuilder(String message) {
    this.message = message;
  }

  public CaptureMessageBuilder putTag(String key, String value) {
    tags.put(key, value);
    return this;
  }

  public CaptureMessageBuilder putExtra(String key, String value) {
    extras.put(key, value);
    return this;
  }
}
