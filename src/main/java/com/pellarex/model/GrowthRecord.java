/*
 * Holds one growth entry decoded by Gson. Height and weight are kept as text, so any arithmetic on
 * them needs parsing first.
 */
package com.pellarex.model;

import com.google.gson.annotations.SerializedName;

public class GrowthRecord {
    private int id;
    @SerializedName("recorded_at") private String recordedAt;
    private String height;
    private String weight;
    private String note;
    @SerializedName("created_at") private String createdAt;

    public int getId() { return id; }
    public String getRecordedAt() { return recordedAt; }
    public String getHeight() { return height; }
    public String getWeight() { return weight; }
    public String getNote() { return note; }
}
