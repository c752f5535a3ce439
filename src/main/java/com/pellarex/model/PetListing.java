/*
 * Holds a marketplace listing: the Pet for sale with its seller, price and status. buyListing and
 * cancelListing take the listing's id, not the pet's.
 */
package com.pellarex.model;

import com.google.gson.annotations.SerializedName;

public class PetListing {
    private int id;
    private Pet pet;
    @SerializedName("seller_username") private String sellerUsername;
    @SerializedName("seller_nickname") private String sellerNickname;
    private int price;
    private String description;
    private String status;
    @SerializedName("status_display") private String statusDisplay;
    @SerializedName("listed_at") private String listedAt;
    @SerializedName("sold_at") private String soldAt;

    public int getId() { return id; }
    public Pet getPet() { return pet; }
    public String getSellerUsername() { return sellerUsername; }
    /**
     * Falls back to the username only when the nickname is null; an empty nickname is returned as
     * it is.
     */
    public String getSellerNickname() { return sellerNickname != null ? sellerNickname : sellerUsername; }
    public int getPrice() { return price; }
    public String getDescription() { return description; }
    public String getStatus() { return status; }
    public String getStatusDisplay() { return statusDisplay; }
    public String getListedAt() { return listedAt; }
}
