/*
 * Marks a task completed in the Firestore "whiteboardItems" collection and reports the outcome as
 * a Task of Boolean. The incoming id is split into a document id and, for recurring tasks, an
 * occurrence key. A recurring task's completion goes into an entry of the document's
 * recurrenceExceptions map, and a regular task's into its completed field. Failed fetches and
 * updates resolve to false instead of failing the Task, and each one that carries an exception is
 * also written to an "errors" collection.
 */
package com.alsario.whiteboard.widgets;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.alsario.whiteboard.helper.FirestoreHelper;

import java.util.HashMap;
import java.util.Map;

public class MarkTaskDoneIntent {
    private String TAG = "MarkTaskDoneIntent";


    public Task<Boolean> completeTask(String fullTaskId, Boolean isRecurringTask) {
        FirebaseFirestore firestore = FirestoreHelper.getFirestoreInstance();

        // Null input resolves to false without reading or writing any document.
        if (fullTaskId == null || isRecurringTask == null) {
            Log.e("completeTask", "Invalid input: taskId or isRecurring is null");
            return Tasks.forResult(false);
        }

        // For example "task1_0123456789" gives document "task1", and getOccurrenceId gives
        // occurrence "0123456789".
        String taskId = cleanID(fullTaskId);
        DocumentReference taskRef = firestore.collection("whiteboardItems").document(taskId);

        if (isRecurringTask) {
            String occurrenceDate = getOccurrenceId(fullTaskId);
            return taskRef.get().continueWithTask(task -> {
                if (task.isSuccessful() && task.getResult() != null && task.getResult().exists()) {
                    Map<String, Object> recurrenceExceptions = (Map<String, Object>) task.getResult().get("recurrenceExceptions");
                    Map<String, Object> occurrenceData = new HashMap<>();

                    // Reusing the stored entry keeps the fields it already has; only completed and
                    // completedAt are added or overwritten.
                    if (recurrenceExceptions != null && recurrenceExceptions.containsKey(occurrenceDate)) {
                        occurrenceData = (Map<String, Object>) recurrenceExceptions.get(occurrenceDate);
                    }
                    occurrenceData.put("completed", true);
                    occurrenceData.put("completedAt", FieldValue.serverTimestamp());

                    Map<String, Object> updateData = new HashMap<>();
                    // The dotted field path makes update replace just this occurrence's entry,
                    // leaving other entries in recurrenceExceptions as they are.
                    updateData.put("recurrenceExceptions." + occurrenceDate, occurrenceData);

                    return taskRef.update(updateData).continueWith(task1 -> {
                        if (!task1.isSuccessful()) {
                            Exception exception = task1.getException();
                            Log.e("completeTask", "Failed to update recurring task", exception);
                            if (exception != null) {
                                logErrorToFirebase(exception, "Failed to update recurring task");
                            }
                            return false;
                        }
                        return true;
                    });
                } else {
                    Exception exception = task.getException();
                    Log.e("completeTask", "Failed to fetch document for recurring task", exception);
                    if (exception != null) {
                        logErrorToFirebase(exception, "Failed to fetch document for recurring task");
                    }
                    // A missing document or failed read resolves to false, and nothing is written.
                    return Tasks.forResult(false);
                }
            });

        } else {
            Map<String, Object> updateData = new HashMap<>();
            // Only completed is set here, with no completedAt; update on a document that does not
            // exist fails, so the result is false.
            updateData.put("completed", true);

            return taskRef.update(updateData).continueWith(task -> {
                if (!task.isSuccessful()) {
                    Exception exception = task.getException();
                    Log.e("completeTask", "Failed to update regular task", exception);
                    if (exception != null) {
                        logErrorToFirebase(exception, "Failed to update regular task");
                    }
                    return false;
                }
                return true;
            });
        }
    }


    /**
     * Cuts at the first '+' if there is one, otherwise at the first '_'; for example
     * "abc+def_0123456789" gives "abc".
     */
    private String cleanID(String fullTaskId) {
        if (fullTaskId.contains("+")) {
            return fullTaskId.substring(0, fullTaskId.indexOf("+"));
        } else if (fullTaskId.contains("_")) {
            return fullTaskId.substring(0, fullTaskId.indexOf("_"));
        } else {
            return fullTaskId;
        }
    }

    private String getOccurrenceId(String fullTaskId) {
        if (fullTaskId.contains("_")) {
            // Takes the last 10 characters, so an id containing '_' must be at least 10 characters
            // long, or substring throws.
            return fullTaskId.substring(fullTaskId.length() - 10);
        } else {
            // Without '_', the occurrence key is the whole id.
            return fullTaskId;
        }
    }

    /**
     * errorCode is the hashCode of the exception object itself. The Task returned by add is not
     * awaited, so a failure to log is not reported anywhere.
     */
    private void logErrorToFirebase(Exception exception, String context) {
        FirebaseFirestore firestore = FirestoreHelper.getFirestoreInstance();
        Map<String, Object> errorData = new HashMap<>();
        errorData.put("errorMessage", exception.getLocalizedMessage());
        errorData.put("errorCode", exception.hashCode());
        errorData.put("context", context);
        errorData.put("timestamp", FieldValue.serverTimestamp());

        firestore.collection("errors").add(errorData);
    }
}
