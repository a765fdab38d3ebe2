/*
 * Holds one exchange line as plain stored fields, and nothing here is computed. The same class
 * serves both kinds of line, and itemType decides which list SaleExchange puts it in.
 */
package com.bralaria.pos.model;

/**
 * One line of an exchange. itemType is "RETURNED" for a line handed back against saleItemId, or
 * "NEW" for a line taken instead.
 */
public class SaleExchangeItem {
    private int     id;
    private int     exchangeId;
    private String  itemType;
    /**
     * An int, so a NEW line with no original sale item holds 0 unless it is set.
     */
    private int     saleItemId;
    private int     productId;
    private String  productName;
    private String  unit;
    private double  qty;
    private double  unitPrice;
    /**
     * Stored next to unitPrice and set on its own; nothing here links the two.
     */
    private double  purchasePrice;
    /**
     * Stored as given, not derived: 2 at a unitPrice of 150 gives a subtotal of 300 only if the
     * caller sets 300.
     */
    private double  subtotal;
    /** Set on a NEW line taken beyond the available stock. */
    private boolean soldBelowStock;

    public int     getId()                              { return id; }
    public void    setId(int id)                        { this.id = id; }

    public void    setExchangeId(int e)                 { this.exchangeId = e; }

    /**
     * SaleExchange splits lines by an exact, case-sensitive match on "RETURNED" or "NEW". A line
     * with any other value, lowercase or null included, lands in neither list.
     */
    public String  getItemType()                        { return itemType; }
    public void    setItemType(String t)                { this.itemType = t; }

    public int     getSaleItemId()                      { return saleItemId; }
    public void    setSaleItemId(int s)                 { this.saleItemId = s; }

    public int     getProductId()                       { return productId; }
    public void    setProductId(int p)                  { this.productId = p; }

    public String  getProductName()                     { return productName; }
    public void    setProductName(String n)             { this.productName = n; }

    public String  getUnit()                            { return unit; }
    public void    setUnit(String u)                    { this.unit = u; }

    public double  getQty()                             { return qty; }
    public void    setQty(double q)                     { this.qty = q; }

    public double  getUnitPrice()                       { return unitPrice; }
    public void    setUnitPrice(double p)               { this.unitPrice = p; }

    public double  getPurchasePrice()                   { return purchasePrice; }
    public void    setPurchasePrice(double p)           { this.purchasePrice = p; }

    public double  getSubtotal()                        { return subtotal; }
    public void    setSubtotal(double s)                { this.subtotal = s; }

    public boolean isSoldBelowStock()                   { return soldBelowStock; }
    public void    setSoldBelowStock(boolean b)         { this.soldBelowStock = b; }
}
