/*
 * Acts as the sales facade that callers use instead of the DAOs, covering sales and their items,
 * filtered listings and counts, report queries, returns, exchanges and advance dispatch. saveSale
 * is the one method that checks its input: it rejects a sale whose item list is null or empty
 * before anything is stored. Every other method passes its arguments straight to SaleDao,
 * SaleReturnDao or SaleExchangeDao and returns the result unchanged. The DAOs are fixed at
 * construction, and other instances can be supplied through the five-argument constructor.
 */
package com.bralaria.pos.service;

import com.bralaria.pos.dao.CreditDao;
import com.bralaria.pos.dao.ProductDao;
import com.bralaria.pos.dao.SaleDao;
import com.bralaria.pos.dao.SaleExchangeDao;
import com.bralaria.pos.dao.SaleReturnDao;
import com.bralaria.pos.dao.SaleStats;
import com.bralaria.pos.exception.ValidationException;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleExchange;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.model.SaleReturn;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SaleService {

    private static final Logger LOG = Logger.getLogger(SaleService.class.getName());

    private final SaleDao saleDao;
    private final SaleReturnDao saleReturnDao;
    private final SaleExchangeDao saleExchangeDao;
    private final ProductDao productDao;
    private final CreditDao creditDao;

    /**
     * Each call creates its own set of DAO instances, so two services built this way share no DAO
     * object.
     */
    public SaleService() {
        this(new SaleDao(), new SaleReturnDao(), new SaleExchangeDao(),
             new ProductDao(), new CreditDao());
    }

    /**
     * Accepts the DAO dependencies this service delegates to.
     * The no-arg constructor above wires up the default DAOs.
     */
    public SaleService(SaleDao saleDao, SaleReturnDao saleReturnDao,
                       SaleExchangeDao saleExchangeDao, ProductDao productDao,
                       CreditDao creditDao) {
        // No null checks are made here, so a null DAO only surfaces as a NullPointerException when
        // a method that uses it is first called.
        this.saleDao = saleDao;
        this.saleReturnDao = saleReturnDao;
        this.saleExchangeDao = saleExchangeDao;
        this.productDao = productDao;
        this.creditDao = creditDao;
    }

    // ─── Sale CRUD ───

    public int saveSale(Sale sale) {
        // A null item list and an empty one are treated alike, and a sale with one item passes. A
        // null sale fails earlier, on the getItems call itself.
        if (sale.getItems() == null || sale.getItems().isEmpty()) {
            throw new ValidationException("Sale items list is null or empty", "Sale must have at least one item.");
        }
        // The message is built inside a lambda, so the string concatenation only runs when FINE
        // logging is enabled for this logger.
        LOG.fine(() -> "Saving sale with " + sale.getItems().size() + " items, grandTotal=" + sale.getGrandTotal());
        // The int returned by the DAO is passed back unchanged.
        return saleDao.saveSale(sale);
    }

    /**
     * The listing methods below forward every argument untouched. from, to and dateColumn reach
     * SaleDao as given, so their format and allowed values are whatever SaleDao accepts.
     */
    public List<Sale> findRecent(int limit) { return saleDao.findRecent(limit); }
    public List<Sale> findRecentByUser(int userId, int limit) { return saleDao.findRecentByUser(userId, limit); }
    public List<Sale> findByDateRange(String from, String to) { return saleDao.findByDateRange(from, to); }
    public List<Sale> findByDateRange(String from, String to, String dateColumn) { return saleDao.findByDateRange(from, to, dateColumn); }
    /**
     * Paged overloads take offset and limit and pair with the count method that has the same
     * filters. For example, a count of 45 with a limit of 20 gives pages at offsets 0, 20 and 40.
     */
    public List<Sale> findByDateRange(String from, String to, int offset, int limit) { return saleDao.findByDateRange(from, to, offset, limit); }
    public List<Sale> findByDateRange(String from, String to, int offset, int limit, String dateColumn) { return saleDao.findByDateRange(from, to, offset, limit, dateColumn); }
    public List<Sale> findByProduct(int productId, String from, String to, int offset, int limit) { return saleDao.findByProduct(productId, from, to, offset, limit); }
    public List<Sale> findByProduct(int productId, String from, String to, int offset, int limit, String dateColumn) { return saleDao.findByProduct(productId, from, to, offset, limit, dateColumn); }
    public int countByProduct(int productId, String from, String to) { return saleDao.countByProduct(productId, from, to); }
    public int countByProduct(int productId, String from, String to, String dateColumn) { return saleDao.countByProduct(productId, from, to, dateColumn); }
    public int countByDateRange(String from, String to) { return saleDao.countByDateRange(from, to); }
    public int countByDateRange(String from, String to, String dateColumn) { return saleDao.countByDateRange(from, to, dateColumn); }
    /**
     * Mind the argument order: here and in countFiltered and findFilteredAll, dateColumn comes
     * before servedBy, but in aggregateFiltered it comes after.
     */
    public List<Sale> findFiltered(String from, String to, int categoryId, int productId, String custType, int offset, int limit, String dateColumn, int servedBy) { return saleDao.findFiltered(from, to, categoryId, productId, custType, offset, limit, dateColumn, servedBy); }
    public int countFiltered(String from, String to, int categoryId, int productId, String custType, String dateColumn, int servedBy) { return saleDao.countFiltered(from, to, categoryId, productId, custType, dateColumn, servedBy); }
    /**
     * Takes the same filters as findFiltered but has no offset or limit, so the whole matching set
     * is requested at once.
     */
    public List<Sale> findFilteredAll(String from, String to, int categoryId, int productId, String custType, String dateColumn, int servedBy) { return saleDao.findFilteredAll(from, to, categoryId, productId, custType, dateColumn, servedBy); }

    /**
     * Adds payment method, channel, status key, saleNumLike and custLike to findFiltered's filters
     * and returns one SaleStats instead of rows. The arguments are forwarded in the declared
     * order.
     */
    public SaleStats aggregateFiltered(String from, String to, int categoryId, int productId,
            String custType, String paymentMethod, String channel, String statusKey,
            String saleNumLike, String custLike, int servedBy, String dateColumn) {
        return saleDao.aggregateFiltered(from, to, categoryId, productId, custType,
                paymentMethod, channel, statusKey, saleNumLike, custLike, servedBy, dateColumn);
    }
    public Sale findById(int id) { return saleDao.findById(id); }
    public List<SaleItem> findItems(int saleId) { return saleDao.findItems(saleId); }
    /**
     * The reason and the acting user id go straight to SaleDao.voidSale, with no checks in this
     * layer.
     */
    public void voidSale(int saleId, String reason, int userId) { saleDao.voidSale(saleId, reason, userId); }

    // ─── Reports ───

    public double getTodayRevenue() { return saleDao.getTodayRevenue(); }
    /**
     * Report methods return Object[] rows, so the order of values in each row is set by SaleDao,
     * not here.
     */
    public double getMonthRevenue() { return saleDao.getMonthRevenue(); }
    public int getTodayTransactionCount() { return saleDao.getTodayTransactionCount(); }
    public List<Object[]> getDailySales(String from, String to) { return saleDao.getDailySales(from, to); }
    public List<Object[]> getTopProducts(String from, String to, int limit) { return saleDao.getTopProducts(from, to, limit); }
    public List<Object[]> getTopCustomers(String from, String to, int limit) { return saleDao.getTopCustomers(from, to, limit); }
    public List<Object[]> getPaymentMethodBreakdown(String from, String to) { return saleDao.getPaymentMethodBreakdown(from, to); }
    public List<Object[]> getPaymentChannelBreakdown(String from, String to) { return saleDao.getPaymentChannelBreakdown(from, to); }
    public List<Object[]> getMonthlySales(int months) { return saleDao.getMonthlySales(months); }
    public List<Object[]> getDailyProductProfit(String from, String to) { return saleDao.getDailyProductProfit(from, to); }
    public List<Object[]> getProductWiseProfit(String from, String to, int limit) { return saleDao.getProductWiseProfit(from, to, limit); }
    public double[] getProductProfitSummary(String from, String to) { return saleDao.getProductProfitSummary(from, to); }
    /**
     * warehouseId is a boxed Integer, so null can be passed, and it is handed to SaleDao as null.
     */
    public double[] getProductProfitSummary(String from, String to, Integer warehouseId) { return saleDao.getProductProfitSummary(from, to, warehouseId); }
    public double getProductNetProfit(String from, String to) { return saleDao.getProductNetProfit(from, to); }
    public double getProductNetProfitByCustomer(int customerId, String from, String to) { return saleDao.getProductNetProfitByCustomer(customerId, from, to); }

    // ─── Returns ───

    public int processReturn(SaleReturn ret, Sale originalSale, int userId) {
        // A return against a sale passes the original Sale along with the return, while
        // processInventoryReturn below takes no sale. Both return the DAO's int result.
        return saleReturnDao.processReturn(ret, originalSale, userId);
    }

    public int processInventoryReturn(SaleReturn ret, int userId) {
        return saleReturnDao.processInventoryReturn(ret, userId);
    }
    public List<SaleReturn> findReturnsBySaleId(int saleId) { return saleReturnDao.findBySaleId(saleId); }
    /**
     * Returned and exchanged quantities come from separate DAOs, so a caller that needs both must
     * combine this map with getExchangedQtyBySaleItem.
     */
    public Map<Integer, Double> getReturnedQtyBySaleItem(int saleId) { return saleReturnDao.getReturnedQtyBySaleItem(saleId); }
    public boolean isFullyReturned(int saleId) { return saleReturnDao.isFullyReturned(saleId); }
    public double getTotalRefunds(String from, String to) { return saleReturnDao.getTotalRefunds(from, to); }
    public int getReturnCount(String from, String to) { return saleReturnDao.getReturnCount(from, to); }
    public double getTodayRefunds() { return saleReturnDao.getTodayRefunds(); }
    public double getMonthRefunds() { return saleReturnDao.getMonthRefunds(); }

    // ─── Exchanges ───

    public int processExchange(SaleExchange exchange, Sale originalSale, int userId) {
        // The exchange goes to SaleExchangeDao together with the original sale and the acting
        // user, and nothing is checked in this layer.
        return saleExchangeDao.processExchange(exchange, originalSale, userId);
    }

    public List<SaleExchange> findExchangesBySaleId(int saleId) { return saleExchangeDao.findBySaleId(saleId); }
    public Map<Integer, Double> getExchangedQtyBySaleItem(int saleId) { return saleExchangeDao.getExchangedQtyBySaleItem(saleId); }

    // ─── Advance Dispatch ───

    public void fulfillAdvanceItem(int saleItemId, double fulfilledQty) { saleDao.fulfillAdvanceItem(saleItemId, fulfilledQty); }
    /**
     * Like fulfillAdvanceItem above, this reads advance-dispatch state straight from SaleDao.
     */
    public int countPendingAdvanceSales() { return saleDao.countPendingAdvanceSales(); }
}
