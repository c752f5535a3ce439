/*
 * Holds a task's definition: its coin reward and flags for check-in, parent confirmation and
 * active state, decoded by Gson. A flag whose key is absent reads as false, and an absent reward
 * reads as 0.
 */
package com.pellarex.model;

import com.google.gson.annotations.SerializedName;

public class Task {
    private int id;
    private String name;
    private String description;
    @SerializedName("coins_reward") private int coinsReward;
    @SerializedName("is_checkin") private boolean isCheckin;
    @SerializedName("requires_parent_confirm") private boolean requiresParentConfirm;
    @SerializedName("is_active") private boolean isActive;
    private int order;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public int getCoinsReward() { return coinsReward; }
    public boolean isCheckin() { return isCheckin; }
    public boolean isRequiresParentConfirm() { return requiresParentConfirm; }
    public boolean isActive() { return isActive; }
    public int getOrder() { return order; }
}
