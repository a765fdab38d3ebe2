/*
 * Carries one sale between storage and the screens: header amounts, payment details, status,
 * rolled-up list summaries, and the item and tax lines. Almost every member just stores what it is
 * given. Only getEffectiveDate and getBalance derive a value, and both read stored fields without
 * changing them. Totals, discounts, tax and the returned and exchanged amounts are set from
 * outside. They are not checked against each other or against the item lines, so keeping them in
 * step falls to the code that fills this object.
 */
package com.bralaria.pos.model;

import java.util.List;

/**
 * Completed (or voided) sale. customerId is a nullable Integer because a walk-in sale has no
 * customer. Amounts are doubles; dates are held as strings.
 */
public class Sale {
    private int     id;
    private String  saleNumber;
    private Integer customerId;
    private String  customerName;
    /** Time the row was recorded. */
    private String  saleDate;
    /**
     * Date the sale is dated on when it differs from the recording time; blank or null means the
     * sale date applies.
     */
    private String  sellDate;
    private double  subtotal;
    /**
     * The percentage and flat discounts are stored side by side, and this class applies neither of
     * them.
     */
    private double  discountPct;
    private double  discountFlat;
    private double  taxPct;
    private double  taxAmount;
    /**
     * Stored as set and never recomputed here from subtotal, discounts or tax, so changing one of
     * those leaves grandTotal as it was.
     */
    private double  grandTotal;
    private double  amountPaid;
    /**
     * Subtracted from amountPaid in getBalance, so cash tendered above the total and handed back
     * does not count as paid.
     */
    private double  changeReturned;
    private String  paymentMethod;
    private String  paymentChannel;
    private String  paymentChannelDetail;
    private String  status;
    private String  voidReason;
    /** Id of the user who made the sale; 0 when unknown. */
    private int     servedBy;
    private String  servedByName;
    private String  notes;
    /**
     * getBalance does not take the returned total or the exchanged total into account.
     */
    private double  totalReturned;
    private double  totalExchanged;
    private boolean hasAdvanceItems;
    /**
     * The advance flag and the pending count are stored values; neither is worked out from the
     * items list.
     */
    private int     pendingAdvanceCount;
    private boolean soldBelowStock;

    // Rolled-up item summaries, filled only by list queries
    private double  totalQty;
    private String  unitsSummary;
    private String  priceSummary;

    /**
     * Items stay null until set, so iterate only after a null check.
     */
    private List<SaleItem> items;
    private List<SaleTaxLine> taxLines;

    public int     getId()                              { return id; }
    public void    setId(int id)                        { this.id = id; }

    public String  getSaleNumber()                      { return saleNumber; }
    public void    setSaleNumber(String n)              { this.saleNumber = n; }

    public Integer getCustomerId()                      { return customerId; }
    public void    setCustomerId(Integer c)             { this.customerId = c; }

    public String  getCustomerName()                    { return customerName; }
    public void    setCustomerName(String n)            { this.customerName = n; }

    public String  getSaleDate()                        { return saleDate; }
    public void    setSaleDate(String d)                { this.saleDate = d; }

    public String  getSellDate()                        { return sellDate; }
    public void    setSellDate(String d)                { this.sellDate = d; }

    /** The sell date when one is set, otherwise the sale date. */
    public String  getEffectiveDate() {
        // Because of isBlank, a sell date made only of spaces counts as unset and the sale date is
        // returned instead. When the sell date is null or blank, the sale date is returned as it
        // is, which may be null.
        return sellDate != null && !sellDate.isBlank() ? sellDate : saleDate;
    }

    public double  getSubtotal()                        { return subtotal; }
    public void    setSubtotal(double s)                { this.subtotal = s; }

    public double  getDiscountPct()                     { return discountPct; }
    public void    setDiscountPct(double d)             { this.discountPct = d; }

    public double  getDiscountFlat()                    { return discountFlat; }
    public void    setDiscountFlat(double d)            { this.discountFlat = d; }

    public double  getTaxPct()                          { return taxPct; }
    public void    setTaxPct(double t)                  { this.taxPct = t; }

    public double  getTaxAmount()                       { return taxAmount; }
    public void    setTaxAmount(double t)               { this.taxAmount = t; }

    public double  getGrandTotal()                      { return grandTotal; }
    public void    setGrandTotal(double g)              { this.grandTotal = g; }

    public double  getAmountPaid()                      { return amountPaid; }
    public void    setAmountPaid(double a)              { this.amountPaid = a; }

    public double  getChangeReturned()                  { return changeReturned; }
    public void    setChangeReturned(double c)          { this.changeReturned = c; }

    /**
     * Amount left unpaid: the grand total less the cash actually kept (amount paid minus change
     * returned). Never negative.
     */
    public double  getBalance() {
        // Example: total 100, paid 120, change 20 keeps 100, so the balance is 0. Paid 60 with no
        // change gives 40. Paid 120 with change 10 keeps 110, and the resulting -10 is raised to 0
        // by Math.max.
        return Math.max(0, grandTotal - (amountPaid - changeReturned));
    }

    public String  getPaymentMethod()                   { return paymentMethod; }
    public void    setPaymentMethod(String m)           { this.paymentMethod = m; }

    public String  getPaymentChannel()                  { return paymentChannel; }
    public void    setPaymentChannel(String c)          { this.paymentChannel = c; }

    public String  getPaymentChannelDetail()            { return paymentChannelDetail; }
    public void    setPaymentChannelDetail(String d)    { this.paymentChannelDetail = d; }

    public String  getStatus()                          { return status; }
    public void    setStatus(String s)                  { this.status = s; }

    public void    setVoidReason(String r)              { this.voidReason = r; }

    public int     getServedBy()                        { return servedBy; }
    public void    setServedBy(int s)                   { this.servedBy = s; }

    public String  getServedByName()                    { return servedByName; }
    public void    setServedByName(String n)            { this.servedByName = n; }

    public String  getNotes()                           { return notes; }
    public void    setNotes(String n)                   { this.notes = n; }

    public double  getTotalReturned()                   { return totalReturned; }
    public void    setTotalReturned(double t)           { this.totalReturned = t; }

    public double  getTotalExchanged()                  { return totalExchanged; }
    public void    setTotalExchanged(double t)          { this.totalExchanged = t; }

    public boolean isHasAdvanceItems()                  { return hasAdvanceItems; }
    public void    setHasAdvanceItems(boolean h)        { this.hasAdvanceItems = h; }

    public int     getPendingAdvanceCount()             { return pendingAdvanceCount; }
    public void    setPendingAdvanceCount(int c)        { this.pendingAdvanceCount = c; }

    public boolean isSoldBelowStock()                   { return soldBelowStock; }
    public void    setSoldBelowStock(boolean b)         { this.soldBelowStock = b; }

    public double  getTotalQty()                        { return totalQty; }
    public void    setTotalQty(double q)                { this.totalQty = q; }

    public String  getUnitsSummary()                    { return unitsSummary; }
    public void    setUnitsSummary(String s)            { this.unitsSummary = s; }

    public String  getPriceSummary()                    { return priceSummary; }
    public void    setPriceSummary(String s)            { this.priceSummary = s; }

    /**
     * Returns the stored list itself, not a copy, so adding to it or removing from it changes this
     * sale's items.
     */
    public List<SaleItem> getItems()                    { return items; }
    public void    setItems(List<SaleItem> items)       { this.items = items; }
    public List<SaleTaxLine> getTaxLines()              { return taxLines; }
    /**
     * Tax lines, like items, stay null until they are set.
     */
    public void    setTaxLines(List<SaleTaxLine> lines) { this.taxLines = lines; }
}
