/*
 * Plain bean for one line of a supplier return: the quantity, price and subtotal in the line's own
 * unit, and the factor that scales that quantity to base units. getBaseQty is the only computed
 * member; every other member just stores or returns its field.
 */
package com.bralaria.pos.model;

/**
 * One line returned to a supplier. qtyReturned is in the line's unit; conversionFactor turns it
 * into base units (1.0 for the base unit). unitId is null for the base unit.
 */
public class SupplierReturnItem {
    private int     id;
    private int     returnId;
    private int     poItemId;
    private int     productId;
    private String  productName;
    private String  unit;
    private Integer unitId;
    /**
     * Starts at 1.0, so a line whose factor is never set counts its quantity as already being in
     * base units.
     */
    private double  conversionFactor = 1.0;
    private double  qtyReturned;
    private double  unitPrice;
    /**
     * Stored exactly as set; nothing here recomputes it from qtyReturned and unitPrice.
     */
    private double  subtotal;

    public int     getId()                              { return id; }
    public void    setId(int id)                        { this.id = id; }

    public void    setReturnId(int r)                   { this.returnId = r; }

    public int     getPoItemId()                        { return poItemId; }
    public void    setPoItemId(int p)                   { this.poItemId = p; }

    public int     getProductId()                       { return productId; }
    public void    setProductId(int p)                  { this.productId = p; }

    public String  getProductName()                     { return productName; }
    public void    setProductName(String n)             { this.productName = n; }

    public String  getUnit()                            { return unit; }
    public void    setUnit(String u)                    { this.unit = u; }

    public Integer getUnitId()                          { return unitId; }
    public void    setUnitId(Integer u)                 { this.unitId = u; }

    public double  getConversionFactor()                { return conversionFactor; }
    public void    setConversionFactor(double c)        { this.conversionFactor = c; }

    public double  getQtyReturned()                     { return qtyReturned; }
    public void    setQtyReturned(double q)             { this.qtyReturned = q; }

    public double  getUnitPrice()                       { return unitPrice; }
    public void    setUnitPrice(double p)               { this.unitPrice = p; }

    public double  getSubtotal()                        { return subtotal; }
    public void    setSubtotal(double s)                { this.subtotal = s; }

    /** Returned quantity in base units. A conversion factor of zero or below counts as 1. */
    public double getBaseQty() {
        // Multiplies the returned quantity by the factor, for example 3 boxes with factor 12 give
        // 36. A factor of 0 or -2 is replaced by 1, so 3 stays 3. The sign of qtyReturned is not
        // checked and passes straight through.
        return qtyReturned * (conversionFactor > 0 ? conversionFactor : 1.0);
    }
}
