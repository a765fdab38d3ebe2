/*
 * Holds one line of an advance order: product, unit, ordered quantity, price and subtotal. It has
 * only getters and setters, with no computation.
 */
package com.bralaria.pos.model;

/**
 * One line of a sale order. qtyOrdered is in the line's unit; conversionFactor turns it into base
 * units (1.0 for the base unit). unitId is null for the base unit.
 */
public class SaleOrderItem {
    private int     id;
    private int     saleOrderId;
    private int     productId;
    private String  productName;
    private String  unit;
    private Integer unitId;
    /**
     * Defaults to 1.0, so a line whose factor is never set counts its quantity as base units.
     */
    private double  conversionFactor = 1.0;
    /**
     * There is no base-quantity helper here, so base units are qtyOrdered times conversionFactor
     * worked out elsewhere; for example, 2 packs at factor 12 is 24 base units.
     */
    private double  qtyOrdered;
    private double  unitPrice;
    /**
     * subtotal is stored as set; changing qtyOrdered or unitPrice does not update it.
     */
    private double  subtotal;

    public int     getId()                              { return id; }
    public void    setId(int id)                        { this.id = id; }

    /**
     * saleOrderId has a setter but no getter, so it can be written but not read back through this
     * class.
     */
    public void    setSaleOrderId(int s)                { this.saleOrderId = s; }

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

    public double  getQtyOrdered()                      { return qtyOrdered; }
    public void    setQtyOrdered(double q)              { this.qtyOrdered = q; }

    public double  getUnitPrice()                       { return unitPrice; }
    public void    setUnitPrice(double p)               { this.unitPrice = p; }

    public double  getSubtotal()                        { return subtotal; }
    public void    setSubtotal(double s)                { this.subtotal = s; }
}
