/*
 * Robolectric tests of the home-screen widget AppWidgetByDesign. setUp empties the database, signs
 * out and places one widget, whose views each test reads by id. Tests seed Firestore, sign u1 in,
 * send an update broadcast and then poll with idleUntil, because the widget fetches and redraws on
 * worker threads. They cover the login, empty and list states, the header chosen by width, and
 * marking a row done first on screen and then in Firestore. They also cover error logging,
 * malformed toggle broadcasts, the launch intents of the header and + button, and the generated
 * view bindings.
 */
package com.alsario.whiteboard;

import static com.alsario.whiteboard.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsario.whiteboard.databinding.AppWidgetMainLayoutBinding;
import com.alsario.whiteboard.databinding.ItemListBinding;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** What the widget shows, marking a row done, the header and + taps, and the bindings. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  /**
   * setUp gives this a fresh widget id for each test, and view() reads only this widget.
   */
  private int widgetId;

  @Before
  public void setUp() throws InterruptedException {
    reset();
    widgetId = placeWidget();
  }

  private static Map<String, Object> dailyTask(String type, String name) {
    // A daily item with no end that started ten days ago, so it has an occurrence today; it has no
    // deadline field.
    return map("sysUsers", List.of("u1"), "assignedTo", List.of("u1"), "type", type, "name", name,
        "allDay", true, "completed", false, "recurrencePattern", map("recurrenceStartDate", daysFromToday(-10),
            "recurrenceType", "day", "frequency", 1L, "recurrenceEndType", "never"));
  }

  private void broadcast(String action) {
    // The explicit component delivers the broadcast straight to the widget provider and to no
    // other receiver.
    context().sendBroadcast(new Intent(action).setComponent(new ComponentName(context(), AppWidgetByDesign.class)));
  }

  private View view(int id) {
    return widgetView(widgetId).findViewById(id);
  }

  private ViewGroup list() {
    return (ViewGroup) view(R.id.widget_list_view);
  }

  private String icon(int row) {
    // Gives the resource entry name of a row's checkbox image, such as "check" for an open task.
    return drawableName(list().getChildAt(row).findViewById(R.id.item_checkbox));
  }

  private String text(int row) {
    return ((TextView) list().getChildAt(row).findViewById(R.id.item_text)).getText().toString();
  }

  /** Signs u1 in and waits until the widget shows these rows, in this order, from the fetch. */
  private void showRows(String... texts) throws InterruptedException {
    // Signing in before the broadcast makes the update fetch u1's tasks and not show the login
    // view.
    FirebaseAuth.getInstance().signIn("u1");
    broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    // Each poll compares all the texts with the expected list, so a wrong order or an extra row
    // keeps the wait going until it fails after ten seconds.
    idleUntil(() -> {
      List<String> shown = new ArrayList<>();
      for (int row = 0; row < list().getChildCount(); row++) {
        shown.add(text(row));
      }
      return list().getVisibility() == View.VISIBLE && shown.equals(List.of(texts));
    });
  }

  @Test
  public void signedOutTheWidgetShowsOnlyTheLoginView() {
    broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    // No worker wait is done here: the signed-out state must be in place after only the main
    // looper has been drained.
    shadowOf(android.os.Looper.getMainLooper()).idle();

    assertEquals(View.VISIBLE, view(R.id.loginStatus).getVisibility());
    assertEquals(View.GONE, view(R.id.empty_view).getVisibility());
    assertEquals(View.GONE, view(R.id.widget_list_view).getVisibility());
  }

  @Test
  public void signedInTheWidgetShowsTodaysTasksInTheFetchedOrderWithTheirIcons() throws Exception {
    // The name holds HTML tags, and the row must show it as "Buy milk" with them removed.
    put("whiteboardItems", "plain", plainTask("<b>Buy</b> milk"));
    put("whiteboardItems", "habit", dailyTask("habit", "Stretch"));
    put("whiteboardItems", "rec", dailyTask("task", "Water plants"));
    Map<String, Object> deadline = plainTask("File taxes");
    deadline.put("deadline", daysFromToday(3));
    // The deadline is in three days but the final deadline is today, so the item still shows, with
    // the deadline icon.
    deadline.put("finalDeadline", today() + "T12:00:00.000Z");
    put("whiteboardItems", "final", deadline);
    // Today's stored order names only habit_ plus today's date, the habit's occurrence id, so
    // Stretch comes first; the others follow the default order: plain tasks by text, then the
    // recurring task.
    put("users", "u1", map(today(), List.of("habit_" + today())));

    showRows("Stretch", "Buy milk", "File taxes", "Water plants");

    assertEquals(View.GONE, view(R.id.loginStatus).getVisibility());
    assertEquals(View.GONE, view(R.id.empty_view).getVisibility());
    // In row order these are the icons for the habit, a plain open task, the final-deadline task
    // and the recurring task.
    assertEquals(List.of("checked_checked6", "check", "checked_deadline", "checked_recurring"),
        List.of(icon(0), icon(1), icon(2), icon(3)));
    // The header shows the English weekday abbreviation in capitals, and both day-number views
    // show the day of the month without a leading zero.
    assertEquals(new SimpleDateFormat("EEE", Locale.ENGLISH).format(new Date()).toUpperCase(),
        ((TextView) view(R.id.tvDay)).getText().toString());
    String day = new SimpleDateFormat("d", Locale.ENGLISH).format(new Date());
    assertEquals(day, ((TextView) view(R.id.tvDayNum)).getText().toString());
    assertEquals(day, ((TextView) view(R.id.tvDayNum2)).getText().toString());
  }

  @Test
  public void signedInWithNoTasksTheWidgetShowsTheEmptyView() throws Exception {
    put("whiteboardItems", "plain", plainTask("Old task"));
    showRows("Old task");
    // Firestore is emptied while the widget still shows the old row, so the next fetch finds no
    // tasks.
    FirebaseFirestore.getInstance().clearPersistence();
    // Resizing also broadcasts an update, which starts the empty fetch and switches to the small
    // header.
    resizeTo(247);

    idleUntil(() -> view(R.id.empty_view).getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, view(R.id.widget_list_view).getVisibility());
    assertEquals(View.GONE, view(R.id.loginStatus).getVisibility());

    // A host that rebuilds the widget has only the empty fetch's views: its taps and size are there.
    shadowOf(AppWidgetManager.getInstance(context())).reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
    // The rebuilt views keep the small header that the 247 dp width chose.
    assertEquals(View.VISIBLE, view(R.id.rlSmall).getVisibility());
    view(R.id.ivAdd2).performClick();
    // The small header's + button launches the same plus_button link as the large header's +
    // button.
    assertEquals("bydesign://widget-action?source=plus_button",
        shadowOf(context()).getNextStartedActivity().getDataString());
  }

  /** Gives the widget this minimum width and redraws it. */
  private void resizeTo(int minWidthDp) {
    Bundle options = new Bundle();
    // Only the minimum width is set, and the widget picks its header from this value.
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp);
    AppWidgetManager.getInstance(context()).updateAppWidgetOptions(widgetId, options);
    broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    // Only the main looper is drained, so the header must be in place without waiting for any
    // worker.
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  @Test
  public void aWidgetWiderThan246dpShowsTheSmallHeader() {
    // At 246 dp the large header stays; 247 is the first width that switches to the small one.
    resizeTo(246);
    assertEquals(View.VISIBLE, view(R.id.rlLarge).getVisibility());
    assertEquals(View.GONE, view(R.id.rlSmall).getVisibility());

    resizeTo(247);
    assertEquals(View.GONE, view(R.id.rlLarge).getVisibility());
    assertEquals(View.VISIBLE, view(R.id.rlSmall).getVisibility());
  }

  @Test
  public void tappingARowMarksTheTaskDoneAtOnceThenInFirestoreEvenAfterARestart() throws Exception {
    put("whiteboardItems", "plain", plainTask("Feed the cat"));
    put("whiteboardItems", "later", plainTask("Walk the dog"));
    // Today's stored order names both tasks, which fixes the rows to this order.
    put("users", "u1", map(today(), List.of("plain", "later")));
    showRows("Feed the cat", "Walk the dog");

    list().getChildAt(0).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();

    // The backend call's worker may be redrawing the rows meanwhile, so they are read under the host's lock.
    synchronized (SerialAppWidgetManager.HOST) {
      // The tapped row changes before Firestore is written: it gets the done icon and grey text.
      assertEquals("checked_yes", icon(0));
      assertEquals(context().getColor(R.color.grey),
          ((TextView) list().getChildAt(0).findViewById(R.id.item_text)).getCurrentTextColor());
    }
    // The document's completed field is then polled until the worker's write lands.
    idleUntil(() -> Boolean.TRUE.equals(get("whiteboardItems", "plain").get("completed")));

    // A restarted process holds no cached rows; the tapped row's task id still reaches Firestore.
    for (String name : List.of("tasks", "tempTasks")) {
      // The static lists "tasks" and "tempTasks" are cleared through reflection, as they would be
      // empty in a new process.
      Field cache = AppWidgetByDesign.class.getDeclaredField(name);
      cache.setAccessible(true);
      ((List<?>) cache.get(null)).clear();
    }
    // With no cached list to map the row to a task, the click must still carry the second task's
    // document id.
    list().getChildAt(1).performClick();
    idleUntil(() -> Boolean.TRUE.equals(get("whiteboardItems", "later").get("completed")));
    // With both tasks done, the next fetch finds none and the widget turns to its empty view.
    idleUntil(() -> view(R.id.empty_view).getVisibility() == View.VISIBLE);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void tappingARecurringRowCompletesTodaysOccurrence() throws Exception {
    put("whiteboardItems", "rec", dailyTask("task", "Water plants"));
    showRows("Water plants");

    list().getChildAt(0).findViewById(R.id.item_checkbox).performClick();

    // A recurring task is completed one occurrence at a time: the write adds a
    // recurrenceExceptions entry keyed by today's date.
    idleUntil(() -> get("whiteboardItems", "rec").get("recurrenceExceptions") != null);
    Map<String, Object> occurrence = (Map<String, Object>)
        ((Map<String, Object>) get("whiteboardItems", "rec").get("recurrenceExceptions")).get(today());
    assertEquals(true, occurrence.get("completed"));
    assertTrue(occurrence.get("completedAt") instanceof Date);
    // The series itself stays open, so its later occurrences keep showing.
    assertEquals(false, get("whiteboardItems", "rec").get("completed"));
  }

  @Test
  public void aFailedUpdateIsLoggedToTheErrorsCollection() throws Exception {
    put("whiteboardItems", "plain", plainTask("Post a letter"));
    showRows("Post a letter");
    // Emptying Firestore after the row is shown means the tapped task's document no longer exists,
    // so the update fails.
    FirebaseFirestore.getInstance().clearPersistence();

    list().getChildAt(0).performClick();

    // Exactly one entry is expected in the errors collection, carrying the regular-task context
    // and a timestamp.
    idleUntil(() -> errorCount() == 1);
    Map<String, Object> error = FirebaseFirestore.getInstance().collection("errors").get().getResult()
        .iterator().next().getData();
    assertEquals("Failed to update regular task", error.get("context"));
    assertTrue(error.get("timestamp") instanceof Date);
  }

  private static int errorCount() {
    return FirebaseFirestore.getInstance().collection("errors").get().getResult().size();
  }

  @Test
  public void aToggleWithoutTaskIdOrWithABadIndexChangesNothing() throws Exception {
    put("whiteboardItems", "plain", plainTask("Call mom"));
    showRows("Call mom");
    // This base intent carries only the widget id; each broadcast below adds a different
    // incomplete set of extras.
    Intent toggle = new Intent(context(), AppWidgetByDesign.class).setAction(AppWidgetByDesign.ACTION_TOGGLE_TASK)
        .putExtra("appWidgetId", widgetId);

    // This one has an index but no taskId.
    context().sendBroadcast(new Intent(toggle).putExtra("item_index", 0));
    // This one's index, 1, is past the single row.
    context().sendBroadcast(new Intent(toggle).putExtra("taskId", "plain").putExtra("item_index", 1));
    // This one has no item_index at all.
    context().sendBroadcast(new Intent(toggle).putExtra("taskId", "plain"));
    shadowOf(android.os.Looper.getMainLooper()).idle();

    assertEquals("check", icon(0));
    // The pause gives any write a worker might have started time to land before the document is
    // checked.
    Thread.sleep(300);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(false, get("whiteboardItems", "plain").get("completed"));
  }

  @Test
  public void theHeaderAndThePlusButtonOpenMainActivityWithTheirSource() {
    // The taps below need no sign-in; one update is enough to wire them.
    broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    shadowOf(android.os.Looper.getMainLooper()).idle();

    view(R.id.ivAdd).performClick();
    // getNextStartedActivity removes the intent it returns, so each tap is read straight after it.
    Intent plus = shadowOf(context()).getNextStartedActivity();
    view(R.id.rlLarge).performClick();
    Intent header = shadowOf(context()).getNextStartedActivity();

    assertEquals("bydesign://widget-action?source=plus_button", plus.getDataString());
    assertEquals("bydesign://widget-action?source=widget", header.getDataString());
    for (Intent intent : List.of(plus, header)) {
      // Both intents carry the widget id and resolve to MainActivity.
      assertEquals(widgetId, intent.getIntExtra("appWidgetId", -1));
      assertEquals(MainActivity.class.getName(),
          context().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }
  }

  @Test
  public void theBindingsBindEveryViewOfTheirLayouts() {
    LayoutInflater inflater = LayoutInflater.from(context());
    AppWidgetMainLayoutBinding main = AppWidgetMainLayoutBinding.inflate(inflater);
    ItemListBinding item = ItemListBinding.inflate(inflater);

    // The main layout's root is the widget_container view itself.
    assertSame(main.getRoot(), main.widgetContainer);
    for (View v : new View[] {main.emptyView, main.flEmpty, main.ivAdd, main.ivAdd2, main.loginStatus,
        main.rlLarge, main.rlSmall, main.rlTaskList, main.tvDay, main.tvDayNum, main.tvDayNum2,
        main.widgetListView, item.itemCheckbox, item.itemText}) {
      assertNotNull(v);
    }
    assertSame(item.getRoot(), item.rlItem);
  }

  @Test
  public void bindingALayoutThatLacksAViewNamesItsId() {
    LinearLayout row = new LinearLayout(context());
    ImageView checkbox = new ImageView(context());
    checkbox.setId(R.id.item_checkbox);
    row.addView(checkbox);

    // Binding a row that lacks item_text throws, and the message names the missing id by its full
    // resource name.
    NullPointerException e = assertThrows(NullPointerException.class, () -> ItemListBinding.bind(row));
    assertEquals("Missing required view with ID: com.alsario.whiteboard:id/item_text", e.getMessage());
  }
}
