package com.bralaria.pos.model;

/**
 * One line of a sale. qty is in the line's unit; conversionFactor turns it into base units (1.0
 * for the base unit). unitId is null for the base unit. mrpAtSale is boxed so null can mean "no
 * MRP recorded".
 */
public class SaleItem {
    private int     id;
    private int     saleId;
    private int     productId;
    private String  productName;
    private String  unit;
    private Integer unitId;
    /**
     * Defaults to 1.0, so a line built from a product counts as the base unit. getBaseQty also
     * treats a zero or negative value as 1.
     */
    private double  conversionFactor = 1.0;
    private double  qty;
    private double  unitPrice;
    private double  discountPct;
    private double  discountFlat;
    private Double  mrpAtSale;
    private double  subtotal;
    private double  purchasePrice;
    private boolean advance;
    private String  fulfillmentStatus;
    private double  fulfilledQty;
    private boolean soldBelowStock;
    /** True once the cashier typed a price, so automatic pricing leaves the line alone. */
    private boolean customPriceOverride;

    /**
     * Product the line was built from in the cart. Transient: it is not stored and is null for
     * items loaded from the database.
     */
    private transient Product product;

    /**
     * Leaves every field at its default, so subtotal stays 0 until set or recalculated, and
     * product stays null.
     */
    public SaleItem() {}

    /** Builds a cart line for the product in its base unit at its selling price. */
    public SaleItem(Product p, double qty) {
        // p must not be null; p.getId() would throw. The unit id stays null and the factor 1.0, so
        // the line starts in the base unit.
        this.product       = p;
        this.productId     = p.getId();
        this.productName   = p.getNameEn();
        this.unit          = p.getUnit();
        this.qty           = qty;
        // mrpAtSale stays null here, so getDisplayRate shows this price until an MRP is recorded.
        this.unitPrice     = p.getSellingPrice();
        this.purchasePrice = p.getPurchasePrice();
        // Needed so the subtotal matches the starting quantity and price. The setters do not call
        // recalc, so call it again after changing qty, price or discounts.
        recalc();
    }

    /**
     * Recomputes the subtotal from quantity, price and discounts. The percent is taken on the gross
     * amount and the flat discount added on top; the result is rounded to two decimals.
     */
    public void recalc() {
        double base = qty * unitPrice;
        // For example, 3 at 100 with 10% and 5 flat: gross 300, discount 30 + 5 = 35, subtotal
        // 265.00. Nothing here clamps the result, so a discount larger than the gross gives a
        // negative subtotal.
        double disc = base * discountPct / 100 + discountFlat;
        // Rounds to cents, for example 265.004 becomes 265.0.
        subtotal = Math.round((base - disc) * 100.0) / 100.0;
    }

    /** Quantity in base units. A conversion factor of zero or below counts as 1. */
    public double getBaseQty() {
        // For example, 2 boxes at factor 12 give 24 base units. With a factor of 0, 2 stays 2.
        return qty * (conversionFactor > 0 ? conversionFactor : 1.0);
    }

    public int     getId()                              { return id; }
    public void    setId(int id)                        { this.id = id; }

    public int     getSaleId()                          { return saleId; }
    public void    setSaleId(int s)                     { this.saleId = s; }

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

    public double  getQty()                             { return qty; }
    public void    setQty(double q)                     { this.qty = q; }

    public double  getUnitPrice()                       { return unitPrice; }
    public void    setUnitPrice(double p)               { this.unitPrice = p; }

    public double  getDiscountPct()                     { return discountPct; }
    public void    setDiscountPct(double d)             { this.discountPct = d; }

    public double  getDiscountFlat()                    { return discountFlat; }
    public void    setDiscountFlat(double d)            { this.discountFlat = d; }

    /**
     * Rate shown in the cart: the recorded MRP when it is above the unit price (the automatic
     * discount case), otherwise the unit price.
     */
    public double  getDisplayRate() {
        // For example, MRP 120 with price 100 shows 120. A null MRP, or an MRP of 100 or less,
        // shows 100.
        return mrpAtSale != null && mrpAtSale > unitPrice ? mrpAtSale : unitPrice;
    }

    public Double  getMrpAtSale()                       { return mrpAtSale; }
    public void    setMrpAtSale(Double m)               { this.mrpAtSale = m; }

    public double  getSubtotal()                        { return subtotal; }
    public void    setSubtotal(double s)                { this.subtotal = s; }

    public double  getPurchasePrice()                   { return purchasePrice; }
    public void    setPurchasePrice(double p)           { this.purchasePrice = p; }

    public boolean isAdvance()                          { return advance; }
    public void    setAdvance(boolean a)                { this.advance = a; }

    public String  getFulfillmentStatus()               { return fulfillmentStatus; }
    public void    setFulfillmentStatus(String s)       { this.fulfillmentStatus = s; }

    public double  getFulfilledQty()                    { return fulfilledQty; }
    public void    setFulfilledQty(double q)            { this.fulfilledQty = q; }

    public boolean isSoldBelowStock()                   { return soldBelowStock; }
    public void    setSoldBelowStock(boolean b)         { this.soldBelowStock = b; }

    public boolean isCustomPriceOverride()              { return customPriceOverride; }
    public void    setCustomPriceOverride(boolean c)    { this.customPriceOverride = c; }

    public Product getProduct()                         { return product; }
    public void    setProduct(Product p)                { this.product = p; }
}
