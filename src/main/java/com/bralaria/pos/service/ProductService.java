/*
 * Gives callers one entry point for products, categories, stock levels, expiry lists and
 * per-product history. Each call is forwarded to ProductDao or CategoryDao and its result is
 * returned unchanged. Only the two save methods do work of their own: they run InputValidator
 * checks on the incoming model and log a FINE line before the DAO write. No state is kept beyond
 * the two DAO references, which are fixed at construction.
 */
package com.bralaria.pos.service;

import com.bralaria.pos.dao.CategoryDao;
import com.bralaria.pos.dao.ProductDao;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.StockMovementHistory;
import com.bralaria.pos.util.InputValidator;

import java.util.List;
import java.util.logging.Logger;

/**
 * Product + Category domain service. Wraps {@link ProductDao} and
 * {@link CategoryDao}. Input validation lives here; raw persistence lives
 * there.
 */
public class ProductService {

    /**
     * Static, so one logger serves all instances. Messages go through supplier lambdas, so the
     * string concatenation only happens when FINE is enabled.
     */
    private static final Logger LOG = Logger.getLogger(ProductService.class.getName());

    private final ProductDao productDao;
    private final CategoryDao categoryDao;

    /**
     * Default wiring: a service built this way gets its own new DAO pair rather than sharing one
     * with other services.
     */
    public ProductService() {
        this(new ProductDao(), new CategoryDao());
    }

    /**
     * Injection point for supplying DAOs, for example shared instances; the references are stored
     * exactly as given.
     */
    public ProductService(ProductDao productDao, CategoryDao categoryDao) {
        this.productDao = productDao;
        this.categoryDao = categoryDao;
    }

    // ── Products ───────────────────────────────────────────────────────────

    public List<Product> findAllProducts() { return productDao.findAll(); }

    public List<Product> findActiveProducts() { return productDao.findActive(); }

    public List<Product> findLowStock() { return productDao.findLowStock(); }

    public List<Product> searchProducts(String term) { return productDao.search(term); }

    public List<Product> findProductsByCategory(int categoryId) {
        return productDao.findByCategory(categoryId);
    }

    public Product findProductById(int id) { return productDao.findById(id); }

    public Product findByBarcode(String code) { return productDao.findByBarcode(code); }

    public int countLowStock() { return productDao.countLowStock(); }

    /**
     * Checks the English name first, then the four numeric fields for non-negative values in the
     * order shown. All checks run before logging and before ProductDao.save, whose int result is
     * handed back.
     */
    public int saveProduct(Product product) {
        InputValidator.requireNotBlank(product.getNameEn(), "Product name (English)");
        InputValidator.requireNonNegative(product.getPurchasePrice(), "Purchase price");
        InputValidator.requireNonNegative(product.getSellingPrice(), "Selling price");
        InputValidator.requireNonNegative(product.getStockQty(), "Stock quantity");
        InputValidator.requireNonNegative(product.getReorderLevel(), "Reorder level");
        LOG.fine(() -> "Saving product: " + product.getNameEn() + " (id=" + product.getId() + ")");
        return productDao.save(product);
    }

    /**
     * Passes newQty straight through. Unlike saveProduct, no check is made at this layer.
     */
    public void updateStock(int productId, double newQty) {
        productDao.updateStock(productId, newQty);
    }

    /**
     * Takes a signed change rather than the target quantity that updateStock takes; the arithmetic
     * is left to ProductDao.
     */
    public void adjustStock(int productId, double delta) {
        productDao.adjustStock(productId, delta);
    }

    // ── Expiry tracking ────────────────────────────────────────────────────

    public List<Product> findNearExpiry() { return productDao.findNearExpiry(); }

    public int countNearExpiry() { return productDao.countNearExpiry(); }

    // ── Product-specific reports ────────────────────────────────────────────

    public double[] getProductProfitInfo(int productId) {
        return productDao.getProductProfitInfo(productId);
    }

    /**
     * Ranged variant. The dates travel as Strings, and warehouseId is a boxed Integer, so callers
     * can pass null. The returned array's slot order is set by ProductDao.
     */
    public double[] getProductProfitInfo(int productId, String fromDate, String toDate, Integer warehouseId) {
        return productDao.getProductProfitInfo(productId, fromDate, toDate, warehouseId);
    }

    /**
     * Returns a raw double array whose slot meanings are fixed by ProductDao, so callers must read
     * it in that order.
     */
    public double[] getExpiryStockBreakdown(int productId) {
        return productDao.getExpiryStockBreakdown(productId);
    }

    /**
     * The three findStockHistory overloads grow by one argument at a time, first warehouseId and
     * then batchFilter. Each forwards to the ProductDao overload of the same arity.
     */
    public List<StockMovementHistory> findStockHistory(int productId, String fromDate,
                                                       String toDate, String invoiceFilter,
                                                       String expiryFilter, String dateColumn) {
        return productDao.findStockHistory(productId, fromDate, toDate, invoiceFilter, expiryFilter, dateColumn);
    }

    public List<StockMovementHistory> findStockHistory(int productId, String fromDate,
                                                       String toDate, String invoiceFilter,
                                                       String expiryFilter, String dateColumn,
                                                       Integer warehouseId) {
        return productDao.findStockHistory(productId, fromDate, toDate, invoiceFilter, expiryFilter,
                dateColumn, warehouseId);
    }

    public List<StockMovementHistory> findStockHistory(int productId, String fromDate,
                                                       String toDate, String invoiceFilter,
                                                       String expiryFilter, String dateColumn,
                                                       Integer warehouseId, String batchFilter) {
        return productDao.findStockHistory(productId, fromDate, toDate, invoiceFilter, expiryFilter,
                dateColumn, warehouseId, batchFilter);
    }

    // ── Auxiliary lookups ──────────────────────────────────────────────────

    public List<String> findDistinctBrands() { return productDao.findDistinctBrands(); }

    public List<String> findDistinctUnits() { return productDao.findDistinctUnits(); }

    // ── Categories ─────────────────────────────────────────────────────────

    public List<Category> findAllCategories() { return categoryDao.findAll(); }

    public List<Category> findActiveCategories() { return categoryDao.findActive(); }

    /**
     * Only the English name is validated before logging and saving. It returns nothing, unlike
     * saveProduct, which hands back the DAO's int.
     */
    public void saveCategory(Category category) {
        InputValidator.requireNotBlank(category.getNameEn(), "Category name (English)");
        LOG.fine(() -> "Saving category: " + category.getNameEn() + " (id=" + category.getId() + ")");
        categoryDao.save(category);
    }

    public void deleteCategory(int id) { categoryDao.delete(id); }
}
