package com.bralaria.pos.model;

/**
 * Low-stock alert rule for one product. currentStock is the product's stock read with the alert,
 * not a stored value. A null alertEmail means the global recipient is used.
 */
public class ProductStockAlert {
    private int     id;
    private int     productId;
    private String  productName;
    private String  productUnit;
    /**
     * Compared directly with currentStock, so both must be in the same unit. Because isTriggered
     * uses <=, stock exactly at the threshold triggers, and a threshold of 0 triggers at zero or
     * negative stock.
     */
    private double  threshold;
    private double  currentStock;
    private String  alertEmail;
    /**
     * isTriggered does not read this flag, so callers must check it themselves.
     */
    private boolean active;
    private String  lastNotifiedAt;

    public int     getId()                          { return id; }
    public void    setId(int id)                    { this.id = id; }

    public int     getProductId()                   { return productId; }
    public void    setProductId(int p)              { this.productId = p; }

    public String  getProductName()                 { return productName; }
    public void    setProductName(String n)         { this.productName = n; }

    public String  getProductUnit()                 { return productUnit; }
    public void    setProductUnit(String u)         { this.productUnit = u; }

    public double  getThreshold()                   { return threshold; }
    public void    setThreshold(double t)           { this.threshold = t; }

    public double  getCurrentStock()                { return currentStock; }
    public void    setCurrentStock(double s)        { this.currentStock = s; }

    public String  getAlertEmail()                  { return alertEmail; }
    public void    setAlertEmail(String e)          { this.alertEmail = e; }

    public boolean isActive()                       { return active; }
    public void    setActive(boolean a)             { this.active = a; }

    public String  getLastNotifiedAt()              { return lastNotifiedAt; }
    public void    setLastNotifiedAt(String t)      { this.lastNotifiedAt = t; }

    /** Returns true if the current stock is at or below the alert threshold. */
    public boolean isTriggered() { return currentStock <= threshold; }
}
