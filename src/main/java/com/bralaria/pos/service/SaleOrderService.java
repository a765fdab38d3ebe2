/*
 * Checks a sale order before storing it and otherwise forwards lookups, status changes,
 * cancellation, deletion and status counts to SaleOrderDao unchanged. Only save has rules of its
 * own.
 */
package com.bralaria.pos.service;

import com.bralaria.pos.dao.SaleOrderDao;
import com.bralaria.pos.exception.ValidationException;
import com.bralaria.pos.model.SaleOrder;
import com.bralaria.pos.model.SaleOrderItem;

import java.util.List;
import java.util.logging.Logger;

/**
 * Sale-order domain service. Wraps {@link SaleOrderDao} for save / lookup /
 * status transitions. Saving requires a customer and at least one item.
 */
public class SaleOrderService {

    private static final Logger LOG = Logger.getLogger(SaleOrderService.class.getName());

    private final SaleOrderDao saleOrderDao;

    public SaleOrderService() {
        this(new SaleOrderDao());
    }

    public SaleOrderService(SaleOrderDao saleOrderDao) {
        this.saleOrderDao = saleOrderDao;
    }

    /**
     * The customer id must be positive, so 0 or -1 is rejected; then the item list must be present
     * and non-empty. Both checks throw ValidationException before the DAO is reached. The customer
     * is checked first, so an order missing both reports the customer.
     */
    public int save(SaleOrder so) {
        if (so.getCustomerId() <= 0) {
            throw new ValidationException("Customer ID missing",
                    "Customer is required for a sale order.");
        }
        if (so.getItems() == null || so.getItems().isEmpty()) {
            throw new ValidationException("Items list empty",
                    "At least one product is required.");
        }
        return saleOrderDao.save(so);
    }

    public SaleOrder findById(int id) {
        return saleOrderDao.findById(id);
    }

    public List<SaleOrder> findByDateRange(String from, String to) {
        return saleOrderDao.findByDateRange(from, to);
    }

    public List<SaleOrder> findAll() {
        return saleOrderDao.findAll();
    }

    public List<SaleOrderItem> findItems(int soId) {
        return saleOrderDao.findItems(soId);
    }

    /**
     * saleId is a boxed Integer, so null can be passed with a status change.
     */
    public void updateStatus(int id, String status, Integer saleId) {
        saleOrderDao.updateStatus(id, status, saleId);
    }

    public void cancel(int id) {
        saleOrderDao.cancel(id);
    }

    public void delete(int id) {
        saleOrderDao.delete(id);
    }

    public int countByStatus(String status) {
        return saleOrderDao.countByStatus(status);
    }
}
