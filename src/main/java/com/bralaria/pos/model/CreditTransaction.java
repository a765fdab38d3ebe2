package com.bralaria.pos.model;

import com.bralaria.pos.util.CurrencyUtil;

/**
 * One entry of a customer's credit ledger (khata). A positive amount is a debit (DR, the customer
 * owes more) and a negative amount a credit (CR, money received). balanceAfter is the running
 * balance after this entry; positive means the customer owes.
 */
public class CreditTransaction {
    private int     id;
    private int     customerId;
    private String  customerName;
    /** "SALE", "PAYMENT", "ADJUSTMENT", or "OPENING_BAL" for a synthetic opening row. */
    private String  type;
    /**
     * The sign decides the side: a positive amount fills the debit column, a negative one the
     * credit column, and zero shows in neither.
     */
    private double  amount;
    /**
     * Stored as given; nothing in this class recomputes it from the amount.
     */
    private double  balanceAfter;
    private String  description;
    /** Null when the entry is not linked to a sale. */
    private Integer saleId;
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

    public int     getCustomerId()                  { return customerId; }
    public void    setCustomerId(int c)             { this.customerId = c; }

    public String  getCustomerName()                { return customerName; }
    public void    setCustomerName(String n)        { this.customerName = n; }

    public String  getType()                        { return type; }
    public void    setType(String t)                { this.type = t; }

    public double  getAmount()                      { return amount; }
    public void    setAmount(double a)              { this.amount = a; }

    public double  getBalanceAfter()                { return balanceAfter; }
    public void    setBalanceAfter(double b)        { this.balanceAfter = b; }

    public String  getDescription()                 { return description; }
    public void    setDescription(String d)         { this.description = d; }

    public Integer getSaleId()                      { return saleId; }
    public void    setSaleId(Integer s)             { this.saleId = s; }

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
     * Label for the type column. It starts with "DR" or "CR" by the sign of the amount (by the
     * type for a zero amount), which the screens use to colour it; the opening row reads
     * "Opening Balance".
     */
    public String getTypeLabel() {
        // An entry with no type gets an empty label.
        if (type == null) return "";
        if ("OPENING_BAL".equals(type)) return "Opening Balance";
        // The sign overrides the type: a PAYMENT of +500 reads "DR - Payment" and a SALE of -200
        // reads "CR - Sale". Only a zero amount falls back to the type: CR for PAYMENT, DR
        // otherwise.
        String side = amount > 0 ? "DR" : amount < 0 ? "CR" : ("PAYMENT".equals(type) ? "CR" : "DR");
        return switch (type) {
            case "SALE"       -> side + " - Sale";
            case "PAYMENT"    -> side + " - Payment";
            case "ADJUSTMENT" -> side + " - Adjustment";
            // An unknown type shows raw after the side, e.g. type "X" with amount 10 gives "DR -
            // X".
            default           -> side + " - " + type;
        };
    }

    /** The amount for the debit column, or "" when this entry is not a debit. */
    public String getDebitDisplay() {
        return amount > 0 ? CurrencyUtil.formatMoney(amount) : "";
    }

    /** The amount for the credit column, or "" when this entry is not a credit. */
    public String getCreditDisplay() {
        // The amount is negated so the column shows a positive figure: -250 is formatted as 250.
        return amount < 0 ? CurrencyUtil.formatMoney(-amount) : "";
    }

    /**
     * Running balance with its side: "DR" when the customer owes, "CR" when the customer has paid
     * in advance, and a plain 0 when settled (within half a paisa).
     */
    public String getBalanceDisplay() {
        // The half-paisa margin keeps floating-point residue out of the balance: 0.004 shows as
        // "0", 0.006 as DR.
        if (balanceAfter > 0.005)  return CurrencyUtil.formatMoney(balanceAfter) + " DR";
        if (balanceAfter < -0.005) return CurrencyUtil.formatMoney(-balanceAfter) + " CR";
        // A settled balance is the bare text "0", not run through formatMoney like the other two
        // cases.
        return "0";
    }
}
