// Stand-in for Branch's LinkProperties (see Branch).
package io.branch.referral.util;

import java.util.HashMap;

public class LinkProperties {
  private final String channel;
  private final HashMap<String, String> controlParams;

  /**
   * Branch builds this class with setters, so this constructor exists only in the stub.
   */
  public LinkProperties(String channel, HashMap<String, String> controlParams) {
    this.channel = channel;
    this.controlParams = controlParams;
  }

  public String getChannel() {
    return channel;
  }

  public HashMap<String, String> getControlParams() {
    return controlParams;
  }
}
