package com.bralaria.pos.model;

import java.util.Map;

/**
 * One line of a purchase order. Quantities are in the line's unit; conversionFactor turns them
 * into base units (1.0 for the base unit). unitId is null for the base unit. MRP and wholesale
 * price are boxed so null can mean "not set".
 */
public class PurchaseOrderItem {
    private int     id;
    private int     poId;
    private int     productId;
    private String  productName;
    private double  qtyOrdered;
    /**
     * Also in the line's unit. Base units received are qtyReceived times conversionFactor: 2 boxes
     * at 12.0 give 24.
     */
    private double  qtyReceived;
    /** Net price per unit of this line; MRP less any discount when a discount is set. */
    private double  unitPrice;
    /**
     * Kept for reference. unitPrice is already net, so the subtotals do not apply this percent
     * again. For example, MRP 100 with 10% gives a unit price of 90, and 5 ordered give 450.
     */
    private double  discountPct;
    private Double  mrp;
    private Double  wholesalePrice;
    private String  batchNumber;
    private String  mfgDate;
    private String  expiryDate;
    private String  description;
    private Integer unitId;
    /**
     * Kept at 1.0 for a base-unit line, matching a null unitId.
     */
    private double  conversionFactor = 1.0;
    /**
     * True for a product quick-added while building the order. Transient: only the order dialog
     * uses it.
     */
    private transient boolean newProduct;
    /**
     * Warehouse id to base quantity received there. Null or empty means everything goes to the
     * default warehouse. Transient: used only while receiving.
     */
    private transient Map<Integer, Double> warehouseAllocations;

    public int     getId()                              { return id; }
    public void    setId(int id)                        { this.id = id; }

    public int     getPoId()                            { return poId; }
    public void    setPoId(int p)                       { this.poId = p; }

    public int     getProductId()                       { return productId; }
    public void    setProductId(int p)                  { this.productId = p; }

    public String  getProductName()                     { return productName; }
    public void    setProductName(String n)             { this.productName = n; }

    public double  getQtyOrdered()                      { return qtyOrdered; }
    public void    setQtyOrdered(double q)              { this.qtyOrdered = q; }

    public double  getQtyReceived()                     { return qtyReceived; }
    public void    setQtyReceived(double q)             { this.qtyReceived = q; }

    public double  getUnitPrice()                       { return unitPrice; }
    public void    setUnitPrice(double p)               { this.unitPrice = p; }

    public double  getDiscountPct()                     { return discountPct; }
    public void    setDiscountPct(double d)             { this.discountPct = d; }

    public Double  getMrp()                             { return mrp; }
    public void    setMrp(Double m)                     { this.mrp = m; }

    public Double  getWholesalePrice()                  { return wholesalePrice; }
    public void    setWholesalePrice(Double w)          { this.wholesalePrice = w; }

    public String  getBatchNumber()                     { return batchNumber; }
    public void    setBatchNumber(String b)             { this.batchNumber = b; }

    public String  getMfgDate()                         { return mfgDate; }
    public void    setMfgDate(String d)                 { this.mfgDate = d; }

    public String  getExpiryDate()                      { return expiryDate; }
    public void    setExpiryDate(String d)              { this.expiryDate = d; }

    public String  getDescription()                     { return description; }
    public void    setDescription(String d)             { this.description = d; }

    public Integer getUnitId()                          { return unitId; }
    public void    setUnitId(Integer u)                 { this.unitId = u; }

    public double  getConversionFactor()                { return conversionFactor; }
    public void    setConversionFactor(double c)        { this.conversionFactor = c; }

    public boolean isNewProduct()                       { return newProduct; }
    public void    setNewProduct(boolean n)             { this.newProduct = n; }

    /**
     * Values are base quantities, not quantities in the line's unit. For example, 2 boxes of 12
     * split between two warehouses could be 10 and 14.
     */
    public Map<Integer, Double> getWarehouseAllocations()          { return warehouseAllocations; }
    /**
     * The map itself is kept, not a copy, so later changes by the caller show here.
     */
    public void setWarehouseAllocations(Map<Integer, Double> a)    { this.warehouseAllocations = a; }

    /** Ordered quantity times the unit price. */
    public double getSubtotal()         { return qtyOrdered * unitPrice; }

    /** Received quantity times the unit price. */
    public double getReceivedSubtotal() { return qtyReceived * unitPrice; }
}
