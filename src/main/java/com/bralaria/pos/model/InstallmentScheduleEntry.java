package com.bralaria.pos.model;

import com.bralaria.pos.util.CurrencyUtil;

import java.time.LocalDate;

/**
 * One due installment of a plan. status is "PENDING", "PARTIAL", "PAID" or "OVERDUE"; dates are
 * ISO yyyy-MM-dd strings.
 */
public class InstallmentScheduleEntry {
    private int    id;
    private int    planId;
    private int    seq;
    private String dueDate;
    /**
     * Amounts are in plain currency units. The remaining amount is derived as expected minus paid,
     * floored at 0: 500 expected with 200 paid leaves 300, and 500 with 550 paid leaves 0.
     */
    private double expectedAmount;
    private double paidAmount;
    private String status;
    private String paidDate;
    private String notes;
    private String createdAt;
    private String updatedAt;

    public int    getId()                           { return id; }
    public void   setId(int id)                     { this.id = id; }

    public int    getPlanId()                       { return planId; }
    public void   setPlanId(int p)                  { this.planId = p; }

    public int    getSeq()                          { return seq; }
    public void   setSeq(int s)                     { this.seq = s; }

    public String getDueDate()                      { return dueDate; }
    public void   setDueDate(String d)              { this.dueDate = d; }

    public double getExpectedAmount()               { return expectedAmount; }
    public void   setExpectedAmount(double a)       { this.expectedAmount = a; }

    public double getPaidAmount()                   { return paidAmount; }
    public void   setPaidAmount(double a)           { this.paidAmount = a; }

    public String getStatus()                       { return status; }
    public void   setStatus(String s)               { this.status = s; }

    public String getPaidDate()                     { return paidDate; }
    public void   setPaidDate(String d)             { this.paidDate = d; }

    public String getNotes()                        { return notes; }
    public void   setNotes(String n)                { this.notes = n; }

    public String getCreatedAt()                    { return createdAt; }
    public void   setCreatedAt(String c)            { this.createdAt = c; }

    public String getUpdatedAt()                    { return updatedAt; }
    public void   setUpdatedAt(String u)            { this.updatedAt = u; }

    /** Unpaid part of this installment; never negative, so an overpaid line gives 0. */
    public double getRemainingAmount() { return Math.max(0, expectedAmount - paidAmount); }

    /**
     * True when this installment is not paid and its due date is before today. Decided from the
     * date, so it holds even before the stored status is moved to OVERDUE. A missing or unparseable
     * date counts as not overdue.
     */
    public boolean isOverdue() {
        // PAID is checked first, so a paid line is never overdue whatever its date. A line already
        // stored as OVERDUE is still judged by its date here.
        if ("PAID".equals(status) || dueDate == null || dueDate.isBlank()) return false;
        // LocalDate.parse accepts only the ISO date form, so a value carrying a time part lands in
        // the catch and gives false. LocalDate.now uses the system default zone, so a line turns
        // overdue at local midnight.
        try { return LocalDate.parse(dueDate).isBefore(LocalDate.now()); }
        catch (Exception e) { return false; }
    }

    /** Readable status, such as "Pending" for PENDING; the raw value for anything unknown. */
    public String getStatusLabel() {
        // A null status gives an empty label, never the text "null".
        if (status == null) return "";
        return switch (status) {
            case "PENDING" -> "Pending";
            case "PARTIAL" -> "Partial";
            case "PAID"    -> "Paid";
            case "OVERDUE" -> "Overdue";
            default        -> status;
        };
    }

    /**
     * The remaining display uses the floored value, so an overpaid line shows zero, never a
     * negative sum.
     */
    public String getExpectedDisplay()  { return CurrencyUtil.formatMoney(expectedAmount); }
    public String getPaidDisplay()      { return CurrencyUtil.formatMoney(paidAmount); }
    public String getRemainingDisplay() { return CurrencyUtil.formatMoney(getRemainingAmount()); }
}
