package com.pellarex.model;

/**
 * One stack of a food in the backpack. food is the nested Food object.
 */
public class InventoryItem {
    private int id;
    private Food food;
    private int quantity;

    public int getId() { return id; }
    public Food getFood() { return food; }
    public int getQuantity() { return quantity; }
}
