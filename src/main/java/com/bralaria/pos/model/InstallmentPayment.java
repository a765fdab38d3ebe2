/*
 * Mutable record that links one payment allocation to its installment row, plan and credit entry,
 * with getters and setters that apply no checks and one display helper that formats the amount.
 */
package com.bralaria.pos.model;

import com.bralaria.pos.util.CurrencyUtil;

/**
 * Part of a customer payment (credit transaction creditTxId) allocated to one installment
 * (scheduleId) of a plan. seq and dueDate are joined in from the installment for display.
 */
public class InstallmentPayment {
    private int    id;
    private int    scheduleId;
    /**
     * The plan id is held alongside the row id; nothing here checks that the row belongs to that
     * plan.
     */
    private int    planId;
    private int    creditTxId;
    /**
     * InstallmentPlan keeps these records in its payments list, but its paid and remaining totals
     * are summed from the schedule rows, not from these amounts.
     */
    private double amount;
    /** Id of the user who allocated the payment; 0 when unknown. */
    private int    allocatedBy;
    private String allocatedByName;
    /**
     * Timestamps are strings as supplied, not parsed here.
     */
    private String allocatedAt;
    private String updatedAt;
    /**
     * These stay 0 and null unless set, since they come from the installment row rather than from
     * this record's own fields.
     */
    private int    seq;
    private String dueDate;

    public int    getId()                           { return id; }
    public void   setId(int id)                     { this.id = id; }

    public int    getScheduleId()                   { return scheduleId; }
    public void   setScheduleId(int s)              { this.scheduleId = s; }

    public int    getPlanId()                       { return planId; }
    public void   setPlanId(int p)                  { this.planId = p; }

    public int    getCreditTxId()                   { return creditTxId; }
    public void   setCreditTxId(int c)              { this.creditTxId = c; }

    public double getAmount()                       { return amount; }
    public void   setAmount(double a)               { this.amount = a; }

    public int    getAllocatedBy()                  { return allocatedBy; }
    public void   setAllocatedBy(int a)             { this.allocatedBy = a; }

    public String getAllocatedByName()              { return allocatedByName; }
    public void   setAllocatedByName(String n)      { this.allocatedByName = n; }

    public String getAllocatedAt()                  { return allocatedAt; }
    public void   setAllocatedAt(String a)          { this.allocatedAt = a; }

    public String getUpdatedAt()                    { return updatedAt; }
    public void   setUpdatedAt(String u)            { this.updatedAt = u; }

    public int    getSeq()                          { return seq; }
    public void   setSeq(int s)                     { this.seq = s; }

    public String getDueDate()                      { return dueDate; }
    public void   setDueDate(String d)              { this.dueDate = d; }

    /**
     * Formats the raw amount through CurrencyUtil.formatMoney without rounding it first, so the
     * shown text depends on that formatter.
     */
    public String getAmountDisplay() { return CurrencyUtil.formatMoney(amount); }
}
