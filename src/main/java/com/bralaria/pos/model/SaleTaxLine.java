package com.bralaria.pos.model;

/**
 * One tax applied to a sale, copied from the tax definition at sale time so later edits to the
 * tax do not change past sales. taxId is null when the source tax no longer exists.
 */
public class SaleTaxLine {
    private int     id;
    private int     saleId;
    private Integer taxId;
    private String  taxName;
    /** "PERCENT" or "FLAT", as on the tax when the sale was made. */
    private String  rateType;
    /**
     * Read it together with rateType: a percentage for PERCENT, a fixed value for FLAT. The amount
     * is stored as given and is never derived from it here.
     */
    private double  rateValue;
    private double  amount;
    private int     displayOrder;

    /**
     * Leaves rateType null, so isPercent() is false until a type is set.
     */
    public SaleTaxLine() {}

    /**
     * Leaves id and saleId at 0, so the line belongs to no sale until setSaleId is called.
     */
    public SaleTaxLine(Integer taxId, String taxName, String rateType, double rateValue,
                       double amount, int displayOrder) {
        this.taxId = taxId;
        this.taxName = taxName;
        this.rateType = rateType;
        this.rateValue = rateValue;
        this.amount = amount;
        this.displayOrder = displayOrder;
    }

    public int     getId()                          { return id; }
    public void    setId(int id)                    { this.id = id; }

    public void    setSaleId(int s)                 { this.saleId = s; }

    public Integer getTaxId()                       { return taxId; }
    public void    setTaxId(Integer t)              { this.taxId = t; }

    public String  getTaxName()                     { return taxName; }
    public void    setTaxName(String n)             { this.taxName = n; }

    public String  getRateType()                    { return rateType; }
    public void    setRateType(String t)            { this.rateType = t; }

    public double  getRateValue()                   { return rateValue; }
    public void    setRateValue(double v)           { this.rateValue = v; }

    public double  getAmount()                      { return amount; }
    public void    setAmount(double a)              { this.amount = a; }

    public int     getDisplayOrder()                { return displayOrder; }
    public void    setDisplayOrder(int o)           { this.displayOrder = o; }

    /** True for a percentage tax line (case is ignored). */
    public boolean isPercent() { return "PERCENT".equalsIgnoreCase(rateType); }
}
