/*
 * Mutable record of one shop expense, filled through setters and read back through getters, with
 * no checks, derived values or status logic of its own.
 */
package com.bralaria.pos.model;

/**
 * Shop expense record. Status is "PENDING", "PAID" or "CANCELLED". The expense date is held as a
 * yyyy-MM-dd string.
 */
public class Expense {
    /**
     * The implicit default constructor leaves id at 0 and every string null.
     */
    private int    id;
    private String title;
    private String category;
    /**
     * A double in currency units; the class applies no sign check or rounding.
     */
    private double amount;
    /**
     * Any string is accepted; nothing here limits it to the three statuses above.
     */
    private String status;
    /**
     * Free text; this class defines no set of allowed payment methods.
     */
    private String paymentMethod;
    /**
     * Kept as text and not parsed here, so its format is not checked.
     */
    private String expenseDate;
    private String notes;
    /**
     * Audit timestamps are strings as supplied, and only user names, not user ids, are held for
     * the audit fields.
     */
    private String createdAt;
    private String updatedAt;
    private String createdByName;
    private String updatedByName;

    public int    getId()                          { return id; }
    public void   setId(int id)                    { this.id = id; }

    public String getTitle()                       { return title; }
    public void   setTitle(String t)               { this.title = t; }

    public String getCategory()                    { return category; }
    public void   setCategory(String c)            { this.category = c; }

    public double getAmount()                      { return amount; }
    public void   setAmount(double a)              { this.amount = a; }

    public String getStatus()                      { return status; }
    public void   setStatus(String s)              { this.status = s; }

    public String getPaymentMethod()               { return paymentMethod; }
    public void   setPaymentMethod(String p)       { this.paymentMethod = p; }

    public String getExpenseDate()                 { return expenseDate; }
    public void   setExpenseDate(String d)         { this.expenseDate = d; }

    public String getNotes()                       { return notes; }
    public void   setNotes(String n)               { this.notes = n; }

    public String getCreatedAt()                   { return createdAt; }
    public void   setCreatedAt(String c)           { this.createdAt = c; }

    public String getUpdatedAt()                   { return updatedAt; }
    public void   setUpdatedAt(String u)           { this.updatedAt = u; }

    public String getCreatedByName()               { return createdByName; }
    public void   setCreatedByName(String n)       { this.createdByName = n; }

    public String getUpdatedByName()               { return updatedByName; }
    public void   setUpdatedByName(String n)       { this.updatedByName = n; }
}
