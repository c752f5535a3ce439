/*
 * Holds one friend entry, with a fallback chain for the name to show: remark, then nickname, then
 * username.
 */
package com.pellarex.model;

import com.google.gson.annotations.SerializedName;

public class FriendInfo {
    @SerializedName("friendship_id") private int friendshipId;
    private String username;
    private String nickname;
    private int coins;
    private String remark;
    @SerializedName("is_intimate") private boolean isIntimate;

    public int getFriendshipId() { return friendshipId; }
    public String getUsername() { return username; }
    public String getNickname() { return (nickname != null && !nickname.isEmpty()) ? nickname : username; }
    public int getCoins() { return coins; }
    public String getRemark() { return remark != null ? remark : ""; }
    public boolean isIntimate() { return isIntimate; }

    /**
     * This reads the raw remark field, not getRemark. Remark "", nickname "Lily", username "u1"
     * gives "Lily"; if the nickname is also empty it gives "u1".
     */
    public String getDisplayName() {
        if (remark != null && !remark.isEmpty()) return remark;
        return getNickname();
    }
}
