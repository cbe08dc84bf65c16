/*
 * Robolectric tests of the deep-link session that MainActivity starts. Each test opens the
 * activity with an ACTION_VIEW intent carrying a link, then reads what the session reported under
 * the log tag BranchSDK_Tester. They check the logged channel and control parameters and the error
 * line for a link that cannot be read. They also check that a later intent starts a new session
 * only when branch_force_new_session is true.
 */
package com.alsario.whiteboard;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** The deep-link session on start and on a new intent. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

  private static List<String> branchLogs() {
    // Only the message texts are kept, so tests can match lines with contains and startsWith.
    return ShadowLog.getLogsForTag("BranchSDK_Tester").stream().map(l -> l.msg).collect(Collectors.toList());
  }

  private static ActivityController<MainActivity> open(String link) {
    return Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
  }

  @Test
  public void startingWithALinkLogsItsChannelAndControlParams() {
    open("bydesign://widget-action?source=plus_button&~channel=widget");

    List<String> logs = branchLogs();
    assertTrue(logs.contains("branch init complete!"));
    assertTrue(logs.contains("Channel widget"));
    assertTrue(logs.stream().anyMatch(m -> m.startsWith("control params") && m.contains("source=plus_button")));
  }

  @Test
  public void aLinkThatCannotBeReadLogsTheError() {
    open("mailto:x");

    // The prefix alone is 31 characters, so the length check requires some error text after it.
    assertTrue(branchLogs().stream().anyMatch(m -> m.startsWith("branch init failed. Caused by -") && m.length() > 31));
    assertFalse(branchLogs().contains("branch init complete!"));
  }

  @Test
  public void onlyAnExplicitTrueForceNewSessionExtraStartsANewSession() {
    ActivityController<MainActivity> controller = open("bydesign://widget-action?source=widget");
    // This is the log count after the first session; the two intents below must add nothing to it.
    int before = branchLogs().size();

    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bydesign://widget-action?source=none")));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bydesign://widget-action?source=none"))
        .putExtra("branch_force_new_session", false));
    // An intent without the extra, and one with it set to false, both leave the session as it was.
    assertEquals(before, branchLogs().size());

    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bydesign://widget-action?source=again"))
        .putExtra("branch_force_new_session", true));
    List<String> logs = branchLogs();
    // Exactly one new line must appear at the old count's index, and it carries the new link's
    // source as JSON.
    assertEquals(before + 1, logs.size());
    assertTrue(logs.get(before).contains("\"source\":\"again\""));
  }
}
