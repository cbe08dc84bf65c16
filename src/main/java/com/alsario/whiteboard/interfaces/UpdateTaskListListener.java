/*
 * Callback for the outcome of fetching one widget's tasks: not signed in, list fetched, list
 * empty, or fetch failed, each keyed by appWidgetId.
 */
package com.alsario.whiteboard.interfaces;

import com.alsario.whiteboard.model.UserTask;

import java.util.List;

public interface UpdateTaskListListener {
    void onUserNotAuthenticated(int appWidgetId);

    void onTaskListFetched(List<UserTask> userTaskList, int appWidgetId);

    void onTaskListIsEmpty(int appWidgetId);

    void onTaskFetchFailed(int appWidgetId);
}
