/*
 * Holds one purchase order's header fields and its item list as a plain data object with no logic
 * of its own. Each getter returns its field and each setter stores the value given. Dates and
 * status are kept as text exactly as passed in, and money totals are kept as doubles.
 */
package com.bralaria.pos.model;

import java.util.List;

public class PurchaseOrder {
    private int    id;
    private String poNumber;
    /**
     * Boxed Integer, as is customerId, so either can be null when unset. The int audit ids, by
     * contrast, default to 0.
     */
    private Integer supplierId;
    private String  supplierName;
    private Integer customerId;
    private String  customerName;
    private String orderDate;
    private String expectedDate;
    private String receivedDate;
    private String status;
    /**
     * totalAmount and totalReturned are stored independently. Nothing here derives either one from
     * the other or from the items.
     */
    private double totalAmount;
    private String notes;
    private String invoiceNumber;
    /**
     * createdBy and updatedBy hold numeric ids. The matching names are separate fields that this
     * class does not keep in step with the ids.
     */
    private int    createdBy;
    private String createdAt;
    private String updatedAt;
    private int    updatedBy;
    private String createdByName;
    private String updatedByName;
    private double totalReturned;

    /**
     * Not initialised, so items is null until setItems is called, unlike the empty list Product
     * starts with. Check for null before iterating.
     */
    private List<PurchaseOrderItem> items;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getPoNumber() { return poNumber; }
    public void setPoNumber(String poNumber) { this.poNumber = poNumber; }

    public Integer getSupplierId() { return supplierId; }
    public void setSupplierId(Integer supplierId) { this.supplierId = supplierId; }

    public String getSupplierName() { return supplierName; }
    public void setSupplierName(String supplierName) { this.supplierName = supplierName; }

    public Integer getCustomerId() { return customerId; }
    public void setCustomerId(Integer customerId) { this.customerId = customerId; }

    public String getCustomerName() { return customerName; }
    public void setCustomerName(String customerName) { this.customerName = customerName; }

    public String getOrderDate() { return orderDate; }
    public void setOrderDate(String orderDate) { this.orderDate = orderDate; }

    public String getExpectedDate() { return expectedDate; }
    public void setExpectedDate(String expectedDate) { this.expectedDate = expectedDate; }

    public String getReceivedDate() { return receivedDate; }
    public void setReceivedDate(String receivedDate) { this.receivedDate = receivedDate; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public double getTotalAmount() { return totalAmount; }
    public void setTotalAmount(double totalAmount) { this.totalAmount = totalAmount; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public String getInvoiceNumber() { return invoiceNumber; }
    public void setInvoiceNumber(String invoiceNumber) { this.invoiceNumber = invoiceNumber; }

    public int getCreatedBy() { return createdBy; }
    public void setCreatedBy(int createdBy) { this.createdBy = createdBy; }

    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }

    public String getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }

    public int getUpdatedBy() { return updatedBy; }
    public void setUpdatedBy(int updatedBy) { this.updatedBy = updatedBy; }

    public String getCreatedByName() { return createdByName; }
    public void setCreatedByName(String createdByName) { this.createdByName = createdByName; }

    public String getUpdatedByName() { return updatedByName; }
    public void setUpdatedByName(String updatedByName) { this.updatedByName = updatedByName; }

    public double getTotalReturned() { return totalReturned; }
    public void setTotalReturned(double totalReturned) { this.totalReturned = totalReturned; }

    public List<PurchaseOrderItem> getItems() { return items; }
    /**
     * Stores the caller's list reference as is, null included, so later changes to that list show
     * through getItems.
     */
    public void setItems(List<PurchaseOrderItem> items) { this.items = items; }
}
