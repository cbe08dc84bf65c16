/*
 * Models one task and persists every task as a single Gson-serialized JSON list in private
 * SharedPreferences. getFromStore and saveToStore always read and write the whole list.
 * addOrUpdate loads it, replaces the entry with a matching id or appends, then saves it, and
 * setStatus changes the done state before calling addOrUpdate. Each save rewrites the full list,
 * so when two instances share an id, whichever is saved last wins.
 */
package com.alsario.whiteboard.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class UserTask {
    private String id;
    private String docId;
    private Date creationDate;
    private String text;
    private boolean isDone;
    private Date doneDate;
    private boolean isRecurranceTask;
    private String taskType;
    private String exception;
    private boolean isFinalDeadline;

    private static final Gson gson = new Gson();
    /**
     * One preference file and one key, so all tasks live in a single stored string.
     */
    private static final String PREF_NAME = "whiteboard_tasks";
    private static final String TASKS_KEY = "tasks";

    /**
     * Gson uses this no-argument constructor when reading stored tasks, so a field missing from
     * the stored JSON keeps the default set here.
     */
    public UserTask() {
        // A fresh random id never matches a stored task, so addOrUpdate appends a new instance
        // rather than replacing one.
        this.id = UUID.randomUUID().toString();
        this.docId = "";
        this.creationDate = new Date();
        this.text = "";
        this.isDone = false;
        this.doneDate = null;
        this.isRecurranceTask = false;
        this.taskType = "";
        this.exception = "";
        this.isFinalDeadline = false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isDone() {
        return isDone;
    }

    public void setDone(boolean done) {
        isDone = done;
    }

    public Date getDoneDate() {
        return doneDate;
    }

    public void setDoneDate(Date doneDate) {
        this.doneDate = doneDate;
    }

    public boolean isRecurranceTask() {
        return isRecurranceTask;
    }

    public void setRecurranceTask(boolean recurranceTask) {
        isRecurranceTask = recurranceTask;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public boolean isFinalDeadline() {
        return isFinalDeadline;
    }

    public void setFinalDeadline(boolean finalDeadline) {
        isFinalDeadline = finalDeadline;
    }


    public static List<UserTask> getFromStore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(TASKS_KEY, "");
        // Nothing stored yet, so the result is a new empty, modifiable list.
        if (json.isEmpty()) return new ArrayList<>();
        try {
            Type type = new TypeToken<List<UserTask>>() {
            }.getType();
            return gson.fromJson(json, type);
        } catch (Exception e) {
            // An empty list here would let addOrUpdate overwrite every stored task.
            throw new IllegalStateException("Stored tasks cannot be read", e);
        }
    }

    public static void saveToStore(Context context, List<UserTask> taskList) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(TASKS_KEY, gson.toJson(taskList));
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getFromStore already sees this list.
        editor.apply();
    }

    public void setStatus(Context context, boolean isDone) {
        this.isDone = isDone;
        // Marking done stamps the current time; reopening clears it, e.g. setStatus(ctx, true)
        // then setStatus(ctx, false) leaves doneDate null.
        this.doneDate = isDone ? new Date() : null;
        this.addOrUpdate(context);
    }

    public void addOrUpdate(Context context) {
        // If the store cannot be read, getFromStore throws here, before anything is saved.
        List<UserTask> tasks = getFromStore(context);
        boolean found = false;
        for (int i = 0; i < tasks.size(); i++) {
            // Matches on id alone, not docId, and replaces only the first match.
            if (tasks.get(i).getId().equals(this.id)) {
                tasks.set(i, this);
                found = true;
                break;
            }
        }
        if (!found) tasks.add(this);
        saveToStore(context, tasks);
    }
}
