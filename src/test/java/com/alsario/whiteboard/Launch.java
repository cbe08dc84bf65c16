package com.alsario.whiteboard;

import static com.alsario.whiteboard.TestSupport.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * The start, as the host does it: mvn -q test -Dtest=Launch -Dseed=stubs/seed.json -Duid=ada
 * Loads the seed into the Firestore stand-in ("TODAY" becomes today's date), signs the uid in (none:
 * signed out), places one widget, starts MainActivity from the launcher and prints the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  @Test
  public void start() throws Exception {
    String seed = System.getProperty("seed", "");
    if (!seed.isEmpty()) {
      String json = new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8).replace("TODAY", today());
      Map<String, Map<String, Map<String, Object>>> collections =
          new Gson().fromJson(json, new TypeToken<Map<String, Map<String, Map<String, Object>>>>() {}.getType());
      collections.forEach((collection, documents) -> documents.forEach((id, data) -> put(collection, id, data)));
    }
    String uid = System.getProperty("uid", "");
    if (!uid.isEmpty()) {
      FirebaseAuth.getInstance().signIn(uid);
    }
    int widgetId = placeWidget();
    Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER).setClass(context(), MainActivity.class)).setup();

    // Waits until the fetches and redraws that the start began have ended.
    idleUntil(() -> true);
    View widget = widgetView(widgetId);
    ViewGroup list = widget.findViewById(R.id.widget_list_view);

    StringBuilder out = new StringBuilder("\nwidget " + widgetId + " shows: ");
    out.append(widget.findViewById(R.id.loginStatus).getVisibility() == View.VISIBLE ? "login"
        : list.getVisibility() == View.VISIBLE ? "list" : "empty").append('\n');
    out.append("date: ").append(((TextView) widget.findViewById(R.id.tvDay)).getText()).append(' ')
        .append(((TextView) widget.findViewById(R.id.tvDayNum)).getText()).append('\n');
    for (int row = 0; list.getVisibility() == View.VISIBLE && row < list.getChildCount(); row++) {
      out.append("  [").append(drawableName(list.getChildAt(row).findViewById(R.id.item_checkbox))).append("] ")
          .append(((TextView) list.getChildAt(row).findViewById(R.id.item_text)).getText()).append('\n');
    }
    System.out.println(out);
  }
}
