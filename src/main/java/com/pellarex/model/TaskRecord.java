/*
 * Holds the record of one task on one date, with its status, coins granted and confirmation time,
 * and nests its own Task. Its id is the key confirmTask takes, separate from the task's id.
 */
package com.pellarex.model;

import com.google.gson.annotations.SerializedName;

public class TaskRecord {
    private int id;
    private Task task;
    private String date;
    private String status;
    @SerializedName("status_display") private String statusDisplay;
    @SerializedName("coins_granted") private int coinsGranted;
    @SerializedName("confirmed_at") private String confirmedAt;
    @SerializedName("created_at") private String createdAt;

    public int getId() { return id; }
    public Task getTask() { return task; }
    public String getDate() { return date; }
    public String getStatus() { return status; }
    public String getStatusDisplay() { return statusDisplay; }
    public int getCoinsGranted() { return coinsGranted; }
    public String getConfirmedAt() { return confirmedAt; }
}
