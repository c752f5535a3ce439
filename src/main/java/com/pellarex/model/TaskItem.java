/*
 * Pairs a task with its record and a can_claim flag. getRecord returns null when the JSON has no
 * record.
 */
package com.pellarex.model;

import com.google.gson.annotations.SerializedName;

public class TaskItem {
    private Task task;
    private TaskRecord record;
    @SerializedName("can_claim") private boolean canClaim;

    public Task getTask() { return task; }
    public TaskRecord getRecord() { return record; }
    public boolean isCanClaim() { return canClaim; }
}
