/*
 * Routes purchase-order work to its DAOs: saving and lookups, receiving and cancelling orders,
 * editing order items, recording stock that arrives without an order, and supplier returns. Order
 * and stock-in calls go to PurchaseOrderDao and return calls go to SupplierReturnDao. Each method
 * passes its arguments unchanged and returns the DAO result as is. Shorter overloads call the DAO
 * overload of the same shape rather than the longest one, and the service adds no default values
 * of its own.
 */
package com.bralaria.pos.service;

import com.bralaria.pos.dao.ProductDao;
import com.bralaria.pos.dao.PurchaseOrderDao;
import com.bralaria.pos.dao.SupplierReturnDao;
import com.bralaria.pos.model.PurchaseOrder;
import com.bralaria.pos.model.PurchaseOrderItem;
import com.bralaria.pos.model.SupplierReturn;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Purchase-order domain service. Wraps {@link PurchaseOrderDao} for the
 * receive/cancel/manual-stock-in flows and {@link SupplierReturnDao} for
 * return processing.
 */
public class PurchaseOrderService {

    /**
     * Only save writes to this logger, and its FINE message is built lazily through a supplier.
     */
    private static final Logger LOG = Logger.getLogger(PurchaseOrderService.class.getName());

    private final PurchaseOrderDao purchaseOrderDao;
    private final SupplierReturnDao supplierReturnDao;
    private final ProductDao productDao;

    /**
     * Default wiring creates three fresh DAOs for this instance.
     */
    public PurchaseOrderService() {
        this(new PurchaseOrderDao(), new SupplierReturnDao(), new ProductDao());
    }

    /**
     * Lets callers supply all three DAOs; they are stored as given.
     */
    public PurchaseOrderService(PurchaseOrderDao purchaseOrderDao,
                                SupplierReturnDao supplierReturnDao,
                                ProductDao productDao) {
        this.purchaseOrderDao = purchaseOrderDao;
        this.supplierReturnDao = supplierReturnDao;
        this.productDao = productDao;
    }

    // ── Save + lookup ──────────────────────────────────────────────────────

    public int save(PurchaseOrder po) {
        // The items list may be null, so the count falls back to 0 instead of throwing. For
        // example, an order with a null list logs items=0, and one with three lines logs items=3.
        // Nothing on the order is checked before the DAO save.
        LOG.fine(() -> "Saving purchase order, supplierId=" + po.getSupplierId()
                + " customerId=" + po.getCustomerId()
                + " items=" + (po.getItems() != null ? po.getItems().size() : 0));
        return purchaseOrderDao.save(po);
    }

    public List<PurchaseOrder> findAll() { return purchaseOrderDao.findAll(); }

    public List<PurchaseOrder> findByDateRange(String from, String to) {
        return purchaseOrderDao.findByDateRange(from, to);
    }

    /**
     * Adds dateColumn so the caller chooses which date the range applies to; the two-argument form
     * leaves that choice to the DAO.
     */
    public List<PurchaseOrder> findByDateRange(String from, String to, String dateColumn) {
        return purchaseOrderDao.findByDateRange(from, to, dateColumn);
    }

    public PurchaseOrder findById(int id) { return purchaseOrderDao.findById(id); }

    public List<PurchaseOrderItem> findItems(int poId) { return purchaseOrderDao.findItems(poId); }

    /**
     * Batch lookup: a single call covers many order ids and returns a map from Integer keys to
     * item lists, instead of one findItems call per order.
     */
    public Map<Integer, List<PurchaseOrderItem>> findItemsForPOs(List<Integer> poIds) {
        return purchaseOrderDao.findItemsForPOs(poIds);
    }

    public double getTotalReceivedThisMonth() { return purchaseOrderDao.getTotalReceivedThisMonth(); }

    public int countPending() { return purchaseOrderDao.countPending(); }

    // ── Status transitions ─────────────────────────────────────────────────

    public void receiveOrder(int poId, String invoiceNumber, int userId) {
        purchaseOrderDao.receiveOrder(poId, invoiceNumber, userId);
    }

    /**
     * Also hands the DAO a receivedItems list; the three-argument form sends none.
     */
    public void receiveOrder(int poId, String invoiceNumber, int userId,
                             List<PurchaseOrderItem> receivedItems) {
        purchaseOrderDao.receiveOrder(poId, invoiceNumber, userId, receivedItems);
    }

    /**
     * Cancel carries the acting userId, as receiveOrder does.
     */
    public void cancel(int poId, int userId) {
        purchaseOrderDao.cancel(poId, userId);
    }

    public void updateItemPrices(int poId, List<PurchaseOrderItem> items) {
        purchaseOrderDao.updateItemPrices(poId, items);
    }

    // ── Inventory edit (PO item admin update) ──────────────────────────────

    /** 8-arg form without a batch number. */
    public void updatePurchaseOrderItem(int poiId,
                                        double unitPrice, Double mrp, Double wholesalePrice,
                                        String invoiceNumber, String mfgDate, String expiryDate,
                                        int updatedByUserId) {
        // mrp and wholesalePrice are boxed Doubles, so null can be passed. unitPrice is a
        // primitive double and always carries a number.
        purchaseOrderDao.updatePurchaseOrderItem(poiId, unitPrice, mrp, wholesalePrice,
                invoiceNumber, mfgDate, expiryDate, updatedByUserId);
    }

    /** 9-arg form: same as the 8-arg variant but also takes a batch number. */
    public void updatePurchaseOrderItem(int poiId,
                                        double unitPrice, Double mrp, Double wholesalePrice,
                                        String invoiceNumber, String mfgDate, String expiryDate,
                                        String batchNumber,
                                        int updatedByUserId) {
        // invoiceNumber, mfgDate, expiryDate and batchNumber are all Strings in a row, so swapping
        // two of them still compiles. Keep the order matching the DAO overload.
        purchaseOrderDao.updatePurchaseOrderItem(poiId, unitPrice, mrp, wholesalePrice,
                invoiceNumber, mfgDate, expiryDate, batchNumber, updatedByUserId);
    }

    // ── Manual stock-in (no PO) ────────────────────────────────────────────

    /** 10-arg form without a target warehouse. */
    public void recordManualStockIn(int productId,
                                    double qty,
                                    double unitPrice,
                                    Double mrp,
                                    Double wholesalePrice,
                                    String invoiceNumber,
                                    String description,
                                    String mfgDate,
                                    String expiryDate,
                                    int userId) {
        // qty and unitPrice are primitive doubles and are passed on without range checks. The
        // mfgDate and expiryDate Strings go to the DAO as given.
        purchaseOrderDao.recordManualStockIn(productId, qty, unitPrice, mrp, wholesalePrice,
                invoiceNumber, description, mfgDate, expiryDate, userId);
    }

    /** 11-arg form: explicit target warehouse for the stock-in row. */
    public void recordManualStockIn(int productId,
                                    double qty,
                                    double unitPrice,
                                    Double mrp,
                                    Double wholesalePrice,
                                    String invoiceNumber,
                                    String description,
                                    String mfgDate,
                                    String expiryDate,
                                    int userId,
                                    int warehouseId) {
        // warehouseId is a primitive int here, so unlike the Integer warehouse filters elsewhere
        // it cannot be null, and callers must supply a value.
        purchaseOrderDao.recordManualStockIn(productId, qty, unitPrice, mrp, wholesalePrice,
                invoiceNumber, description, mfgDate, expiryDate, userId, warehouseId);
    }

    /** 12-arg form: same as the 11-arg variant but also takes a batch number. */
    public void recordManualStockIn(int productId,
                                    double qty,
                                    double unitPrice,
                                    Double mrp,
                                    Double wholesalePrice,
                                    String invoiceNumber,
                                    String description,
                                    String mfgDate,
                                    String expiryDate,
                                    int userId,
                                    int warehouseId,
                                    String batchNumber) {
        // batchNumber comes last, after warehouseId. That differs from updatePurchaseOrderItem,
        // where the batch comes before the user id.
        purchaseOrderDao.recordManualStockIn(productId, qty, unitPrice, mrp, wholesalePrice,
                invoiceNumber, description, mfgDate, expiryDate, userId, warehouseId,
                batchNumber);
    }

    // ── Returns ────────────────────────────────────────────────────────────

    public int processReturn(SupplierReturn ret, PurchaseOrder originalPo, int userId) {
        // The caller supplies the original PurchaseOrder object itself; the service does not look
        // it up by id. The int result comes from SupplierReturnDao.
        return supplierReturnDao.processReturn(ret, originalPo, userId);
    }

    /**
     * Process a return against an inventory product (no source PO).
     */
    public int processInventoryReturn(SupplierReturn ret, int userId) {
        return supplierReturnDao.processInventoryReturn(ret, userId);
    }

    public List<SupplierReturn> findReturnsByPoId(int poId) {
        return supplierReturnDao.findByPoId(poId);
    }

    /**
     * Returned quantities for one order, as an Integer-to-Double map built by SupplierReturnDao.
     */
    public Map<Integer, Double> getReturnedQtyByPoItem(int poId) {
        return supplierReturnDao.getReturnedQtyByPoItem(poId);
    }

    public boolean isFullyReturned(int poId) {
        return supplierReturnDao.isFullyReturned(poId);
    }

    /**
     * The same from/to pair bounds both this value and getReturnCount; pass identical Strings to
     * both to get matching figures.
     */
    public double getTotalReturnValue(String from, String to) {
        return supplierReturnDao.getTotalReturnValue(from, to);
    }

    public int getReturnCount(String from, String to) {
        return supplierReturnDao.getReturnCount(from, to);
    }

    public double getTodayReturnValue() { return supplierReturnDao.getTodayReturnValue(); }

    public double getMonthReturnValue() { return supplierReturnDao.getMonthReturnValue(); }
}
