/*
 * Holds the settings of a repeating schedule as plain mutable fields: start and end dates kept as
 * strings, an end type, a frequency, a recurrence type, a month mode and a list of weekdays.
 * Nothing here parses, validates or defaults a value, so the constructor and setters store exactly
 * what they are given, null included.
 */
package com.alsario.whiteboard.model;

import java.util.List;

public class RecurrencePattern {
    private String recurrenceStartDate;  // Start date of the recurrence pattern
    private String recurrenceEndType;    // Type of recurrence end
    private String recurrenceEndDate;    // End date for the recurrence
    /**
     * Boxed Long, so it can be null, and unboxing a null frequency to long throws
     * NullPointerException.
     */
    private Long frequency;        // How often the recurrence happens
    private String recurrenceType;       // Type of recurrence
    private String monthMode;            // Mode for monthly recurrence
    private List<Integer> daysOfWeek;    // Days of the week for weekly recurrence

    /**
     * Assigns all seven fields in argument order; five of the parameters are Strings, so swapped
     * arguments still compile and are stored in the wrong fields.
     */
    public RecurrencePattern(String recurrenceStartDate, String recurrenceEndType, String recurrenceEndDate,
                             Long frequency, String recurrenceType, String monthMode, List<Integer> daysOfWeek) {
        this.recurrenceStartDate = recurrenceStartDate;
        this.recurrenceEndType = recurrenceEndType;
        this.recurrenceEndDate = recurrenceEndDate;
        this.frequency = frequency;
        this.recurrenceType = recurrenceType;
        this.monthMode = monthMode;
        // The caller's list is kept by reference, not copied, so later changes to it show through
        // getDaysOfWeek.
        this.daysOfWeek = daysOfWeek;
    }

    // Getters and setters
    public String getRecurrenceStartDate() {
        return recurrenceStartDate;
    }

    public void setRecurrenceStartDate(String recurrenceStartDate) {
        this.recurrenceStartDate = recurrenceStartDate;
    }

    public String getRecurrenceEndType() {
        return recurrenceEndType;
    }

    public void setRecurrenceEndType(String recurrenceEndType) {
        this.recurrenceEndType = recurrenceEndType;
    }

    public String getRecurrenceEndDate() {
        return recurrenceEndDate;
    }

    public void setRecurrenceEndDate(String recurrenceEndDate) {
        this.recurrenceEndDate = recurrenceEndDate;
    }

    public Long getFrequency() {
        return frequency;
    }

    public void setFrequency(Long frequency) {
        this.frequency = frequency;
    }

    public String getRecurrenceType() {
        return recurrenceType;
    }

    public void setRecurrenceType(String recurrenceType) {
        this.recurrenceType = recurrenceType;
    }

    public String getMonthMode() {
        return monthMode;
    }

    public void setMonthMode(String monthMode) {
        this.monthMode = monthMode;
    }

    public List<Integer> getDaysOfWeek() {
        return daysOfWeek;
    }

    /**
     * Stores the given list itself; the getter then returns that same instance.
     */
    public void setDaysOfWeek(List<Integer> daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }
}
