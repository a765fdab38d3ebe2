/*
 * Holds the header of a return of goods to a supplier: its purchase-order link, supplier, dates,
 * reason, money figures, who processed it and its lines. Every member stores or returns a field
 * unchanged. No method computes deductionAmount or netRefund, so the caller must set all three
 * money figures consistently; for example, a totalValue of 1000 and a deductionAmount of 50 should
 * be stored with a netRefund of 950.
 */
package com.bralaria.pos.model;

import java.util.List;

/**
 * Return of goods to a supplier, against a purchase order or inventory-only (returnType
 * "INVENTORY", original PO id 0). netRefund is totalValue less the deduction the supplier keeps.
 * supplierId is a nullable Integer, so check it before unboxing.
 */
public class SupplierReturn {
    private int     id;
    private int     originalPoId;
    /**
     * poNumber is a readable label kept apart from originalPoId; nothing here keeps the two in
     * step.
     */
    private String  poNumber;
    private Integer supplierId;
    private String  supplierName;
    private String  returnType;
    private String  returnNumber;
    private String  returnDate;
    private String  reason;
    private String  notes;
    private double  totalValue;
    /**
     * deductionPct and deductionAmount are both stored, and nothing here derives one from the
     * other, so both need setting.
     */
    private double  deductionPct;
    private double  deductionAmount;
    /**
     * netRefund is held as set and is not recomputed when totalValue or the deduction changes.
     */
    private double  netRefund;
    private int     processedBy;
    private String  processedByName;

    /**
     * Items stay null until set, so iterate only after a null check.
     */
    private List<SupplierReturnItem> items;

    public int     getId()                              { return id; }
    public void    setId(int id)                        { this.id = id; }

    public void    setOriginalPoId(int p)               { this.originalPoId = p; }

    public String  getPoNumber()                        { return poNumber; }
    public void    setPoNumber(String n)                { this.poNumber = n; }

    /**
     * Returns the boxed Integer, which can be null, so assigning it to an int without a check
     * throws NullPointerException.
     */
    public Integer getSupplierId()                      { return supplierId; }
    public void    setSupplierId(Integer s)             { this.supplierId = s; }

    public String  getSupplierName()                    { return supplierName; }
    public void    setSupplierName(String n)            { this.supplierName = n; }

    public void    setReturnType(String t)              { this.returnType = t; }

    public String  getReturnNumber()                    { return returnNumber; }
    public void    setReturnNumber(String n)            { this.returnNumber = n; }

    public String  getReturnDate()                      { return returnDate; }
    public void    setReturnDate(String d)              { this.returnDate = d; }

    public String  getReason()                          { return reason; }
    public void    setReason(String r)                  { this.reason = r; }

    public String  getNotes()                           { return notes; }
    public void    setNotes(String n)                   { this.notes = n; }

    public double  getTotalValue()                      { return totalValue; }
    public void    setTotalValue(double t)              { this.totalValue = t; }

    public double  getDeductionPct()                    { return deductionPct; }
    public void    setDeductionPct(double d)            { this.deductionPct = d; }

    public double  getDeductionAmount()                 { return deductionAmount; }
    public void    setDeductionAmount(double d)         { this.deductionAmount = d; }

    public double  getNetRefund()                       { return netRefund; }
    public void    setNetRefund(double n)               { this.netRefund = n; }

    public void    setProcessedBy(int p)                { this.processedBy = p; }

    /**
     * processedByName is stored separately from the processedBy id, which has no getter, so the
     * name is the only processor field readable here.
     */
    public String  getProcessedByName()                 { return processedByName; }
    public void    setProcessedByName(String n)         { this.processedByName = n; }

    /**
     * Returns the stored list reference, or null before setItems is called. Changes made through
     * the returned list alter this return.
     */
    public List<SupplierReturnItem> getItems()          { return items; }
    public void    setItems(List<SupplierReturnItem> items) { this.items = items; }
}
