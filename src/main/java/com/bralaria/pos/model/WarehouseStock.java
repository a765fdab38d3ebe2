/*
 * Plain bean tying one product and one warehouse to the quantity held there. Each member only
 * reads or writes its own field, and nothing here checks that warehouseName belongs to
 * warehouseId.
 */
package com.bralaria.pos.model;

/**
 * Quantity of one product held at one warehouse, with the warehouse name joined in for display.
 */
public class WarehouseStock {
    private int    id;
    private int    productId;
    private int    warehouseId;
    private String warehouseName;
    /**
     * A double, so fractional amounts are kept as they are.
     */
    private double quantity;

    public int    getId()                       { return id; }
    public void   setId(int id)                 { this.id = id; }

    public int    getProductId()                { return productId; }
    public void   setProductId(int p)           { this.productId = p; }

    public int    getWarehouseId()              { return warehouseId; }
    public void   setWarehouseId(int w)         { this.warehouseId = w; }

    public String getWarehouseName()            { return warehouseName; }
    public void   setWarehouseName(String n)    { this.warehouseName = n; }

    public double getQuantity()                 { return quantity; }
    public void   setQuantity(double q)         { this.quantity = q; }
}
