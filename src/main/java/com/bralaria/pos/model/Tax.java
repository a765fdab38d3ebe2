package com.bralaria.pos.model;

/**
 * A configured tax. rateType is "PERCENT" (rateValue is a percentage of the taxable amount) or
 * "FLAT" (rateValue is a fixed amount added once per sale). Taxes apply in displayOrder.
 */
public class Tax {
    private int     id;
    private String  name;
    /**
     * Matched ignoring case by isPercent and isFlat. Any other value makes both of them false.
     */
    private String  rateType;
    /**
     * Read by rateType: 5 under PERCENT is 5% of the taxable amount, while under FLAT it is a
     * fixed 5 added once per sale.
     */
    private double  rateValue;
    /**
     * Taxes are applied in this order, so changing it changes the order of the tax rows.
     */
    private int     displayOrder;
    private boolean active;
    /**
     * createdBy and updatedBy are primitive ints, so an unset user reads as 0, not null.
     */
    private int     createdBy;
    private String  createdAt;
    private int     updatedBy;
    private String  updatedAt;
    private String  createdByName;
    private String  updatedByName;

    public int     getId()                          { return id; }
    public void    setId(int id)                    { this.id = id; }

    public String  getName()                        { return name; }
    public void    setName(String n)                { this.name = n; }

    public String  getRateType()                    { return rateType; }
    public void    setRateType(String t)            { this.rateType = t; }

    public double  getRateValue()                   { return rateValue; }
    public void    setRateValue(double v)           { this.rateValue = v; }

    public int     getDisplayOrder()                { return displayOrder; }
    public void    setDisplayOrder(int o)           { this.displayOrder = o; }

    public boolean isActive()                       { return active; }
    public void    setActive(boolean a)             { this.active = a; }

    public void    setCreatedBy(int c)              { this.createdBy = c; }

    public String  getCreatedAt()                   { return createdAt; }
    public void    setCreatedAt(String c)           { this.createdAt = c; }

    public void    setUpdatedBy(int u)              { this.updatedBy = u; }

    public void    setUpdatedAt(String u)           { this.updatedAt = u; }

    public String  getCreatedByName()               { return createdByName; }
    public void    setCreatedByName(String n)       { this.createdByName = n; }

    public void    setUpdatedByName(String n)       { this.updatedByName = n; }

    /** True for a percentage tax (case is ignored). */
    public boolean isPercent() { return "PERCENT".equalsIgnoreCase(rateType); }

    /** True for a fixed-amount tax (case is ignored). */
    public boolean isFlat()    { return "FLAT".equalsIgnoreCase(rateType); }
}
