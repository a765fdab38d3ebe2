package com.bralaria.pos.model;

import com.bralaria.pos.util.CurrencyUtil;

/**
 * One entry of a supplier ledger (khata). A positive amount is goods taken on credit (CR, "maal")
 * and a negative amount a payment made (DR). balanceAfter is the running balance after this entry;
 * positive means the shop owes the supplier.
 */
public class SupplierTransaction {
    /**
     * The amount's sign decides the column: above zero is goods taken (CR), below zero is a
     * payment (DR).
     */
    private int     id;
    private int     supplierId;
    private String  supplierName;
    /** "PURCHASE", "PAYMENT", "ADJUSTMENT", or "OPENING_BAL" for a synthetic opening row. */
    private String  type;
    private double  amount;
    /**
     * Stored as given; the display methods below only read it and never recompute it from amount.
     */
    private double  balanceAfter;
    private String  description;
    /** Null when the entry is not linked to a purchase order. */
    private Integer purchaseOrderId;
    private String  transactionDate;
    private String  notes;
    private String  invoiceNumber;
    private String  batchNumber;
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

    public void    setSupplierId(int s)             { this.supplierId = s; }

    public String  getSupplierName()                { return supplierName; }
    public void    setSupplierName(String n)        { this.supplierName = n; }

    public String  getType()                        { return type; }
    public void    setType(String t)                { this.type = t; }

    public double  getAmount()                      { return amount; }
    public void    setAmount(double a)              { this.amount = a; }

    public double  getBalanceAfter()                { return balanceAfter; }
    public void    setBalanceAfter(double b)        { this.balanceAfter = b; }

    public String  getDescription()                 { return description; }
    public void    setDescription(String d)         { this.description = d; }

    public Integer getPurchaseOrderId()             { return purchaseOrderId; }
    public void    setPurchaseOrderId(Integer p)    { this.purchaseOrderId = p; }

    public String  getTransactionDate()             { return transactionDate; }
    public void    setTransactionDate(String d)     { this.transactionDate = d; }

    public String  getNotes()                       { return notes; }
    public void    setNotes(String n)               { this.notes = n; }

    public String  getInvoiceNumber()               { return invoiceNumber; }
    public void    setInvoiceNumber(String n)       { this.invoiceNumber = n; }

    public String  getBatchNumber()                 { return batchNumber; }
    public void    setBatchNumber(String b)         { this.batchNumber = b; }

    public void    setCreatedBy(int c)              { this.createdBy = c; }

    public String  getCreatedAt()                   { return createdAt; }
    public void    setCreatedAt(String c)           { this.createdAt = c; }

    public void    setUpdatedBy(int u)              { this.updatedBy = u; }

    public String  getUpdatedAt()                   { return updatedAt; }
    public void    setUpdatedAt(String u)           { this.updatedAt = u; }

    public String  getCreatedByName()               { return createdByName; }
    public void    setCreatedByName(String n)       { this.createdByName = n; }

    public String  getUpdatedByName()               { return updatedByName; }
    public void    setUpdatedByName(String n)       { this.updatedByName = n; }

    /**
     * Label for the type column. It starts with "CR" or "DR" by the sign of the amount (by the
     * type for a zero amount), which the screens use to colour it; the opening row reads
     * "Opening Balance".
     */
    public String getTypeLabel() {
        if (type == null) return "";
        if ("OPENING_BAL".equals(type)) return "Opening Balance";
        // A zero amount falls back to the type: PAYMENT reads DR, any other type CR. For example,
        // an ADJUSTMENT of -50 reads "DR - Adjustment".
        String side = amount > 0 ? "CR" : amount < 0 ? "DR" : ("PAYMENT".equals(type) ? "DR" : "CR");
        return switch (type) {
            case "PURCHASE"   -> side + " - Purchase";
            case "PAYMENT"    -> side + " - Payment";
            case "ADJUSTMENT" -> side + " - Adjustment";
            // An unknown type code is shown as it stands, after its side.
            default           -> side + " - " + type;
        };
    }

    /** The amount for the goods (CR) column, or "" when this entry is not a purchase side entry. */
    public String getMaalDisplay() {
        // Zero or negative gives "", so a row fills at most one of the goods and payment columns.
        return amount > 0 ? CurrencyUtil.formatMoney(amount) : "";
    }

    /** The amount for the payment (DR) column, or "" when this entry is not a payment side entry. */
    public String getPaymentDisplay() {
        // Negated so the payment column shows a positive figure: -1500 shows as formatMoney(1500).
        return amount < 0 ? CurrencyUtil.formatMoney(-amount) : "";
    }

    /**
     * Running balance with its side: "CR" when the shop owes the supplier, "DR" when the supplier
     * holds an advance, and a plain 0 when settled (within half a paisa).
     */
    public String getBalanceDisplay() {
        // The 0.005 bands keep rounding residue from showing as a side. A balance of 0.004 shows
        // "0", and -250 shows formatMoney(250) + " DR".
        if (balanceAfter > 0.005)  return CurrencyUtil.formatMoney(balanceAfter) + " CR";
        if (balanceAfter < -0.005) return CurrencyUtil.formatMoney(-balanceAfter) + " DR";
        return "0";
    }
}
