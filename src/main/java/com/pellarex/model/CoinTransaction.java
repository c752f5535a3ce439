/*
 * Holds one coin movement decoded by Gson. @SerializedName maps the snake_case keys onto fields, a
 * key missing from the JSON leaves 0 or null, and no setters exist.
 */
package com.pellarex.model;

import com.google.gson.annotations.SerializedName;

public class CoinTransaction {
    private int id;
    private int amount;
    @SerializedName("tx_type") private String txType;
    @SerializedName("tx_type_display") private String txTypeDisplay;
    private String note;
    @SerializedName("created_at") private String createdAt;

    public int getId() { return id; }
    public int getAmount() { return amount; }
    public String getTxType() { return txType; }
    public String getTxTypeDisplay() { return txTypeDisplay; }
    public String getNote() { return note; }
    public String getCreatedAt() { return createdAt; }
}
