package com.bralaria.pos.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Customer return against a sale, or an inventory-only return (returnType "INVENTORY") with no
 * original sale. customerId is a nullable Integer because a walk-in return has no customer.
 */
public class SaleReturn {
    private int     id;
    /**
     * A primitive int, so a return with no original sale set reads as 0, never null.
     */
    private int     originalSaleId;
    private Integer customerId;
    private String  returnType;
    private String  returnNumber;
    private String  returnDate;
    private String  reason;
    private String  notes;
    /**
     * Stored as set; it is not summed from the items here, so callers keep it in step with the
     * lines.
     */
    private double  totalRefund;
    /**
     * A primitive int, so an unset processor reads as 0.
     */
    private int     processedBy;
    private String  processedByName;
    /**
     * True when the refund rates were typed by the user, so the refund is the item subtotals as
     * entered rather than scaled to the sale's grand total.
     */
    private boolean manualRates;

    /**
     * Starts as an empty list, so lines can be added straight away.
     */
    private List<SaleReturnItem> items = new ArrayList<>();

    public int     getId()                              { return id; }
    public void    setId(int id)                        { this.id = id; }

    public void    setOriginalSaleId(int s)             { this.originalSaleId = s; }

    /**
     * Boxed, and null for a walk-in return, so check it before unboxing.
     */
    public Integer getCustomerId()                      { return customerId; }
    public void    setCustomerId(Integer c)             { this.customerId = c; }

    public void    setReturnType(String t)              { this.returnType = t; }

    public String  getReturnNumber()                    { return returnNumber; }
    public void    setReturnNumber(String n)            { this.returnNumber = n; }

    public String  getReturnDate()                      { return returnDate; }
    public void    setReturnDate(String d)              { this.returnDate = d; }

    public String  getReason()                          { return reason; }
    public void    setReason(String r)                  { this.reason = r; }

    public String  getNotes()                           { return notes; }
    public void    setNotes(String n)                   { this.notes = n; }

    public double  getTotalRefund()                     { return totalRefund; }
    public void    setTotalRefund(double t)             { this.totalRefund = t; }

    public void    setProcessedBy(int p)                { this.processedBy = p; }

    public void    setProcessedByName(String n)         { this.processedByName = n; }

    public boolean isManualRates()                      { return manualRates; }
    public void    setManualRates(boolean m)            { this.manualRates = m; }

    public List<SaleReturnItem> getItems()              { return items; }
    /**
     * Replaces the list as passed, without a copy. Passing null undoes the empty starting list, so
     * getItems() can then return null.
     */
    public void    setItems(List<SaleReturnItem> items) { this.items = items; }
}
