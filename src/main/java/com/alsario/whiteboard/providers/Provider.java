package com.alsario.whiteboard.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.alsario.whiteboard.helper.FirestoreHelper;
import com.alsario.whiteboard.helper.HelperFunctions;
import com.alsario.whiteboard.interfaces.RecurrenceCallback;
import com.alsario.whiteboard.interfaces.UpdateTaskListListener;
import com.alsario.whiteboard.model.RecurrencePattern;
import com.alsario.whiteboard.model.UserTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Provider implements RecurrenceCallback {
    public String TAG = "checkWidgetinAndorid";
    private volatile boolean isFetching = false;
    private final FirebaseFirestore db;
    private final FirebaseAuth auth;
    private final SharedPreferences sharedPreferences;

    public Provider(Context context) {
        this.db = FirestoreHelper.getFirestoreInstance();  // Firebase initialization
        this.auth = FirebaseAuth.getInstance();  // Firebase Auth initialization
        this.sharedPreferences = context.getSharedPreferences("group.com.idealist.whiteboard", Context.MODE_PRIVATE);
    }

    public void updateTimeline(Context context, String uid, UpdateTaskListListener listener, int taskCount) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("group.com.idealist.whiteboard", Context.MODE_PRIVATE);
        boolean isUserLoggedIn = sharedPrefs.getBoolean("isUserLoggedIn", false);
        // A call made while a fetch is running is dropped, not queued.
        if (!isFetching) {
            fetchAndSortTasks(uid, listener, taskCount);
        }
    }

    // Fetch tasks and sort based on user preferences
    public void fetchAndSortTasks(String uid, UpdateTaskListListener listener, int taskCount) {
        // Set before the worker starts and cleared in finally, so a failed fetch does not block
        // later refreshes.
        isFetching = true;
        // The listener is called on this worker thread, not on the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                List<UserTask> fetchedTasks = getDataFromFirebase();
                if (fetchedTasks != null && !fetchedTasks.isEmpty()) {
                    // Fetch the user's sorting preference
                    Map<String, Object> userDocument = fetchUserDocument(uid);
                    // Today's custom order is stored under the local date in "yyyy-MM-dd", so this
                    // string must match the field names in the user document.
                    String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

                    List<UserTask> sortedTasks = fetchedTasks;
                    // A missing user document leaves the fetched order unchanged.
                    if (userDocument != null) {
                        sortedTasks = sortTasksByDaySortOrder(fetchedTasks, userDocument, todayDate);
                    }
                    listener.onTaskListFetched(sortedTasks, taskCount); // Pass the task list and count
                } else {
                    listener.onTaskListIsEmpty(taskCount); // Pass the count when no tasks are available
                }
            } catch (Exception e) {
                // Any failure lands here and is reported through onTaskFetchFailed. This includes
                // having no signed-in user and an interrupted wait in fetchUserDocument.
                e.printStackTrace();
                listener.onTaskFetchFailed(taskCount); // In case of error, report the failure with the count
            } finally {
                isFetching = false;
            }
        });
        // The worker ends once the fetch is done.
        executor.shutdown();
    }

// Fetch user document containing the sorting rules
    public Map<String, Object> fetchUserDocument(String uid) {
        // One-element arrays let the lambda hand back results, since captured locals must be
        // effectively final.
        final Map<String, Object>[] userData = new Map[]{null};
        final Exception[] fetchException = new Exception[1];

        // Tasks.await throws when called on the main thread, so the wait runs on a new thread.
        // join still blocks the caller until that thread ends.
        Thread thread = new Thread(() -> {
            try {
                // Synchronously fetch the user document
                DocumentSnapshot userDocument = Tasks.await(db.collection("users").document(uid).get());

                // A missing document returns null rather than failing.
                if (userDocument.exists()) {
                    userData[0] = userDocument.getData();
                }
            } catch (Exception e) {
                fetchException[0] = e;  // Store the exception in case of failure
            }
        });

        thread.start();
        try {
            thread.join();  // Wait for the thread to complete
        } catch (InterruptedException e) {
            throw new RuntimeException("Thread interrupted while waiting for user document", e);
        }

        // Handle any errors that occurred during the fetch
        if (fetchException[0] != null) {
            // Log the error
            logErrorToFirebase(fetchException[0], "Failed to fetch user document");
            // The failure is logged to Firestore, then rethrown wrapped so the caller sees an
            // unchecked exception.
            throw new RuntimeException(fetchException[0]);
        }

        // Return the document data
        return userData[0];  // Return the data fetched
    }

    /**
     * Tasks listed under todayDate in the user document come first, in the listed order, and the
     * rest follow in default order. Ids with no matching task and non-string entries are ignored.
     * An id listed twice places its task twice.
     */
    public List<UserTask> sortTasksByDaySortOrder(List<UserTask> tasks, Map<String, Object> userDocument, String todayDate) {
        if (tasks == null || tasks.isEmpty()) {
            return new ArrayList<>();  // If there are no tasks, return an empty list
        }

        List<String> sortedIds = new ArrayList<>();
        // Retrieve the sorted task IDs from the user document using today's date
        if (userDocument != null && userDocument.containsKey(todayDate)) {
            Object sortedIdsObject = userDocument.get(todayDate);
            if (sortedIdsObject instanceof List) {
                List<?> sortedIdsList = (List<?>) sortedIdsObject;
                for (Object obj : sortedIdsList) {
                    if (obj instanceof String) {
                        sortedIds.add((String) obj);
                    }
                }
            }
        }

        // Separate the tasks into sorted and unsorted categories
        List<UserTask> sortedTasks = new ArrayList<>();
        List<UserTask> unsortedTasks = new ArrayList<>();

        // First step: Sort tasks based on the user's custom sort order
        for (String taskId : sortedIds) {
            for (UserTask task : tasks) {
                if (getFullTaskID(task).equals(taskId)) {
                    sortedTasks.add(task);  // Add to sortedTasks in the custom order
                    break;
                }
            }
        }

        // Second step: Collect tasks that are not in the custom sort order (unsorted tasks)
        for (UserTask task : tasks) {
            if (!sortedIds.contains(getFullTaskID(task))) {
                unsortedTasks.add(task);  // Add to unsortedTasks
            }
        }

        // Third step: Sort unsorted tasks using the default sorting logic
        Collections.sort(unsortedTasks, new Comparator<UserTask>() {
            @Override
            public int compare(UserTask task1, UserTask task2) {
                return defaultTaskListSorting(task1, task2);  // Default sorting for unsorted tasks
            }
        });

        // Final step: Combine sorted tasks (by user preference) and unsorted tasks (by default sorting)
        List<UserTask> finalTasks = new ArrayList<>();
        finalTasks.addAll(sortedTasks);  // Add sorted tasks first
        finalTasks.addAll(unsortedTasks);  // Append unsorted tasks after

        return finalTasks;  // Return the combined list of sorted and unsorted tasks
    }

    private String getFullTaskID(UserTask task) {
        return task.getDocId();
    }

    // Plain tasks first, then recurring tasks, then habits; ties broken by text and document id
    private int defaultTaskListSorting(UserTask first, UserTask second) {
        boolean isPlainFirst = "task".equals(first.getTaskType()) && !first.isRecurranceTask();
        boolean isPlainSecond = "task".equals(second.getTaskType()) && !second.isRecurranceTask();
        if (isPlainFirst != isPlainSecond) {
            return isPlainFirst ? -1 : 1;
        }

        boolean isRecurringFirst = "task".equals(first.getTaskType()) && first.isRecurranceTask();
        boolean isRecurringSecond = "task".equals(second.getTaskType()) && second.isRecurranceTask();
        if (isRecurringFirst != isRecurringSecond) {
            return isRecurringFirst ? -1 : 1;
        }

        boolean isHabitFirst = "habit".equals(first.getTaskType());
        boolean isHabitSecond = "habit".equals(second.getTaskType());
        if (isHabitFirst != isHabitSecond) {
            return isHabitFirst ? -1 : 1;
        }

        // Text must be non-null here. Texts equal apart from case compare as 0 and never reach the
        // id tiebreak.
        if (!TextUtils.equals(first.getText(), second.getText())) {
            return first.getText().compareToIgnoreCase(second.getText());
        }

        String firstId = first.getDocId();
        String secondId = second.getDocId();
        if (!TextUtils.equals(firstId, secondId)) {
            return firstId.compareToIgnoreCase(secondId);
        }

        return 0;
    }

    private String getTodayDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date todayDate = new Date();
        return dateFormat.format(todayDate);
    }

    // This method fetches tasks from Firebase
    public List<UserTask> getDataFromFirebase() throws ExecutionException, InterruptedException{

        FirebaseFirestore db = FirestoreHelper.getFirestoreInstance();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Throws when no user is signed in, and fetchAndSortTasks reports that as a failed fetch.
        String uid = auth.getCurrentUser().getUid();
        CollectionReference collectionReference = db.collection("whiteboardItems");
        String todayDate = getTodayDate();
        List<UserTask> taskList = new ArrayList<>();  // Use a List for final task list
        Set<String> taskIds = new HashSet<>();  // Set to ensure uniqueness
        // 1. Fetch tasks with today's deadline that are not completed and no recurrencePattern
        QuerySnapshot todayDeadlineTasksSnapshot = Tasks.await(
                collectionReference
                        .whereArrayContains("sysUsers", uid)
                        .whereEqualTo("deadline", todayDate)
                        .whereEqualTo("completed", false)
                        .whereEqualTo("recurrencePattern",null)  // Ensure no recurrence
                        .get()
        );
        // The query above matches only documents that store recurrencePattern as null; documents
        // without the field are not returned.
        for (DocumentSnapshot document : todayDeadlineTasksSnapshot) {
            Map<String, Object> taskData = document.getData();
            if (HelperFunctions.isAssignedToMe(taskData, uid)) {
                String name = (String) taskData.get("name");
                String type = (String) taskData.get("type");
                Boolean completed = (Boolean) taskData.get("completed");
                UserTask task = new UserTask();
                // Each fetch assigns a fresh random id. docId is the stable key used for ordering
                // and de-duplication.
                task.setId(UUID.randomUUID().toString());
                task.setDocId(document.getId());
                task.setCreationDate(new Date());
                task.setText(name);
                task.setTaskType(type);
                task.setDone(completed);

                taskList.add(task);
                taskIds.add(task.getDocId());
            }
        }


        // 2. Fetch recurrence tasks assigned to me and within today's range
        Date todayStart = getTodayStartDate();
        Date todayEnd = getTodayEndDate();

        QuerySnapshot recurrenceTasksSnapshot = Tasks.await(
                collectionReference
                        .whereArrayContains("sysUsers", uid)
                        .whereNotEqualTo("recurrencePattern", null)
                        .whereIn("type", Arrays.asList("task", "habit"))
                        .get()
        );
        for (QueryDocumentSnapshot doc : recurrenceTasksSnapshot) {
            Map<String, Object> taskData = doc.getData();

            if (HelperFunctions.isAssignedToMe(taskData, uid)) {
                // Passing this as the callback makes generateRecurrentDates stop at the first date
                // it reaches inside the window, because onDateGenerated always returns true. Each pattern then
                // contributes at most one generated date, and exception keys are added on top.
                List<Map<String, Object>> occurrences = generateRecurrences(doc.getId(), taskData, todayStart, todayEnd, this, false);

                for (Map<String, Object> occurrence : occurrences) {
                    String name = (String) occurrence.get("name");
                    String type = (String) occurrence.get("type");
                    Boolean completed = (Boolean) occurrence.get("completed");
                    String occurrenceId = (String) occurrence.get("occurrenceId");

                    // Only include non-completed occurrences
                    if (!Boolean.TRUE.equals(completed)) {
                        UserTask task = new UserTask();
                        task.setId(UUID.randomUUID().toString());
                        task.setDocId(doc.getId()+"_"+occurrenceId);
                        task.setCreationDate(new Date());
                        task.setText(name);
                        task.setTaskType(type);
                        task.setRecurranceTask(true);
                        task.setDone(Boolean.TRUE.equals(completed));
                        taskList.add(task);
                        taskIds.add(task.getDocId());
                    }
                }
            }
        }


        // 3. Fetch tasks with finalDeadline as today and not completed
        QuerySnapshot todayFinalDeadlineTasksSnapshot = Tasks.await(
                collectionReference
                        .whereArrayContains("sysUsers", uid)
                        .whereGreaterThanOrEqualTo("finalDeadline", getTodayStartDateISO())
                        .whereLessThanOrEqualTo("finalDeadline", getTodayEndDateISO())
                        .whereEqualTo("completed", false)
                        .get()
        );

        for (DocumentSnapshot document : todayFinalDeadlineTasksSnapshot) {
            Map<String, Object> taskData = document.getData();
            if (HelperFunctions.isAssignedToMe(taskData, uid)) {  // Check if assigned to me

                String name = (String) taskData.get("name");
                String type = (String) taskData.get("type");
                String finalDeadline = (String) taskData.get("finalDeadline");
                Boolean completed = (Boolean) taskData.get("completed");

                // The suffix keeps this entry distinct from a plain or recurring entry for the
                // same document.
                String docId = document.getId() + "+finalDeadline";
                String tomorrowDate = getTomorrowDate();

                // Skip only when tomorrow's date sorts before today's end and equals the finalDeadline
                if (tomorrowDate.compareTo(getTodayEndDateISO()) >= 0 || !tomorrowDate.equals(finalDeadline)) {
                    UserTask task = new UserTask();
                    task.setId(UUID.randomUUID().toString());
                    task.setDocId(docId);
                    task.setCreationDate(new Date());
                    task.setText(name);
                    task.setTaskType(type);
                    task.setDone(Boolean.TRUE.equals(completed));
                    task.setFinalDeadline(true);
                    taskList.add(task);
                    taskIds.add(task.getDocId());
                }
            }
        }

        // Both sides are compared as plain strings, so an ISO value that shares the "yyyy-MM-dd"
        // prefix sorts after the bare date. The UTC start of the local day keeps today's date only
        // at UTC or west of it. At UTC−5, local midnight is "T05:00:00.000Z" of the same day and
        // this extra query runs. At UTC+2 it is "T22:00:00.000Z" of the previous day and the query
        // is skipped.
        if (getTodayStartDateISO().compareTo(todayDate) > 0) {
            QuerySnapshot todayFinalDeadlineTasksSnapshotYesterday = Tasks.await(
                    collectionReference
                            .whereArrayContains("sysUsers", uid)
                            .whereEqualTo("finalDeadline", todayDate)
                            .whereEqualTo("completed", false)
                            .get()
            );

            for (DocumentSnapshot document : todayFinalDeadlineTasksSnapshotYesterday) {
                Map<String, Object> taskData = document.getData();
                if (HelperFunctions.isAssignedToMe(taskData, uid)) {
                    String name = (String) taskData.get("name");
                    String type = (String) taskData.get("type");
                    Boolean completed = (Boolean) taskData.get("completed");

                    String docId = document.getId() + "+finalDeadline";
                    UserTask task = new UserTask();
                    task.setId(UUID.randomUUID().toString());
                    task.setDocId(docId);
                    task.setCreationDate(new Date());
                    task.setText(name);
                    task.setTaskType(type);
                    task.setDone(Boolean.TRUE.equals(completed));
                    task.setFinalDeadline(true);
                    taskList.add(task);
                    taskIds.add(task.getDocId());
                }
            }
        }

        // Keep one task per document id
        List<UserTask> finalTaskList = new ArrayList<>();
        for (String id : taskIds) {
            for (UserTask task : taskList) {
                if (task.getDocId().equals(id)) {
                    finalTaskList.add(task);
                    break;
                }
            }
        }

        // Return the final list of tasks
        return finalTaskList;
    }



    // Helper methods to get today's dates
    public String getTodayStartDateISO() {
        // Local midnight is rendered in UTC with milliseconds and a "Z" suffix. At UTC+2 this
        // reads "T22:00:00.000Z" on the previous calendar day. The finalDeadline range query
        // compares these as strings, so stored values must use the same layout to fall inside the
        // range.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);

        // Format the Date to an ISO 8601 string in UTC
        Date startDate = startCalendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(startDate);
    }

    public String getTodayEndDateISO() {
        // Same as the start value but for local 23:59:59.999, so the pair spans one local day in
        // UTC terms.
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endCalendar.set(Calendar.MINUTE, 59);
        endCalendar.set(Calendar.SECOND, 59);
        endCalendar.set(Calendar.MILLISECOND, 999);

        // Format the Date to an ISO 8601 string in UTC
        Date endDate = endCalendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(endDate);
    }

    public Date getTodayStartDate() {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);
        return startCalendar.getTime();
    }

    public String getTomorrowDate() {
        // Gives local time at 23:59:59 tomorrow, without milliseconds and with the local offset,
        // e.g. "…T23:59:59+02:00". Its layout differs from the UTC strings of getTodayEndDateISO.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1); // Add one day to get tomorrow's date
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    public String getYesterdayDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1); // Subtract one day to get yesterday's date
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    public Date getTodayEndDate() {
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endCalendar.set(Calendar.MINUTE, 59);
        endCalendar.set(Calendar.SECOND, 59);
        endCalendar.set(Calendar.MILLISECOND, 0);
        return endCalendar.getTime();
    }


    /**
     * Fire-and-forget: the write result is only logged, and callers do not wait for it. errorCode
     * is the exception object's hashCode, which differs between instances.
     */
    public void logErrorToFirebase(Exception e, String context) {
        FirebaseFirestore db = FirestoreHelper.getFirestoreInstance();

        Map<String, Object> errorData = new HashMap<>();
        errorData.put("errorMessage", e.getLocalizedMessage());
        errorData.put("errorCode", e.hashCode());
        errorData.put("context", context);  // Additional context info
        errorData.put("timestamp", FieldValue.serverTimestamp());  // Timestamp of when the error occurred

        // Store the error in a Firestore collection
        db.collection("errors")
                .add(errorData)
                .addOnSuccessListener(documentReference ->
                        Log.d("Firebase", "Error logged successfully"))
                .addOnFailureListener(error ->
                        Log.e("Firebase", "Error adding document", error));
    }

    public List<Map<String, Object>> generateRecurrences(String itemId, Map<String, Object> item, Date startDate, Date endDate, RecurrenceCallback callback, boolean showDeleted) {


        List<Map<String, Object>> recurrentItems = new ArrayList<>();

        // Check if the item has a recurrence pattern
        Boolean allDay = getBoolean(item.get("allDay"));
        Object recurrencePatternObj = item.get("recurrencePattern");

        // Check if allDay is not null and recurrencePattern exists
        if (!(recurrencePatternObj instanceof Map) || allDay == null) {
            return recurrentItems;  // Return empty list if no recurrence pattern or allDay is null
        }

        // Cast recurrencePatternObj to a Map
        Map<String, Object> recurrencePattern = (Map<String, Object>) recurrencePatternObj;

        // Get past recurrence patterns and exceptions
        List<Map<String, Object>> pastRecurrencePatterns = getListOfMap(item.get("pastRecurrencePatterns"));
        Map<String, Map<String, Object>> recurrenceExceptions = getMapOfMap(item.get("recurrenceExceptions"));

        List<Map<String, Object>> allRecurrencePatterns = getAllRecurrencePatterns(recurrencePattern, pastRecurrencePatterns);

        // If no recurrence patterns are found, return an empty list
        if (allRecurrencePatterns == null || allRecurrencePatterns.isEmpty()) {
            return recurrentItems;
        }

        Set<String> allRecurrentDates = new HashSet<>();

        for (Map<String, Object> itemRecurrence : allRecurrencePatterns) {
            // getOrDefault falls back to the item's deadline only when the key is absent. A key
            // stored with a null value yields null, and the pattern is skipped.
            Object recurrenceStartDate = itemRecurrence.getOrDefault("recurrenceStartDate", item.get("deadline"));
            if (recurrenceStartDate == null) {
                continue;  // Skip if no start date is found
            }

            try {
                // Create RecurrencePattern for the current pattern and generate dates
                RecurrencePattern pattern = new RecurrencePattern(
                        getString(recurrenceStartDate),
                        getString(itemRecurrence.get("recurrenceEndType")),
                        getString(itemRecurrence.get("recurrenceEndDate")),
                        getLong(itemRecurrence.get("frequency")),
                        getString(itemRecurrence.get("recurrenceType")),
                        getString(itemRecurrence.get("monthMode")),
                        getIntList(itemRecurrence.get("daysOfWeek"))
                );

                List<String> generatedDates = generateRecurrentDates(pattern, startDate, endDate, callback);
                if (generatedDates != null) {
                    allRecurrentDates.addAll(generatedDates);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Include exception dates that fall within the range
            if (recurrenceExceptions != null) {
                for (String exceptionKey : recurrenceExceptions.keySet()) {
                    Map<String, Object> exceptionData = recurrenceExceptions.get(exceptionKey);
                    Date exception = HelperFunctions.parseDate2(getString(exceptionData.get("date")));
                    if (exception != null && isDateBetween(exception, startDate, endDate)) {
                        allRecurrentDates.add(exceptionKey);  // Include exception date
                    }
                }
            }
        }

        // If no recurrent dates were generated, return an empty list
        if (allRecurrentDates.isEmpty()) {
            return recurrentItems;
        }

        // Get the default recurrence time difference for the item
        int defaultRecurrenceTimeDiff = getDefaultRecurrenceTimeDiff(item);

        // Iterate through each generated date and create items for each occurrence
        for (String generatedDate : allRecurrentDates) {
            // The occurrence id is "<itemId>_<generated date>". This matches the docId that
            // getDataFromFirebase builds for recurring tasks.
            String occurrenceId = itemId + "_" + generatedDate;

            Map<String, Object> recurrenceException = recurrenceExceptions != null ? recurrenceExceptions.get(generatedDate) : null;
            Boolean exceptionDeleted = recurrenceException != null ? getBoolean(recurrenceException.get("deleted")) : null;
            if (exceptionDeleted != null && exceptionDeleted && !showDeleted) {
                continue;  // Skip deleted exceptions unless showDeleted is true
            }

            String exceptionDate = recurrenceException != null ? getString(recurrenceException.get("date")) : null;
            // A 10-character exception date is a bare "yyyy-MM-dd" value and marks the occurrence
            // as all-day even when the item is not.
            boolean occurrenceAllDay = (exceptionDate != null && exceptionDate.length() == 10) || allDay;

            String date = generatedDate;
            // Calculate the occurrence date
            if (!occurrenceAllDay && exceptionDate == null) {
                Date newDate = HelperFunctions.parseDate2(generatedDate);
                if (newDate != null) {
                    // Timed occurrences without an exception date are shifted by the default
                    // offset. An offset of 570 minutes adds 9 h 30 min (570 × 60 × 1000 =
                    // 34,200,000 ms).
                    date = HelperFunctions.formatDate2(new Date(newDate.getTime() + (defaultRecurrenceTimeDiff * 60 * 1000L)));
                }
            }

            // An exception that moved its occurrence outside the window is dropped, even when the
            // generated date itself lies inside the window.
            if (exceptionDate != null && (HelperFunctions.parseDate2(exceptionDate) == null || !isDateBetween(
                    HelperFunctions.parseDate2(exceptionDate), startDate, endDate))) {
                continue;  // Skip if the exception date is outside the range
            }

            // Create item occurrence map
            Map<String, Object> recurrentItem = new HashMap<>(item);
            recurrentItem.put("completed", false);
            recurrentItem.put("date", date);
            recurrentItem.put("allDay", occurrenceAllDay);
            recurrentItem.put("parentItemId", itemId);
            recurrentItem.put("whiteboardItemId", itemId);
            recurrentItem.put("occurrenceId", generatedDate);
            recurrentItem.put("id", occurrenceId);
            recurrentItem.put("isRecurrenceItem", true);

            // Merge exception data if present
            if (recurrenceException != null) {
                // Exception fields are written last, so they override the defaults set above,
                // including "completed", "date" and "allDay". This is why callers still check
                // "completed" after generation.
                recurrentItem.putAll(recurrenceException);
            }

            recurrentItems.add(recurrentItem);  // Add recurring item occurrence to the list
        }

        return recurrentItems;
    }

    // Converts Object to Boolean
    private Boolean getBoolean(Object obj) {
        // Only real Boolean values count; a string such as "true" yields null.
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        return null;
    }

    // Helper method to convert Object to String
    private String getString(Object obj) {
        return obj != null ? String.valueOf(obj) : null;
    }

    // Helper method to convert Object to Long
    private Long getLong(Object obj) {
        return obj instanceof Number ? ((Number) obj).longValue() : null;
    }

    // Helper method to convert Object to List<Map<String, Object>>
    private List<Map<String, Object>> getListOfMap(Object obj) {
        if (obj instanceof List) {
            return (List<Map<String, Object>>) obj;
        }
        return null;
    }

    // Helper method to convert Object to Map<String, Map<String, Object>>
    private Map<String, Map<String, Object>> getMapOfMap(Object obj) {
        if (obj instanceof Map) {
            return (Map<String, Map<String, Object>>) obj;
        }
        return null;
    }

    // Helper method to convert Object to List<Integer>
    private List<Integer> getIntList(Object obj) {
        if (obj instanceof List) {
            List<?> rawList = (List<?>) obj;
            List<Integer> intList = new ArrayList<>();
            for (Object element : rawList) {
                // Non-numeric elements are dropped, and fractions are truncated by intValue.
                if (element instanceof Number) {
                    intList.add(((Number) element).intValue());
                }
            }
            return intList;
        }
        return null;
    }

    // Method to get the date part (day) of a date, ignoring time
    public Date getDatePart_(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    // Method to parse a string into a Date object using the "yyyy-MM-dd" format
    public Date parseDate(String dateString) {
        // Parses only the leading "yyyy-MM-dd" as local midnight, ignoring trailing text such as a
        // time part, so formatDate gives the same date back. Unparsable input returns null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getDefault());  // Use local timezone
        try {
            return sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Method to format a Date into a string with "yyyy-MM-dd" format
    public String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Output depends on the device's time zone.
        sdf.setTimeZone(TimeZone.getDefault());  // Use local timezone
        return sdf.format(date);
    }

    // Method to get all recurrence patterns, including past and present patterns
    public List<Map<String, Object>> getAllRecurrencePatterns(Map<String, Object> recurrencePattern, List<Map<String, Object>> pastRecurrencePatterns) {
        // Builds the list of patterns in effect over time. Past patterns are walked from last to
        // first, and each is kept only if it starts before the pattern after it. Its end is
        // clipped to the day before that pattern starts. The result is oldest first, with the
        // current pattern last.
        if (recurrencePattern == null) {
            return null;  // Return null if recurrencePattern is null
        }

        List<Map<String, Object>> allPatterns = new ArrayList<>();
        allPatterns.add(recurrencePattern);  // Add the current recurrence pattern
        Date currentStartDate = getDateStartObject((String) recurrencePattern.get("recurrenceStartDate"));

        if (currentStartDate == null) {
            return allPatterns;  // Return if the start date of current pattern is null
        }

        // Add past recurrence patterns (if available)
        if (pastRecurrencePatterns != null && !pastRecurrencePatterns.isEmpty()) {
            for (int i = pastRecurrencePatterns.size() - 1; i >= 0; i--) {
                Map<String, Object> pastPattern = pastRecurrencePatterns.get(i);
                Date pastStartDate = getDateStartObject((String) pastPattern.get("recurrenceStartDate"));
                if (pastStartDate == null) {
                    continue;  // Skip if past start date is null
                }

                // A past pattern that never ended runs up to the next pattern's start, and the
                // clip below moves its end one day earlier.
                Date endDate = "never".equals(pastPattern.get("recurrenceEndType")) ? currentStartDate : getDateStartObject((String) pastPattern.get("recurrenceEndDate"));
                if (pastStartDate.before(currentStartDate)) {
                    if (endDate != null && !currentStartDate.after(endDate)) {
                        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                        endDate = new Date(currentStartDate.getTime() - (24 * 60 * 60 * 1000));  // Adjust end date to one day before current start
                    }
                    Map<String, Object> pastPatternBefore = new HashMap<>(pastPattern);
                    if (endDate != null) {
                        pastPatternBefore.put("recurrenceEndDate", HelperFunctions.formatDate2(endDate));  // Set adjusted end date
                    }
                    pastPatternBefore.put("recurrenceStartDate", HelperFunctions.formatDate2(pastStartDate));  // Set past start date
                    allPatterns.add(pastPatternBefore);
                    // The next older pattern is measured against this one's start, so the kept
                    // patterns do not overlap.
                    currentStartDate = pastStartDate;  // Update current start date
                }
            }
        }

        // Reverse the list to maintain chronological order
        List<Map<String, Object>> reversedList = new ArrayList<>();
        for (int i = allPatterns.size() - 1; i >= 0; i--) {
            reversedList.add(allPatterns.get(i));
        }

        return reversedList;
    }

    // Method to get the default time difference for recurrence
    public int getDefaultRecurrenceTimeDiff(Map<String, Object> item) {
        // allDay must be a Boolean when present, or the cast throws. All-day items and items
        // without recurrenceTime or recurrencePattern get an offset of 0.
        if (item != null && item.get("allDay") != null && !(boolean) item.get("allDay") && item.get("recurrenceTime") != null && item.get("recurrencePattern") != null) {
            Map<String, Object> recurrencePattern = (Map<String, Object>) item.get("recurrencePattern");
            String recurrenceStartDate = (String) recurrencePattern.get("recurrenceStartDate");
            String recurrenceTime = (String) item.get("recurrenceTime");

            Date startDate = parseDate(recurrenceStartDate);
            // recurrenceTime is a full ISO timestamp; the date-only parser would drop its time.
            Date timeDate = HelperFunctions.parseDate2(recurrenceTime);

            if (startDate != null && timeDate != null) {
                Calendar calendarStartDate = Calendar.getInstance();
                calendarStartDate.setTime(getDatePart_(startDate));
                long startDateMillis = calendarStartDate.getTimeInMillis();
                long timeDiff = timeDate.getTime() - startDateMillis;
                // Minutes from the local start of the recurrence start day to recurrenceTime,
                // reduced modulo 1440 (24 × 60) so the result stays within one day. For example,
                // 1,470 minutes becomes 30, and a time on an earlier day, −870, becomes 570.
                return Math.floorMod((int) (timeDiff / (1000 * 60)), 24 * 60);  // Calculate the time difference in minutes
            }
        }
        return 0;  // Return 0 if no time difference is calculated
    }

    // Method to get a Date object from a string, using "yyyy-MM-dd" format
    public Date getDateStartObject(String dateString) {
        // Parses in the device time zone and returns local midnight. Unparsable text gives today's
        // local midnight, so a parse failure never yields null here.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getDefault());
        Date date;
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            date = null;
        }
        if (date == null) {
            date = new Date();  // If parsing fails, use current date
        }

        // Set the time to midnight (00:00:00)
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    // Main method to generate dates for a recurrence pattern
    public List<String> generateRecurrentDates(RecurrencePattern recurrencePattern, Date startDate, Date endDate, RecurrenceCallback callback) {
        if (recurrencePattern == null) {
            return null;
        }

        Date currentStartDate = parseDate(recurrencePattern.getRecurrenceStartDate());
        if (currentStartDate == null) {
            return null;
        }

        String currentStartDateStr = formatDate(currentStartDate);
        String currentEndDateStr;
        if ("never".equals(recurrencePattern.getRecurrenceEndType())) {
            currentEndDateStr = formatDate(endDate != null ? endDate : new Date());  // No end date, use the range end or current time
        } else if (recurrencePattern.getRecurrenceEndDate() != null) {
            Date currentEndDate = parseDate(recurrencePattern.getRecurrenceEndDate());
            if (currentEndDate != null) {
                // A finite series end is moved one day later, then clamped to the window end
                // below.
                currentEndDateStr = formatDate(addToDate(currentEndDate, Calendar.DAY_OF_MONTH, 1));  // One day after end date
            } else {
                currentEndDateStr = formatDate(endDate != null ? endDate : new Date());
            }
        } else {
            currentEndDateStr = formatDate(endDate != null ? endDate : new Date());
        }

        String endDateStr = endDate != null ? formatDate(endDate) : currentEndDateStr;
        // "yyyy-MM-dd" strings order the same as the dates they hold, so this keeps the earlier of
        // the series end and the window end.
        if (endDateStr.compareTo(currentEndDateStr) < 0) {
            currentEndDateStr = endDateStr;
        }

        // Parse currentEndDateStr to get the end date (for comparison)
        Date currentEndDate = parseDate(currentEndDateStr);
        if (currentEndDate == null) {
            // An unparsable end falls back to about ten years ahead (10 × 365 days in ms).
            currentEndDate = new Date(System.currentTimeMillis() + 10L * 365 * 24 * 60 * 60 * 1000);  // Default to far future
        }

        // A missing frequency counts as 1.
        long repeatFactor = (recurrencePattern.getFrequency() != null ? recurrencePattern.getFrequency() : 1);
        String startDateStr2 = startDate != null ? formatDate(startDate) : currentStartDateStr;
        // The first date considered is the later of the window start and the series start.
        if (startDateStr2.compareTo(currentStartDateStr) < 0) {
            startDateStr2 = currentStartDateStr;  // Ensure the start date is correct
        }

        if (currentEndDateStr.compareTo(startDateStr2) < 0) {
            // A null result means no dates. generateRecurrences skips it.
            return null;  // If end date is before start date, return null
        }

        List<String> generatedDates = new ArrayList<>();
        switch (recurrencePattern.getRecurrenceType()) {
            case "day":
                if (currentStartDate.before(startDate)) {
                    // Moves the start forward by the gap rounded to a multiple of frequency days.
                    // With frequency 3 and a 9-day gap, the start moves 9 days to the window
                    // start.
                    long daysDiff = Math.round((startDate.getTime() - currentStartDate.getTime()) / (repeatFactor * 24.0 * 60 * 60 * 1000));
                    currentStartDate = addToDate(currentStartDate, Calendar.DAY_OF_MONTH, daysDiff * repeatFactor);
                }
                while (!currentStartDate.after(currentEndDate)) {
                    String dateStr = formatDate(currentStartDate);
                    if (callback != null) {
                        // The rounding above can leave the start before the window, so dates
                        // before it are skipped as in the other cases.
                        if (startDateStr2.compareTo(dateStr) <= 0 && callback.onDateGenerated(dateStr)) {
                            return Collections.singletonList(dateStr);
                        }
                    } else if (startDate != null && endDate != null && isDateBetween(currentStartDate, startDate, endDate)) {
                        generatedDates.add(dateStr);
                    }
                    currentStartDate = addToDate(currentStartDate, Calendar.DAY_OF_MONTH, repeatFactor);
                }
                break;

            case "week":
                // Index 0 is Sunday. daysOfWeek values go through % 7, so both 0 and 7 select
                // Sunday and 1–6 select Monday–Saturday, matching DAY_OF_WEEK − 1 below. A "week"
                // pattern needs a non-null daysOfWeek list.
                List<Boolean> availableDays = new ArrayList<>(Collections.nCopies(7, false));
                for (Integer day : recurrencePattern.getDaysOfWeek()) {
                    availableDays.set(day % 7, true);
                }
                if (currentStartDate.before(startDate)) {
                    // Jumps forward by whole blocks of frequency weeks so the loop starts near the
                    // window. With frequency 2 and a 20-day gap, floor(20 / 14) = 1 block of 14
                    // days.
                    long weeksDiff = (long) Math.floor((startDate.getTime() - currentStartDate.getTime()) / (repeatFactor * 24.0 * 60 * 60 * 1000 * 7));
                    currentStartDate = addToDate(currentStartDate, Calendar.DAY_OF_MONTH, weeksDiff * repeatFactor * 7);
                }
                while (!currentStartDate.after(currentEndDate)) {
                    if (availableDays.get(getDayOfWeek(currentStartDate) - 1)) {
                        String dateStr = formatDate(currentStartDate);
                        if (startDateStr2.compareTo(dateStr) <= 0 && !currentStartDate.after(currentEndDate)) {
                            if (callback != null) {
                                if (callback.onDateGenerated(dateStr)) {
                                    return Collections.singletonList(dateStr);
                                }
                            } else {
                                generatedDates.add(dateStr);
                            }
                        }
                    }
                    currentStartDate = addToDate(currentStartDate, Calendar.DAY_OF_MONTH, 1);  // Advance by one day
                    // After a Saturday the date lands on Sunday, and (frequency − 1) extra weeks
                    // are skipped. Frequency 2 skips one week; frequency 1 skips none.
                    if (getDayOfWeek(currentStartDate) == Calendar.SUNDAY) {
                        currentStartDate = addToDate(currentStartDate, Calendar.DAY_OF_MONTH, (repeatFactor - 1) * 7);
                    }
                }
                break;

            case "month":
                if (recurrencePattern.getMonthMode() == null || "day".equals(recurrencePattern.getMonthMode())) {
                    // Months are counted from the series start, so each date keeps its day of
                    // month; in a shorter month a missing day falls on the month's last day.
                    Date seriesStart = currentStartDate;
                    int monthsDiff = 0;
                    if (currentStartDate.before(startDate)) {
                        // Compares month numbers (0–11) only. With the series in March (2), the
                        // window in July (6) and frequency 2, (4 / 2) × 2 = 4 steps are taken.
                        monthsDiff = (int) ((getMonth(startDate) - getMonth(currentStartDate)) / repeatFactor * repeatFactor);
                        currentStartDate = addToDate(seriesStart, Calendar.MONTH, monthsDiff);
                    }
                    while (!currentStartDate.after(currentEndDate)) {
                        String dateStr = formatDate(currentStartDate);
                        if (startDateStr2.compareTo(dateStr) <= 0) {
                            if (callback != null) {
                                if (callback.onDateGenerated(dateStr)) {
                                    return Collections.singletonList(dateStr);
                                }
                            } else {
                                generatedDates.add(dateStr);
                            }
                        }
                        monthsDiff += repeatFactor;
                        currentStartDate = addToDate(seriesStart, Calendar.MONTH, monthsDiff);
                    }
                } else if ("weekDay".equals(recurrencePattern.getMonthMode()) || "lastWeekDay".equals(recurrencePattern.getMonthMode())) {
                    int monthsDiff = 0;
                    if (currentStartDate.before(startDate)) {
                        monthsDiff = (int) ((getMonth(startDate) - getMonth(currentStartDate)) / repeatFactor * repeatFactor);
                    }
                    int day = getDayOfWeek(currentStartDate);
                    // Zero-based slot of the start day's weekday within its month. The 15th gives
                    // (15 − 1) / 7 = 2, the third such weekday.
                    int position = (getDayOfMonth(currentStartDate) - 1) / 7;
                    boolean repeatLast = "lastWeekDay".equals(recurrencePattern.getMonthMode());
                    currentStartDate = addToDate(currentStartDate, Calendar.MONTH, monthsDiff);
                    // Each month is visited from its first day, so its occurrence is reached even
                    // when it falls before the start's day of month.
                    currentStartDate = addToDate(currentStartDate, Calendar.DAY_OF_MONTH, 1 - getDayOfMonth(currentStartDate));
                    boolean monthMatches = true;
                    while (!currentStartDate.after(currentEndDate) && monthMatches) {
                        int currentMonth = getMonth(currentStartDate);
                        Calendar calendarCurrentStartDate = Calendar.getInstance();
                        calendarCurrentStartDate.setTime(currentStartDate);
                        calendarCurrentStartDate.set(Calendar.DAY_OF_WEEK, day);
                        // lastWeekDay passes −1 (the month's last such weekday); otherwise the slot
                        // above plus one is used.
                        calendarCurrentStartDate.set(Calendar.DAY_OF_WEEK_IN_MONTH, repeatLast ? -1 : position + 1);  // Set weekday's slot in the month
                        Date nextDate = calendarCurrentStartDate.getTime();
                        int nextMonth = getMonth(nextDate);
                        // The first time the computed day falls outside the month being visited,
                        // the loop ends and no later months are produced.
                        if (nextMonth != currentMonth) {
                            monthMatches = false;
                        }

                        String dateStr = formatDate(nextDate);
                        if (startDateStr2.compareTo(dateStr) <= 0 && !nextDate.after(currentEndDate) && monthMatches) {
                            if (callback != null) {
                                if (callback.onDateGenerated(dateStr)) {
                                    return Collections.singletonList(dateStr);
                                }
                            } else {
                                generatedDates.add(dateStr);
                            }
                        }

                        currentStartDate = addToDate(currentStartDate, Calendar.MONTH, repeatFactor);  // Advance by month
                    }
                }
                break;

            case "year":
                // Years are counted from the series start, so leap days do not shift the date.
                Date seriesStart = currentStartDate;
                int yearsDiff = 0;
                if (currentStartDate.before(startDate)) {
                    yearsDiff = (int) ((getYear(startDate) - getYear(currentStartDate)) / repeatFactor * repeatFactor);
                    currentStartDate = addToDate(seriesStart, Calendar.YEAR, yearsDiff);
                }
                while (!currentStartDate.after(currentEndDate)) {
                    String dateStr = formatDate(currentStartDate);
                    if (startDateStr2.compareTo(dateStr) <= 0) {
                        if (callback != null) {
                            if (callback.onDateGenerated(dateStr)) {
                                return Collections.singletonList(dateStr);
                            }
                        } else {
                            generatedDates.add(dateStr);
                        }
                    }
                    yearsDiff += repeatFactor;
                    currentStartDate = addToDate(seriesStart, Calendar.YEAR, yearsDiff);
                }
                break;
        }
        return generatedDates;
    }

    // Helper methods to check if a date is between two dates, get year, month, day, or day of the week
    private boolean isDateBetween(Date currentDate, Date startDate, Date endDate2) {
        // Both ends are inclusive.
        return !currentDate.before(startDate) && !currentDate.after(endDate2);  // Check if date is within the range
    }

    // Moves a date by whole calendar units in the device time zone, so local midnight stays
    // midnight across daylight-saving changes.
    private Date addToDate(Date date, int field, long amount) {
        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTime(date);
        calendarDate.add(field, (int) amount);
        return calendarDate.getTime();
    }

    private int getYear(Date date) {
        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTime(date);
        return calendarDate.get(Calendar.YEAR);  // Get the year from the date
    }

    private int getMonth(Date date) {
        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTime(date);
        return calendarDate.get(Calendar.MONTH);  // Get the month from the date
    }

    private int getDayOfMonth(Date date) {
        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTime(date);
        return calendarDate.get(Calendar.DAY_OF_MONTH);  // Get the day of the month from the date
    }

    private int getDayOfWeek(Date date) {
        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTime(date);
        return calendarDate.get(Calendar.DAY_OF_WEEK);  // Get the day of the week from the date
    }

    /**
     * Returning true tells generateRecurrentDates to stop and return only the date just produced.
     */
    @Override
    public boolean onDateGenerated(String dateString) {
        return true;
    }

    @Override
    public boolean onRecurrence(String item) {
        return true;
    }
}
