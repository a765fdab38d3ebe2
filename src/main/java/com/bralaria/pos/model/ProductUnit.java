/*
 * Plain holder for one selling unit. It is read and written only through its getters and setters,
 * and the values it stores are not checked. Its only other behaviour is toString, which returns
 * the unit name, so the object prints as that name wherever it is turned into text.
 */
package com.bralaria.pos.model;

/**
 * One selling unit of a product, such as a box of 12. conversionToBase says how many base units
 * one of this unit holds; the base unit itself has 1.0. Wholesale price is boxed so null can mean
 * "not set".
 */
public class ProductUnit {
    private int     id;
    private int     productId;
    private String  unitName;
    /**
     * Defaults to 1.0, so a unit that is never given a factor converts one-to-one instead of to
     * zero; with 12.0, 3 of this unit equal 36 base units.
     */
    private double  conversionToBase = 1.0;
    private double  sellingPrice;
    private Double  wholesalePrice;
    private String  barcode;
    private boolean base;
    private int     sortOrder;
    private boolean active;

    public int     getId()                          { return id; }
    public void    setId(int id)                    { this.id = id; }

    public int     getProductId()                   { return productId; }
    public void    setProductId(int p)              { this.productId = p; }

    public String  getUnitName()                    { return unitName; }
    public void    setUnitName(String n)            { this.unitName = n; }

    public double  getConversionToBase()            { return conversionToBase; }
    public void    setConversionToBase(double c)    { this.conversionToBase = c; }

    public double  getSellingPrice()                { return sellingPrice; }
    public void    setSellingPrice(double p)        { this.sellingPrice = p; }

    public Double  getWholesalePrice()              { return wholesalePrice; }
    public void    setWholesalePrice(Double p)      { this.wholesalePrice = p; }

    public String  getBarcode()                     { return barcode; }
    public void    setBarcode(String b)             { this.barcode = b; }

    public boolean isBase()                         { return base; }
    /**
     * Kept apart from conversionToBase: setting this flag does not change the factor, and setting
     * the factor does not change the flag.
     */
    public void    setBase(boolean b)               { this.base = b; }

    public int     getSortOrder()                   { return sortOrder; }
    public void    setSortOrder(int s)              { this.sortOrder = s; }

    public boolean isActive()                       { return active; }
    public void    setActive(boolean a)             { this.active = a; }

    /**
     * Returns null when no unit name has been set.
     */
    @Override
    public String toString() { return unitName; }
}
