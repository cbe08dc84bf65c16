/*
 * Callback for a recurrence string and a formatted date, each returning a boolean.
 */
package com.alsario.whiteboard.interfaces;

public interface RecurrenceCallback {
    boolean onRecurrence(String recurrence);

    boolean onDateGenerated(String formattedDate);
}
