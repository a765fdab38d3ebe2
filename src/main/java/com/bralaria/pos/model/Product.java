/*
 * Product holds one catalogue item's codes, names in three languages, prices, stock and expiry
 * data. It also keeps a list of ProductUnit entries for selling in other units. The unit lookups
 * scan that list in order and return the first match or null. getBaseUnit falls back to a fresh
 * unit built from the product's own unit name and prices when no entry is flagged as base. Stock
 * and expiry checks work from the current field values and the system clock, and they treat
 * missing or unparseable expiry dates as neither expired nor near expiry.
 */
package com.bralaria.pos.model;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class Product {

    private int       id;
    private String    productCode;
    private String    sku;
    private String    barcode;
    private String    vendorSku;
    private String    nameEn;
    private String    nameSd;
    private String    nameUr;
    private int       categoryId;
    private String    categoryName;
    private String    brand;
    private String    unit;
    private double    purchasePrice;
    private double    sellingPrice;
    /**
     * Boxed Double, so a missing wholesale price or MRP can be null, which is distinct from 0.0.
     * getBaseUnit copies the wholesale price exactly as stored, null included.
     */
    private Double    wholesalePrice;
    private Double    mrp;
    /**
     * Dates are kept as text. isExpired and isNearExpiry parse expiryDate with LocalDate.parse, so
     * it must be ISO yyyy-MM-dd, or both checks return false.
     */
    private String    mfgDate;
    private String    expiryDate;
    /**
     * The number of months before expiry at which isNearExpiry turns true. It defaults to 3 when
     * never set.
     */
    private int       expiryAlertMonths = 3;
    /**
     * A double, so fractional stock such as 2.5 is allowed. Zero and negative values both count as
     * out of stock.
     */
    private double    stockQty;
    private double    reorderLevel;
    private String    description;
    private String    invoiceNumber;
    private String    batchNumber;
    private boolean   active;
    private boolean   allowAdvanceSale;
    private String    createdAt;
    private String    updatedAt;
    private String    createdByName;
    private String    updatedByName;
    /**
     * Transient, so Java serialisation skips it. Being a boxed Integer, it stays null until a
     * caller sets it.
     */
    private transient Integer initialWarehouseId;
    /**
     * Transient like initialWarehouseId: set by the product dialog when the stock quantity was
     * really edited (a new product, a non-base unit, or changed text), and never stored.
     */
    private transient boolean stockEdited;

    // Multi-unit support
    private List<ProductUnit> units = new ArrayList<>();

    // ── Getters & Setters ──
    public int    getId()              { return id; }
    public void   setId(int id)        { this.id = id; }

    public String getProductCode()     { return productCode; }
    public void   setProductCode(String c) { this.productCode = c; }

    public String getSku()             { return sku; }
    public void   setSku(String s)     { this.sku = s; }

    public String getBarcode()         { return barcode; }
    public void   setBarcode(String b) { this.barcode = b; }

    public String getVendorSku()           { return vendorSku; }
    public void   setVendorSku(String s)   { this.vendorSku = s; }

    public String getNameEn()          { return nameEn; }
    public void   setNameEn(String n)  { this.nameEn = n; }

    public String getNameSd()          { return nameSd; }
    public void   setNameSd(String n)  { this.nameSd = n; }

    public String getNameUr()          { return nameUr; }
    public void   setNameUr(String n)  { this.nameUr = n; }

    public int    getCategoryId()      { return categoryId; }
    public void   setCategoryId(int c) { this.categoryId = c; }

    public String getCategoryName()    { return categoryName; }
    public void   setCategoryName(String c) { this.categoryName = c; }

    public String getBrand()           { return brand; }
    public void   setBrand(String b)   { this.brand = b; }

    public String getUnit()            { return unit; }
    public void   setUnit(String u)    { this.unit = u; }

    public double getPurchasePrice()   { return purchasePrice; }
    public void   setPurchasePrice(double p) { this.purchasePrice = p; }

    public double getSellingPrice()    { return sellingPrice; }
    public void   setSellingPrice(double p) { this.sellingPrice = p; }

    public Double getWholesalePrice()  { return wholesalePrice; }
    public void   setWholesalePrice(Double p) { this.wholesalePrice = p; }

    public double getStockQty()        { return stockQty; }
    public void   setStockQty(double q) { this.stockQty = q; }

    public double getReorderLevel()    { return reorderLevel; }
    public void   setReorderLevel(double r) { this.reorderLevel = r; }

    public String getDescription()     { return description; }
    public void   setDescription(String d) { this.description = d; }

    public String getInvoiceNumber()            { return invoiceNumber; }
    public void   setInvoiceNumber(String n)    { this.invoiceNumber = n; }

    public String getBatchNumber()              { return batchNumber; }
    public void   setBatchNumber(String b)      { this.batchNumber = b; }

    public boolean isActive()          { return active; }
    public void    setActive(boolean a){ this.active = a; }

    public boolean isAllowAdvanceSale()       { return allowAdvanceSale; }
    public void    setAllowAdvanceSale(boolean a) { this.allowAdvanceSale = a; }

    public Double  getMrp()                      { return mrp; }
    public void    setMrp(Double m)               { this.mrp = m; }

    public String  getMfgDate()                  { return mfgDate; }
    public void    setMfgDate(String d)           { this.mfgDate = d; }

    public String  getExpiryDate()               { return expiryDate; }
    public void    setExpiryDate(String d)       { this.expiryDate = d; }

    public int     getExpiryAlertMonths()         { return expiryAlertMonths; }
    public void    setExpiryAlertMonths(int m)    { this.expiryAlertMonths = m; }

    public String  getCreatedAt()                { return createdAt; }
    public void    setCreatedAt(String c)        { this.createdAt = c; }

    public String  getUpdatedAt()                { return updatedAt; }
    public void    setUpdatedAt(String u)        { this.updatedAt = u; }

    public String  getCreatedByName()            { return createdByName; }
    public void    setCreatedByName(String n)    { this.createdByName = n; }

    public String  getUpdatedByName()            { return updatedByName; }
    public void    setUpdatedByName(String n)    { this.updatedByName = n; }

    public Integer getInitialWarehouseId()            { return initialWarehouseId; }
    public void    setInitialWarehouseId(Integer id)  { this.initialWarehouseId = id; }

    public boolean isStockEdited()                     { return stockEdited; }
    public void    setStockEdited(boolean e)           { this.stockEdited = e; }

    /**
     * Returns the live list, not a copy, so adding or removing entries through it changes this
     * product's units.
     */
    public List<ProductUnit> getUnits()                        { return units; }
    /**
     * A null argument is replaced by a new empty list, so the unit loops never meet a null list. A
     * non-null list is kept by reference, so later changes the caller makes to it show up here.
     */
    public void setUnits(List<ProductUnit> u)                  { this.units = u != null ? u : new ArrayList<>(); }

    /** Get the unit flagged as base, or a fallback built from the product's own unit fields. */
    public ProductUnit getBaseUnit() {
        // If several units are flagged base, the first one in list order is returned.
        for (ProductUnit u : units) {
            if (u.isBase()) return u;
        }
        // Fallback: create a virtual base unit from the product fields
        ProductUnit fallback = new ProductUnit();
        fallback.setProductId(this.id);
        fallback.setUnitName(this.unit);
        fallback.setConversionToBase(1.0);
        fallback.setSellingPrice(this.sellingPrice);
        fallback.setWholesalePrice(this.wholesalePrice);
        fallback.setBase(true);
        return fallback;
    }

    /** Find unit by id. */
    public ProductUnit findUnitById(int unitId) {
        // Linear scan that returns the first unit with the given id, or null when none matches.
        for (ProductUnit u : units) if (u.getId() == unitId) return u;
        return null;
    }

    /** Find unit by name. */
    public ProductUnit findUnitByName(String name) {
        if (name == null) return null;
        // Comparison ignores case, so box matches a unit named Box. A unit whose name is null
        // never matches, because the call is made on the given name.
        for (ProductUnit u : units) if (name.equalsIgnoreCase(u.getUnitName())) return u;
        return null;
    }

    /** Find unit by its unit-level barcode. */
    public ProductUnit findUnitByBarcode(String code) {
        // A null or blank code returns null without scanning. Otherwise the comparison is exact
        // and case-sensitive.
        if (code == null || code.isBlank()) return null;
        for (ProductUnit u : units) if (code.equals(u.getBarcode())) return u;
        return null;
    }

    /** True if this product has more than one unit configured. */
    public boolean hasMultipleUnits() { return units != null && units.size() > 1; }

    /** Returns true if stock is at or below the reorder level. */
    public boolean isLowStock()        { return stockQty <= reorderLevel; }

    /** Returns true if stock is zero or negative. */
    public boolean isOutOfStock()      { return stockQty <= 0; }

    /** Returns true if product has an expiry date and it is today or in the past. */
    public boolean isExpired() {
        // An expiry of today counts as expired, because the test is that today is not before the
        // expiry date.
        if (expiryDate == null || expiryDate.isBlank()) return false;
        // Any parse failure, such as text not in yyyy-MM-dd form, is caught and reported as not
        // expired.
        try { return !LocalDate.now().isBefore(LocalDate.parse(expiryDate)); }
        catch (Exception e) { return false; }
    }

    /** Returns true if the expiry date falls within the alert window (expiryAlertMonths). */
    public boolean isNearExpiry() {
        if (expiryDate == null || expiryDate.isBlank()) return false;
        try {
            LocalDate exp = LocalDate.parse(expiryDate);
            // minusMonths keeps the day of month and moves to the last valid day when that day
            // does not exist. With the default of 3 and an expiry five months ahead, the alert
            // date is two months ahead, so the result is false.
            LocalDate alertDate = exp.minusMonths(expiryAlertMonths);
            // Stays true from the alert date onward, including after expiry, so an expired product
            // is also near expiry. With expiryAlertMonths set to 0, this gives the same answer as
            // isExpired.
            return !LocalDate.now().isBefore(alertDate);
        } catch (Exception e) { return false; }
    }

    /** Returns the product name in the given locale, falling back to English. */
    public String getDisplayName(String lang) {
        // A switch on a String throws NullPointerException when lang is null. Any code other than
        // sd or ur returns nameEn.
        return switch (lang) {
            // A null or blank local name falls back to nameEn, which may itself be null.
            case "sd" -> (nameSd != null && !nameSd.isBlank()) ? nameSd : nameEn;
            case "ur" -> (nameUr != null && !nameUr.isBlank()) ? nameUr : nameEn;
            default   -> nameEn;
        };
    }

    /**
     * Renders the English name followed by the code in brackets, for example Soap [P001]. A null
     * field prints as the word null.
     */
    @Override
    public String toString() { return nameEn + " [" + productCode + "]"; }
}
