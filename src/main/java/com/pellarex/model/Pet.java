/*
 * Holds a pet's state as decoded by Gson: stats, mood, timestamps kept as strings, and coins
 * waiting to be collected. Only the name and type id have setters; every other field is filled by
 * deserialization.
 */
package com.pellarex.model;

import com.google.gson.annotations.SerializedName;

public class Pet {
    private int id;
    private String name;
    @SerializedName("pet_type") private int petTypeId;
    @SerializedName("pet_type_name") private String petTypeName;
    private int level;
    private int exp;
    @SerializedName("total_exp") private long totalExp;
    @SerializedName("exp_required") private long expRequired;
    private int hunger;
    private int happiness;
    private int health;
    private String mood;
    @SerializedName("mood_display") private String moodDisplay;
    /**
     * If the key is absent from the JSON, is_alive stays false.
     */
    @SerializedName("is_alive") private boolean isAlive;
    @SerializedName("last_fed") private String lastFed;
    @SerializedName("last_played") private String lastPlayed;
    @SerializedName("created_at") private String createdAt;
    @SerializedName("pending_coins") private int pendingCoins;
    @SerializedName("last_coin_produced") private String lastCoinProduced;

    public int getId() { return id; }
    public String getName() { return name; }
    public void setName(String n) { this.name = n; }
    public int getPetTypeId() { return petTypeId; }
    public void setPetTypeId(int t) { this.petTypeId = t; }
    public String getPetTypeName() { return petTypeName; }
    public int getLevel() { return level; }
    public int getExp() { return exp; }
    /**
     * A missing or non-positive exp_required gives 10, so the result is always at least 1. Larger
     * values are capped to fit an int. For example, 0 gives 10, 250 gives 250, and 5,000,000,000
     * gives 2,000,000,000.
     */
    public int getExpRequired() {
        if (expRequired <= 0L) return 10;
        // Cap so the value fits in an int
        return (int) Math.min(expRequired, 2000000000L);
    }
    public int getHunger() { return hunger; }
    public int getHappiness() { return happiness; }
    public int getHealth() { return health; }
    public String getMood() { return mood; }
    public String getMoodDisplay() { return moodDisplay; }
    public boolean isAlive() { return isAlive; }
    public String getLastFed() { return lastFed; }
    public String getLastPlayed() { return lastPlayed; }
    public String getCreatedAt() { return createdAt; }
    public int getPendingCoins() { return pendingCoins; }
    public String getLastCoinProduced() { return lastCoinProduced; }
}
