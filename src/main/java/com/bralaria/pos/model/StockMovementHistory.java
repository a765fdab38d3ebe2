/*
 * Holds one row of a product's stock history: the movement itself, its reference, optional
 * purchase-order line details, warehouse, money totals and audit names. The only computation is
 * getPackQuantity, which turns the stored base-unit quantity back into the movement's own unit.
 * Boxed fields can be null for data that was not recorded. quantity and conversionFactor are
 * primitives, so they default to 0 and 1.0 instead.
 */
package com.bralaria.pos.model;

/**
 * One stock movement row for the product history view. quantity is in base units. Prices, totals
 * and ids are boxed so null can mean "not recorded" for the movement.
 */
public class StockMovementHistory {
    private int     id;
    /**
     * date and orderDate are separate String fields; nothing here parses them, compares them or
     * fills one from the other.
     */
    private String  date;
    private String  orderDate;
    /**
     * movementType is free text with no check on its value.
     */
    private String  movementType;
    /**
     * As a primitive double, quantity reads as 0 when never set, not null.
     */
    private double  quantity;
    private String  unitName;
    /** Base units per pack for the movement's unit; 1.0 when the movement was in the base unit. */
    private double  conversionFactor = 1.0;
    private String  invoiceNumber;
    /**
     * unitPrice and sellUnitPrice are independent boxed values, so either one can be null while
     * the other is set.
     */
    private Double  unitPrice;
    private Double  sellUnitPrice;
    private String  referenceType;
    /**
     * referenceType and referenceId are set separately; nothing here checks that they match or
     * that reference describes the same record.
     */
    private Integer referenceId;
    /** Readable reference, such as a sale or PO number. */
    private String  reference;
    private String  performedBy;
    private String  reason;
    // Per-PO line metadata, null when the movement has no PO line
    private Double  mrp;
    private Double  wholesalePrice;
    private String  mfgDate;
    private String  expiryDate;
    private String  batchNumber;
    private Integer poiId;
    private Integer warehouseId;
    private String  warehouseName;
    // Row totals
    private Double  invoiceTotal;
    private Double  mrpTotal;
    private Double  sellTotal;
    private String  createdAt;
    private String  updatedAt;
    private String  createdByName;
    private String  updatedByName;

    public int     getId()                              { return id; }
    public void    setId(int id)                        { this.id = id; }

    public String  getDate()                            { return date; }
    public void    setDate(String d)                    { this.date = d; }

    public String  getOrderDate()                       { return orderDate; }
    public void    setOrderDate(String d)               { this.orderDate = d; }

    public String  getMovementType()                    { return movementType; }
    public void    setMovementType(String t)            { this.movementType = t; }

    public double  getQuantity()                        { return quantity; }
    public void    setQuantity(double q)                { this.quantity = q; }

    public String  getUnitName()                        { return unitName; }
    public void    setUnitName(String n)                { this.unitName = n; }

    public double  getConversionFactor()                { return conversionFactor; }
    public void    setConversionFactor(double c)        { this.conversionFactor = c; }

    /** Quantity in the movement's own unit (packs). A factor of zero or below counts as 1. */
    public double  getPackQuantity() {
        // For example, quantity 24 at factor 12 gives 2 packs, and 25 gives about 2.083 because no
        // rounding is done. A factor of 0 returns the base quantity unchanged.
        return conversionFactor > 0 ? quantity / conversionFactor : quantity;
    }

    public String  getInvoiceNumber()                   { return invoiceNumber; }
    public void    setInvoiceNumber(String n)           { this.invoiceNumber = n; }

    /**
     * These getters return Double, so unboxing a null into a double throws NullPointerException;
     * check for null first.
     */
    public Double  getUnitPrice()                       { return unitPrice; }
    public void    setUnitPrice(Double p)               { this.unitPrice = p; }

    public Double  getSellUnitPrice()                   { return sellUnitPrice; }
    public void    setSellUnitPrice(Double p)           { this.sellUnitPrice = p; }

    public String  getReferenceType()                   { return referenceType; }
    public void    setReferenceType(String t)           { this.referenceType = t; }

    public Integer getReferenceId()                     { return referenceId; }
    public void    setReferenceId(Integer r)            { this.referenceId = r; }

    public String  getReference()                       { return reference; }
    public void    setReference(String r)               { this.reference = r; }

    /**
     * performedBy has a setter but no getter in this class.
     */
    public void    setPerformedBy(String p)             { this.performedBy = p; }

    public String  getReason()                          { return reason; }
    public void    setReason(String r)                  { this.reason = r; }

    public Double  getMrp()                             { return mrp; }
    public void    setMrp(Double m)                     { this.mrp = m; }

    public Double  getWholesalePrice()                  { return wholesalePrice; }
    public void    setWholesalePrice(Double w)          { this.wholesalePrice = w; }

    public String  getMfgDate()                         { return mfgDate; }
    public void    setMfgDate(String d)                 { this.mfgDate = d; }

    public String  getExpiryDate()                      { return expiryDate; }
    public void    setExpiryDate(String d)              { this.expiryDate = d; }

    public String  getBatchNumber()                     { return batchNumber; }
    public void    setBatchNumber(String b)             { this.batchNumber = b; }

    /**
     * poiId is boxed and stays null for movements without a purchase-order line, like the other
     * line details above.
     */
    public Integer getPoiId()                           { return poiId; }
    public void    setPoiId(Integer p)                  { this.poiId = p; }

    public Integer getWarehouseId()                     { return warehouseId; }
    public void    setWarehouseId(Integer w)            { this.warehouseId = w; }

    public String  getWarehouseName()                   { return warehouseName; }
    public void    setWarehouseName(String n)           { this.warehouseName = n; }

    public Double  getInvoiceTotal()                    { return invoiceTotal; }
    public void    setInvoiceTotal(Double t)            { this.invoiceTotal = t; }

    public Double  getMrpTotal()                        { return mrpTotal; }
    public void    setMrpTotal(Double t)                { this.mrpTotal = t; }

    public Double  getSellTotal()                       { return sellTotal; }
    public void    setSellTotal(Double t)               { this.sellTotal = t; }

    /**
     * Audit timestamps and names are plain Strings held as given, with no parsing or formatting.
     */
    public String  getCreatedAt()                       { return createdAt; }
    public void    setCreatedAt(String c)               { this.createdAt = c; }

    public String  getUpdatedAt()                       { return updatedAt; }
    public void    setUpdatedAt(String u)               { this.updatedAt = u; }

    public String  getCreatedByName()                   { return createdByName; }
    public void    setCreatedByName(String n)           { this.createdByName = n; }

    public String  getUpdatedByName()                   { return updatedByName; }
    public void    setUpdatedByName(String n)           { this.updatedByName = n; }
}
