// Stand-in for Branch's ContentMetadata (see Branch).
package io.branch.referral.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ContentMetadata {
  private final Map<String, String> values = new HashMap<>();

  /**
   * Branch names this method addCustomMetadata, and put exists only in this stub.
   */
  public void put(String key, String value) {
    values.put(key, value);
  }

  public JSONObject convertToJson() {
    return new JSONObject(values);
  }
}
