package com.bralaria.pos.model;

import com.bralaria.pos.util.CurrencyUtil;

import java.util.Collections;
import java.util.List;

/**
 * Installment plan for the credit part of a sale. totalAmount is the credit portion the schedule
 * is built from; the down payment is kept apart and is not part of it. status is "ACTIVE",
 * "COMPLETED" or "CANCELLED". Paid, remaining and overdue amounts are worked out from the loaded
 * schedule, so they read as zero until the schedule is set.
 */
public class InstallmentPlan {
    private int    id;
    private int    saleId;
    private String saleNumber;
    private int    customerId;
    private String customerName;
    private String planNumber;
    /**
     * Excludes the down payment. With downPayment 2000 and totalAmount 8000 the schedule covers
     * 8000, and the 2000 never enters the paid or remaining sums.
     */
    private double totalAmount;
    private double downPayment;
    /**
     * Not checked against the size of the loaded schedule; the sums below use the schedule rows
     * only.
     */
    private int    numInstallments;
    private String frequency;
    private String startDate;
    private String status;
    private String notes;
    /**
     * createdBy and updatedBy are primitive ints, so an unset user reads as 0, not null.
     */
    private int    createdBy;
    private String createdAt;
    private int    updatedBy;
    private String updatedAt;
    private String createdByName;
    private String updatedByName;

    /** Schedule rows in installment order. Never null; empty until loaded. */
    private List<InstallmentScheduleEntry> schedule = Collections.emptyList();
    /** Payment allocations. Never null; empty until loaded. */
    private List<InstallmentPayment>       payments = Collections.emptyList();

    public int    getId()                           { return id; }
    public void   setId(int id)                     { this.id = id; }

    public int    getSaleId()                       { return saleId; }
    public void   setSaleId(int s)                  { this.saleId = s; }

    public String getSaleNumber()                   { return saleNumber; }
    public void   setSaleNumber(String n)           { this.saleNumber = n; }

    public int    getCustomerId()                   { return customerId; }
    public void   setCustomerId(int c)              { this.customerId = c; }

    public String getCustomerName()                 { return customerName; }
    public void   setCustomerName(String n)         { this.customerName = n; }

    public String getPlanNumber()                   { return planNumber; }
    public void   setPlanNumber(String n)           { this.planNumber = n; }

    public double getTotalAmount()                  { return totalAmount; }
    public void   setTotalAmount(double t)          { this.totalAmount = t; }

    public double getDownPayment()                  { return downPayment; }
    public void   setDownPayment(double d)          { this.downPayment = d; }

    public int    getNumInstallments()              { return numInstallments; }
    public void   setNumInstallments(int n)         { this.numInstallments = n; }

    public String getFrequency()                    { return frequency; }
    public void   setFrequency(String f)            { this.frequency = f; }

    public String getStartDate()                    { return startDate; }
    public void   setStartDate(String d)            { this.startDate = d; }

    public String getStatus()                       { return status; }
    public void   setStatus(String s)               { this.status = s; }

    public String getNotes()                        { return notes; }
    public void   setNotes(String n)                { this.notes = n; }

    public int    getCreatedBy()                    { return createdBy; }
    public void   setCreatedBy(int c)               { this.createdBy = c; }

    public String getCreatedAt()                    { return createdAt; }
    public void   setCreatedAt(String c)            { this.createdAt = c; }

    public int    getUpdatedBy()                    { return updatedBy; }
    public void   setUpdatedBy(int u)               { this.updatedBy = u; }

    public String getUpdatedAt()                    { return updatedAt; }
    public void   setUpdatedAt(String u)            { this.updatedAt = u; }

    public String getCreatedByName()                { return createdByName; }
    public void   setCreatedByName(String n)        { this.createdByName = n; }

    public String getUpdatedByName()                { return updatedByName; }
    public void   setUpdatedByName(String n)        { this.updatedByName = n; }

    /**
     * Returns the list held, and setSchedule keeps the caller's list, so later changes to that
     * list show in these sums.
     */
    public List<InstallmentScheduleEntry> getSchedule()                 { return schedule; }
    /** A null list is replaced with an empty one, so the sums below need no null check. */
    public void setSchedule(List<InstallmentScheduleEntry> s)           { this.schedule = s != null ? s : Collections.emptyList(); }

    public List<InstallmentPayment> getPayments()                       { return payments; }
    /**
     * Payments take part in no sum here; paid and remaining come from the schedule rows alone.
     */
    public void setPayments(List<InstallmentPayment> p)                 { this.payments = p != null ? p : Collections.emptyList(); }

    /** Sum paid on the schedule rows, rounded to two decimals. The down payment is not included. */
    public double getPaidAmount() {
        double sum = 0;
        for (InstallmentScheduleEntry e : schedule) sum += e.getPaidAmount();
        // Rounding clears floating-point residue: rows of 0.1 and 0.2 sum to 0.30000000000000004
        // and return 0.3.
        return Math.round(sum * 100.0) / 100.0;
    }

    /** Total less the amount paid on the schedule; never negative. */
    public double getRemainingAmount() {
        // Rounded, then clamped: a total of 8000 with 8100 paid gives 0, not -100.
        return Math.max(0, Math.round((totalAmount - getPaidAmount()) * 100.0) / 100.0);
    }

    /**
     * Unpaid part of every schedule row that is past due, rounded to two decimals. Each row adds
     * at least 0, so an overpaid row does not offset another.
     */
    public double getOverdueAmount() {
        double sum = 0;
        for (InstallmentScheduleEntry e : schedule) {
            if (e.isOverdue()) sum += e.getRemainingAmount();
        }
        return Math.round(sum * 100.0) / 100.0;
    }

    /** True when any schedule row is past due and not paid. */
    public boolean isOverdue() {
        // Plan status is not consulted, so a COMPLETED or CANCELLED plan still reads as overdue
        // while one of its rows does.
        for (InstallmentScheduleEntry e : schedule) if (e.isOverdue()) return true;
        return false;
    }

    /** The first schedule row not yet paid, in schedule order, or null when all are paid. */
    public InstallmentScheduleEntry getNextDue() {
        for (InstallmentScheduleEntry e : schedule) {
            // Any status but exactly "PAID", null included, counts as due. The first match in list
            // order wins, so the schedule must be in installment order.
            if (!"PAID".equals(e.getStatus())) return e;
        }
        return null;
    }

    /** Due date of the next unpaid row, or null when there is none. */
    public String getNextDueDate() {
        InstallmentScheduleEntry next = getNextDue();
        return next != null ? next.getDueDate() : null;
    }

    /** Readable status, such as "Active" for ACTIVE; the raw value for anything unknown. */
    public String getStatusLabel() {
        if (status == null) return "";
        // A null status gives an empty label.
        return switch (status) {
            case "ACTIVE"    -> "Active";
            case "COMPLETED" -> "Completed";
            case "CANCELLED" -> "Cancelled";
            default          -> status;
        };
    }

    public String getTotalDisplay()       { return CurrencyUtil.formatMoney(totalAmount); }
    public String getDownPaymentDisplay() { return CurrencyUtil.formatMoney(downPayment); }
    public String getPaidDisplay()        { return CurrencyUtil.formatMoney(getPaidAmount()); }
    /**
     * Shows the clamped remaining amount, never a negative figure.
     */
    public String getRemainingDisplay()   { return CurrencyUtil.formatMoney(getRemainingAmount()); }

    /**
     * Plans are equal when they have the same id, so a plan reloaded from the database matches
     * the row of the same plan in a list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InstallmentPlan other)) return false;
        // Unsaved plans all have id 0, so any two of them are equal and collide in sets and maps.
        return id == other.id;
    }

    /**
     * Hashes the id alone to agree with equals; changing the id of a plan already in a hash set or
     * map loses it there.
     */
    @Override
    public int hashCode() { return Integer.hashCode(id); }
}
