/*
 * Holds one advance order from a customer: header fields, who created and last updated it, and its
 * lines as a list of SaleOrderItem. Every member is a plain getter or setter, so the class does no
 * validation and derives no value from another field. Callers must keep related fields consistent
 * themselves.
 */
package com.bralaria.pos.model;

import java.util.List;

/**
 * Advance order taken from a customer before the sale is made. saleId stays null until the order
 * is sold.
 */
public class SaleOrder {
    private int     id;
    private String  soNumber;
    private int     customerId;
    private String  customerName;
    /**
     * Order and expected dates are plain Strings; nothing here parses them or checks their format.
     */
    private String  orderDate;
    private String  expectedDate;
    /**
     * status is free text; the class accepts any value, including null.
     */
    private String  status;
    /**
     * totalAmount is stored as set and never summed from items, so whoever changes the items must
     * also set the total.
     */
    private double  totalAmount;
    private String  notes;
    private Integer saleId;
    private int     createdBy;
    private String  createdAt;
    /**
     * Audit ids default to 0 and the matching name Strings are set separately, so an id and its
     * name can disagree.
     */
    private int     updatedBy;
    private String  updatedAt;
    private String  createdByName;
    private String  updatedByName;

    /**
     * Items stay null until set, so iterate only after a null check.
     */
    private List<SaleOrderItem> items;

    public int     getId()                              { return id; }
    public void    setId(int id)                        { this.id = id; }

    public String  getSoNumber()                        { return soNumber; }
    public void    setSoNumber(String n)                { this.soNumber = n; }

    public int     getCustomerId()                      { return customerId; }
    public void    setCustomerId(int c)                 { this.customerId = c; }

    public String  getCustomerName()                    { return customerName; }
    public void    setCustomerName(String n)            { this.customerName = n; }

    public String  getOrderDate()                       { return orderDate; }
    public void    setOrderDate(String d)               { this.orderDate = d; }

    public String  getExpectedDate()                    { return expectedDate; }
    public void    setExpectedDate(String d)            { this.expectedDate = d; }

    public String  getStatus()                          { return status; }
    public void    setStatus(String s)                  { this.status = s; }

    public double  getTotalAmount()                     { return totalAmount; }
    public void    setTotalAmount(double t)             { this.totalAmount = t; }

    public String  getNotes()                           { return notes; }
    public void    setNotes(String n)                   { this.notes = n; }

    /**
     * The Integer can be null, so assigning it to an int without a null check throws
     * NullPointerException.
     */
    public Integer getSaleId()                          { return saleId; }
    public void    setSaleId(Integer s)                 { this.saleId = s; }

    public int     getCreatedBy()                       { return createdBy; }
    public void    setCreatedBy(int c)                  { this.createdBy = c; }

    public void    setCreatedAt(String c)               { this.createdAt = c; }

    public void    setUpdatedBy(int u)                  { this.updatedBy = u; }

    public void    setUpdatedAt(String u)               { this.updatedAt = u; }

    public void    setCreatedByName(String n)           { this.createdByName = n; }

    public void    setUpdatedByName(String n)           { this.updatedByName = n; }

    /**
     * Returns the stored list itself, and setItems keeps the caller's list, so changes made
     * through either reference show up in this order.
     */
    public List<SaleOrderItem> getItems()               { return items; }
    public void    setItems(List<SaleOrderItem> items)  { this.items = items; }
}
