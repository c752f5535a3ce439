/*
 * Holds a shop item as returned by getShopItems. Price and the restore and bonus amounts are plain
 * ints, so an absent key reads as 0.
 */
package com.pellarex.model;

import com.google.gson.annotations.SerializedName;

public class Food {
    private int id;
    private String name;
    private String description;
    private String icon;
    private int price;
    private String category;
    @SerializedName("category_display") private String categoryDisplay;
    @SerializedName("hunger_restore") private int hungerRestore;
    @SerializedName("happiness_restore") private int happinessRestore;
    @SerializedName("health_restore") private int healthRestore;
    @SerializedName("exp_bonus") private int expBonus;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    /**
     * Returns "" in place of null so the icon can be shown without a null check; the other string
     * getters still return null.
     */
    public String getIcon() { return icon != null ? icon : ""; }
    public int getPrice() { return price; }
    public String getCategory() { return category; }
    public String getCategoryDisplay() { return categoryDisplay; }
    public int getHungerRestore() { return hungerRestore; }
    public int getHappinessRestore() { return happinessRestore; }
    public int getHealthRestore() { return healthRestore; }
    public int getExpBonus() { return expBonus; }
}
