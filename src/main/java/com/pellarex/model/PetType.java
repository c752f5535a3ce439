/*
 * Gson fills these fields from a pet type's JSON, with the SerializedName annotations mapping the
 * snake_case keys onto the camelCase fields, and the getters only read them back. A key missing
 * from the JSON leaves its field at the Java default: 0, false or null.
 */
package com.pellarex.model;

import com.google.gson.annotations.SerializedName;

/**
 * lucky_draw_rate is in hundredths of a percent, so 250 means 2.5%.
 */
public class PetType {
    private int id;
    private String name;
    private String description;
    private String image;
    @SerializedName("is_shanhaijing") private boolean isShanhaijing;
    @SerializedName("lucky_draw_rate") private int luckyDrawRate;
    @SerializedName("unlock_cost") private int unlockCost;
    @SerializedName("requires_lucky") private int requiresLucky;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getImage() { return image; }
    public boolean isShanhaijing() { return isShanhaijing; }
    public int getLuckyDrawRate() { return luckyDrawRate; }
    public int getUnlockCost() { return unlockCost; }
    public int getRequiresLucky() { return requiresLucky; }
}
