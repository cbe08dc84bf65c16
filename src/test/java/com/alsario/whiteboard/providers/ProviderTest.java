/*
 * Robolectric tests of Provider and the helpers it rests on. setUp clears Firestore and signs u1
 * in. Tests seed whiteboardItems and users documents, and fetch runs updateTimeline as the widget
 * does, turning its listener callbacks into a future of document ids. Those ids show how each item
 * made it into today: plain items by their stored id, recurring occurrences as id_date and final
 * deadlines as id+finalDeadline. Other tests call generateRecurrentDates,
 * getDefaultRecurrenceTimeDiff, sortTasksByDaySortOrder, isAssignedToMe, the date helpers,
 * logErrorToFirebase and the UserTask store directly.
 */
package com.alsario.whiteboard.providers;

import static com.alsario.whiteboard.TestSupport.*;
import static org.junit.Assert.*;

import com.alsario.whiteboard.helper.HelperFunctions;
import com.alsario.whiteboard.interfaces.UpdateTaskListListener;
import com.alsario.whiteboard.model.RecurrencePattern;
import com.alsario.whiteboard.model.UserTask;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Today's tasks, the error log, the local task store, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
  /**
   * Today's date as yyyy-MM-dd, computed once for the whole class.
   */
  private static final String T = today();

  @Before
  public void setUp() throws InterruptedException {
    reset();
    FirebaseAuth.getInstance().signIn("u1");
  }

  private static Map<String, Object> task(Object... more) {
    // By default an item is an open plain task of u1 whose deadline was thirty days ago, so it
    // shows only when a test overrides the deadline or adds a final deadline.
    Map<String, Object> task = map("sysUsers", List.of("u1"), "assignedTo", List.of("u1"), "type", "task",
        "name", "n", "completed", false, "recurrencePattern", null, "deadline", daysFromToday(-30));
    // Later pairs replace the defaults, since putAll overwrites keys that are already there.
    task.putAll(map(more));
    return task;
  }

  private static Map<String, Object> recurring(String type, int startInDays, Object... patternFields) {
    Map<String, Object> pattern = map("recurrenceStartDate", daysFromToday(startInDays), "recurrenceType", type,
        "frequency", 1L, "recurrenceEndType", "never");
    pattern.putAll(map(patternFields));
    // Recurring items are all-day and follow a daily, never-ending pattern from the given day
    // offset, unless patternFields override these.
    return task("recurrencePattern", pattern, "allDay", true);
  }

  /** Today moved by whole calendar units, e.g. (Calendar.YEAR, -4). */
  private static String fromToday(int field, int amount) {
    // Calendar arithmetic keeps the day of the month: for example, today minus four years lands on
    // the same date, which a fixed count of days would miss around leap days.
    Calendar calendar = Calendar.getInstance();
    calendar.add(field, amount);
    return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
  }

  /** Fetches u1's tasks as the widget does and gives their document ids in order. */
  private static List<String> fetch() throws Exception {
    CompletableFuture<List<UserTask>> result = new CompletableFuture<>();
    // The listener may fire on another thread, and each callback either completes or fails the
    // future; the 1 is the widget id that the callbacks receive back.
    new Provider(context()).updateTimeline(context(), "u1", new UpdateTaskListListener() {
      @Override public void onUserNotAuthenticated(int id) { result.completeExceptionally(new AssertionError()); }
      @Override public void onTaskListFetched(List<UserTask> list, int id) { result.complete(list); }
      @Override public void onTaskListIsEmpty(int id) { result.complete(List.of()); }
      @Override public void onTaskFetchFailed(int id) { result.completeExceptionally(new AssertionError("failed")); }
    }, 1);
    List<String> ids = new ArrayList<>();
    // result.get waits up to ten seconds, and an empty fetch arrives as List.of() from
    // onTaskListIsEmpty.
    for (UserTask task : result.get(10, TimeUnit.SECONDS)) {
      ids.add(task.getDocId());
    }
    return ids;
  }

  @Test
  public void aSignedInUserGetsExactlyTodaysTasksInTheStoredThenTheDefaultOrder() throws Exception {
    put("whiteboardItems", "plainB", task("deadline", T, "name", "b"));
    put("whiteboardItems", "plainA", task("deadline", T, "name", "a"));
    put("whiteboardItems", "listed", task("deadline", T, "name", "z"));
    put("whiteboardItems", "tomorrow", task("deadline", daysFromToday(1)));
    put("whiteboardItems", "done", task("deadline", T, "completed", true));
    put("whiteboardItems", "someoneElse", task("deadline", T, "sysUsers", List.of("u2")));
    Map<String, Object> noPatternField = task("deadline", T);
    // With the recurrencePattern key removed, not set to null, the item is left out of the fetch,
    // as the expected list shows.
    noPatternField.remove("recurrencePattern");
    put("whiteboardItems", "noPatternField", noPatternField);
    Map<String, Object> habit = recurring("day", -2);
    habit.put("type", "habit");
    put("whiteboardItems", "habit", habit);
    put("whiteboardItems", "rec", recurring("day", -2));
    put("whiteboardItems", "final", task("finalDeadline", T + "T12:00:00.000Z"));
    // Today's stored order: "unknown" matches no item and 7L is not a string, so both are skipped;
    // final+finalDeadline and listed lead in this order.
    put("users", "u1", map(T, Arrays.asList("final+finalDeadline", "unknown", 7L, "listed")));

    // tomorrow, done and someoneElse are dropped for their date, completion and membership; the
    // rest follow the default order: plain tasks by name, then recurring, then habit.
    assertEquals(List.of("final+finalDeadline", "listed", "plainA", "plainB", "rec_" + T, "habit_" + T), fetch());
  }

  @Test
  public void eachRecurrenceTypeShowsOnlyOnItsDay() throws Exception {
    // DAY_OF_WEEK runs from 1 for Sunday, so this gives 0 for Sunday through 6 for Saturday, the
    // numbering that daysOfWeek is given in.
    int weekday = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) - 1;
    // Every third day from 15 days ago: 15 is a multiple of 3, so today is an occurrence.
    put("whiteboardItems", "dayOn", recurring("day", -15, "frequency", 3L));
    // From 16 days ago, every third day falls on days 15 and 18 after the start, that is yesterday
    // and two days ahead, never today.
    put("whiteboardItems", "dayRoundedToYesterday", recurring("day", -16, "frequency", 3L));
    put("whiteboardItems", "weekOn", recurring("week", -7, "daysOfWeek", List.of((long) weekday)));
    // (weekday + 1) % 7 is tomorrow's weekday and wraps Saturday's 6 to Sunday's 0.
    put("whiteboardItems", "weekOff", recurring("week", -7, "daysOfWeek", List.of((long) (weekday + 1) % 7)));
    // 48 calendar months back has today's day of the month; this start date replaces the offset 0.
    put("whiteboardItems", "monthOn", recurring("month", 0, "recurrenceStartDate", fromToday(Calendar.MONTH, -48)));
    // A monthly pattern from yesterday keeps yesterday's day of the month, which is not today's.
    put("whiteboardItems", "monthOff", recurring("month", -1));
    put("whiteboardItems", "yearOn", recurring("year", 0, "recurrenceStartDate", fromToday(Calendar.YEAR, -4)));
    // The first anniversary of a start 364 days ago lies after today.
    put("whiteboardItems", "yearOff", recurring("year", -364));
    // The end date two days ago stops the series before today.
    put("whiteboardItems", "ended", recurring("day", -10, "recurrenceEndType", "date",
        "recurrenceEndDate", daysFromToday(-2)));
    // The current pattern starts tomorrow, but the older pattern in pastRecurrencePatterns, daily
    // from ten days ago, still yields today's occurrence.
    Map<String, Object> past = recurring("day", 1);
    past.put("pastRecurrencePatterns", List.of(map("recurrenceStartDate", daysFromToday(-10),
        "recurrenceType", "day", "frequency", 1L, "recurrenceEndType", "never")));
    put("whiteboardItems", "pastPattern", past);

    assertEquals(Set.of("dayOn_" + T, "weekOn_" + T, "monthOn_" + T, "yearOn_" + T, "pastPattern_" + T),
        new HashSet<>(fetch()));
  }

  /** The dates a pattern gives from one day to another, both whole days, in the device's zone. */
  private static List<String> dates(String type, String monthMode, String start, String from, String to)
      throws Exception {
    // The range runs from the first second of the from day to the last second of the to day, so
    // both end days count.
    SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return new Provider(context()).generateRecurrentDates(new RecurrencePattern(start, "never", null, 1L, type,
        monthMode, null), time.parse(from + " 00:00:00"), time.parse(to + " 23:59:59"), null);
  }

  @Test
  public void recurrencesKeepTheirCalendarDaysWestOfUtcAcrossDaylightSavingAndLeapDays() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    // New York lies west of UTC and switches to daylight saving in March, so a calendar day read
    // as a UTC instant would land on the day before.
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    try {
      // A daily pattern that started in June still gives whole December days after the clocks went
      // back.
      assertEquals(List.of("2026-12-16", "2026-12-17", "2026-12-18"),
          dates("day", null, "2026-06-01", "2026-12-16", "2026-12-18"));
      // In month mode "day" the pattern repeats on the same day of the month, the 15th.
      assertEquals(List.of("2026-01-15", "2026-02-15", "2026-03-15", "2026-04-15", "2026-05-15", "2026-06-15"),
          dates("month", "day", "2026-01-15", "2026-01-01", "2026-06-30"));
      // In mode weekDay, 2026-01-20 is January's third Tuesday, so each month gives its third
      // Tuesday, for example 2026-02-17.
      assertEquals(List.of("2026-01-20", "2026-02-17", "2026-03-17", "2026-04-21", "2026-05-19", "2026-06-16"),
          dates("month", "weekDay", "2026-01-20", "2026-01-01", "2026-06-30"));
      // In mode lastWeekDay, 2026-01-27 is January's last Tuesday, so each month gives its last
      // Tuesday, for example 2026-03-31.
      assertEquals(List.of("2026-01-27", "2026-02-24", "2026-03-31", "2026-04-28", "2026-05-26", "2026-06-30"),
          dates("month", "lastWeekDay", "2026-01-27", "2026-01-01", "2026-06-30"));
      // April's third Tuesday is the 21st, so a one-day range on the 20th gives nothing.
      assertEquals(List.of(), dates("month", "weekDay", "2026-01-20", "2026-04-20", "2026-04-20"));
      // A one-day range that is exactly an occurrence includes it.
      assertEquals(List.of("2026-02-24"), dates("month", "lastWeekDay", "2026-01-27", "2026-02-24", "2026-02-24"));
      // The yearly pattern keeps March 1 across the leap year 2024.
      assertEquals(List.of("2023-03-01", "2024-03-01", "2025-03-01", "2026-03-01"),
          dates("year", null, "2023-03-01", "2023-01-01", "2026-12-31"));
      for (String time : List.of("2026-03-05T14:30:00.000Z", "2026-03-04T14:30:00.000Z")) {
        // 14:30 UTC is 09:30 in New York before daylight saving starts, that is 9 × 60 + 30 = 570
        // minutes; whether recurrenceTime's date is the 5th or the 4th does not change it.
        assertEquals(570, new Provider(context()).getDefaultRecurrenceTimeDiff(map("allDay", false,
            "recurrenceTime", time, "recurrencePattern", map("recurrenceStartDate", "2026-03-05"))));
      }
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void exceptionsMoveDeleteAndCompleteOccurrences() throws Exception {
    String yesterday = daysFromToday(-1);
    Map<String, Object> moved = recurring("day", -5);
    // Today's occurrence is moved to tomorrow, so it leaves today.
    moved.put("recurrenceExceptions", map(T, map("date", daysFromToday(1))));
    put("whiteboardItems", "movedOut", moved);
    Map<String, Object> deleted = recurring("day", -5);
    // Today's occurrence is marked deleted.
    deleted.put("recurrenceExceptions", map(T, map("deleted", true)));
    put("whiteboardItems", "deleted", deleted);
    Map<String, Object> completed = recurring("day", -5);
    // Today's occurrence is already completed, so it is not shown.
    completed.put("recurrenceExceptions", map(T, map("completed", true)));
    put("whiteboardItems", "completed", completed);
    Map<String, Object> movedIn = recurring("day", 1);
    // The pattern starts tomorrow, but the exception keyed by yesterday moves that date to today;
    // the id keeps the original date, giving movedIn_ plus yesterday's date.
    movedIn.put("recurrenceExceptions", map(yesterday, map("date", T)));
    put("whiteboardItems", "movedIn", movedIn);

    assertEquals(List.of("movedIn_" + yesterday), fetch());
  }

  @Test
  public void finalDeadlinesCountOnlyWithinToday() throws Exception {
    put("whiteboardItems", "today", task("finalDeadline", T + "T12:00:00.000Z"));
    put("whiteboardItems", "tomorrow", task("finalDeadline", daysFromToday(1) + "T12:00:00.000Z"));
    put("whiteboardItems", "yesterday", task("finalDeadline", daysFromToday(-1) + "T12:00:00.000Z"));
    put("whiteboardItems", "done", task("finalDeadline", T + "T12:00:00.000Z", "completed", true));

    // Only the open item whose final deadline falls today appears; tomorrow, yesterday and the
    // completed one are all dropped.
    assertEquals(List.of("today+finalDeadline"), fetch());
  }

  @Test
  public void isAssignedToMeFollowsDeletionAssigneesAndSoleOwnership() {
    assertTrue(HelperFunctions.isAssignedToMe(map("assignedTo", List.of("u1")), "u1"));
    // A deleted item does not count, even when u1 is assigned to it.
    assertFalse(HelperFunctions.isAssignedToMe(map("assignedTo", List.of("u1"), "deleted", true), "u1"));
    // With roles and no assignedTo, an owner counts when the other member is a guest but not when
    // that member is a viewer.
    assertTrue(HelperFunctions.isAssignedToMe(map("roles", map("u1", "owner", "u2", "guest")), "u1"));
    assertFalse(HelperFunctions.isAssignedToMe(map("roles", map("u1", "owner", "u2", "viewer")), "u1"));
    // A collaborator role alone does not count.
    assertFalse(HelperFunctions.isAssignedToMe(map("roles", map("u1", "collaborator")), "u1"));
    assertFalse(HelperFunctions.isAssignedToMe(map("assignedTo", List.of("u2")), "u1"));
  }

  private static UserTask userTask(String docId, String type, boolean recurring, String text) {
    UserTask task = new UserTask();
    task.setDocId(docId);
    task.setTaskType(type);
    task.setRecurranceTask(recurring);
    task.setText(text);
    return task;
  }

  @Test
  public void theDefaultOrderIsPlainRecurringHabitThenTextThenId() {
    List<UserTask> tasks = List.of(userTask("h", "habit", true, "a"), userTask("r", "task", true, "a"),
        userTask("y", "task", false, "same"), userTask("x", "task", false, "same"),
        userTask("b", "task", false, "B"), userTask("a", "task", false, "a"));
    List<String> ids = new ArrayList<>();
    // The stored order names "h" twice and the result repeats it, so each stored entry yields a
    // row; h is then not placed again in the default order.
    for (UserTask task : new Provider(context()).sortTasksByDaySortOrder(tasks, map(T, List.of("h", "h")), T)) {
      ids.add(task.getDocId());
    }
    // After the stored entries: plain tasks by text without regard to case (a before B), the same
    // text ordered by id (x before y), then the recurring r.
    assertEquals(List.of("h", "h", "a", "b", "x", "y", "r"), ids);
  }

  @Test
  public void parseDate2ReadsDatesAndIsoTimestampsAndFormatDate2WritesDates() throws Exception {
    // The expected value is parsed in UTC, so it does not depend on the device's zone.
    SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    iso.setTimeZone(TimeZone.getTimeZone("UTC"));
    // An ISO timestamp with milliseconds and Z is read as that UTC instant; a bare date is read as
    // local midnight.
    assertEquals(iso.parse("2026-03-05T10:15:30Z"), HelperFunctions.parseDate2("2026-03-05T10:15:30.000Z"));
    assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-05"), HelperFunctions.parseDate2("2026-03-05"));
    // Other formats and null both give null and do not throw.
    assertNull(HelperFunctions.parseDate2("05/03/2026"));
    assertNull(HelperFunctions.parseDate2(null));
    assertEquals("2026-03-05", HelperFunctions.formatDate2(HelperFunctions.parseDate2("2026-03-05")));
  }

  @Test
  public void aLoggedErrorLandsInTheErrorsCollection() throws Exception {
    Exception boom = new Exception("boom");
    new Provider(context()).logErrorToFirebase(boom, "while testing");

    Map<String, Object> error = FirebaseFirestore.getInstance().collection("errors").get().getResult()
        .iterator().next().getData();
    assertEquals("boom", error.get("errorMessage"));
    // errorCode holds the exception's hashCode.
    assertEquals(boom.hashCode(), error.get("errorCode"));
    assertEquals("while testing", error.get("context"));
    assertTrue(error.get("timestamp") instanceof Date);
  }

  @Test
  public void theTaskStoreKeepsTasksAndReplacesThemById() {
    UserTask first = userTask("d1", "task", false, "first");
    UserTask second = userTask("d2", "habit", true, "second");
    UserTask.saveToStore(context(), List.of(first, second));

    first.setText("renamed");
    // The stored first entry later reads back with the new text and done state at its original
    // position, so this call stores the whole task by id.
    first.setStatus(context(), true);
    // A fresh task has an id not yet in the store, so it is appended and the store holds three
    // entries.
    new UserTask().addOrUpdate(context());

    List<UserTask> stored = UserTask.getFromStore(context());
    assertEquals(3, stored.size());
    assertEquals(first.getId(), stored.get(0).getId());
    assertEquals("renamed", stored.get(0).getText());
    assertTrue(stored.get(0).isDone());
    assertNotNull(stored.get(0).getDoneDate());
    assertEquals("second", stored.get(1).getText());
    assertTrue(stored.get(1).isRecurranceTask());

    String unreadable = "[{\"id\":\"old\",\"creationDate\":\"17.12.2026 10:00\",\"text\":\"kept\"}]";
    context().getSharedPreferences("whiteboard_tasks", 0).edit().putString("tasks", unreadable).commit();
    // When the stored list cannot be read back, addOrUpdate throws IllegalStateException.
    assertThrows(IllegalStateException.class, () -> new UserTask().addOrUpdate(context()));
    // The failed call leaves the stored string exactly as it was.
    assertEquals(unreadable, context().getSharedPreferences("whiteboard_tasks", 0).getString("tasks", ""));
  }
}
