package com.bralaria.pos.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Exchange against a sale: items handed back (item type "RETURNED") and items taken instead
 * ("NEW"). difference is newTotal minus returnedTotal, so a positive value is owed by the customer.
 */
public class SaleExchange {
    private int     id;
    private int     originalSaleId;
    private String  exchangeNumber;
    private String  exchangeDate;
    private String  reason;
    private String  notes;
    private double  returnedTotal;
    private double  newTotal;
    /**
     * Stored as set and not recomputed from the two totals. For example, returned 500 and new 700
     * give 200, owed by the customer. A negative value means the returned lines were worth more.
     */
    private double  difference;
    private double  amountPaid;
    private String  paymentMethod;
    private int     processedBy;
    private String  processedByName;

    /**
     * Both returned and new lines, told apart by their item type. Starts as an empty list, so
     * lines can be added straight away.
     */
    private List<SaleExchangeItem> items = new ArrayList<>();

    public int     getId()                              { return id; }
    public void    setId(int id)                        { this.id = id; }

    public void    setOriginalSaleId(int s)             { this.originalSaleId = s; }

    public String  getExchangeNumber()                  { return exchangeNumber; }
    public void    setExchangeNumber(String n)          { this.exchangeNumber = n; }

    public String  getExchangeDate()                    { return exchangeDate; }
    public void    setExchangeDate(String d)            { this.exchangeDate = d; }

    public String  getReason()                          { return reason; }
    public void    setReason(String r)                  { this.reason = r; }

    public String  getNotes()                           { return notes; }
    public void    setNotes(String n)                   { this.notes = n; }

    public double  getReturnedTotal()                   { return returnedTotal; }
    public void    setReturnedTotal(double t)           { this.returnedTotal = t; }

    public double  getNewTotal()                        { return newTotal; }
    public void    setNewTotal(double t)                { this.newTotal = t; }

    public double  getDifference()                      { return difference; }
    public void    setDifference(double d)              { this.difference = d; }

    public double  getAmountPaid()                      { return amountPaid; }
    public void    setAmountPaid(double a)              { this.amountPaid = a; }

    public String  getPaymentMethod()                   { return paymentMethod; }
    public void    setPaymentMethod(String m)           { this.paymentMethod = m; }

    public void    setProcessedBy(int p)                { this.processedBy = p; }

    public void    setProcessedByName(String n)         { this.processedByName = n; }

    public List<SaleExchangeItem> getItems()            { return items; }
    /**
     * Pass a list, not null. getReturnedItems and getNewItems stream this list and would throw on
     * null.
     */
    public void    setItems(List<SaleExchangeItem> items) { this.items = items; }

    /** The lines handed back by the customer (item type "RETURNED"). */
    public List<SaleExchangeItem> getReturnedItems() {
        // Stream.toList gives an unmodifiable list, so add lines through getItems instead. A line
        // whose type is neither RETURNED nor NEW appears in neither filtered list.
        return items.stream().filter(i -> "RETURNED".equals(i.getItemType())).toList();
    }

    /** The lines taken by the customer instead (item type "NEW"). */
    public List<SaleExchangeItem> getNewItems() {
        // Unmodifiable for the same reason as the returned list; comparison is exact, so a
        // lowercase "new" is not matched.
        return items.stream().filter(i -> "NEW".equals(i.getItemType())).toList();
    }
}
