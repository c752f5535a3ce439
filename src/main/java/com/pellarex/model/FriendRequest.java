/*
 * Holds a friend request between a sender and a receiver, decoded by Gson. Each nickname getter
 * falls back to the matching username.
 */
package com.pellarex.model;

import com.google.gson.annotations.SerializedName;

public class FriendRequest {
    private int id;
    @SerializedName("sender_username") private String senderUsername;
    @SerializedName("sender_nickname") private String senderNickname;
    @SerializedName("receiver_username") private String receiverUsername;
    @SerializedName("receiver_nickname") private String receiverNickname;
    private String status;
    @SerializedName("status_display") private String statusDisplay;
    @SerializedName("created_at") private String createdAt;

    public int getId() { return id; }
    public String getSenderUsername() { return senderUsername; }
    /**
     * The fallback happens only when the nickname is null. An empty string is returned as it is,
     * unlike FriendInfo.getNickname, which also skips empty values.
     */
    public String getSenderNickname() { return senderNickname != null ? senderNickname : senderUsername; }
    public String getReceiverUsername() { return receiverUsername; }
    public String getReceiverNickname() { return receiverNickname != null ? receiverNickname : receiverUsername; }
    public String getStatus() { return status; }
    public String getStatusDisplay() { return statusDisplay; }
}
