/*
 * Validates warehouse edits and stock transfers, then hands each read and write to a WarehouseDao,
 * while lookups and summaries pass through unchanged. Saves need a non-blank name, deletes refuse
 * id 1, and transfers are checked against the source's stock before the DAO moves it.
 */
package com.bralaria.pos.service;

import com.bralaria.pos.dao.WarehouseDao;
import com.bralaria.pos.exception.ValidationException;
import com.bralaria.pos.model.Warehouse;
import com.bralaria.pos.model.WarehouseStock;
import com.bralaria.pos.util.QtyUtil;

import java.util.List;
import java.util.Set;

public class WarehouseService {

    private final WarehouseDao dao;

    /**
     * The no-argument form builds its own DAO; the other uses one supplied by the caller.
     */
    public WarehouseService() { this.dao = new WarehouseDao(); }
    public WarehouseService(WarehouseDao dao) { this.dao = dao; }

    public List<Warehouse> findAll() { return dao.findAll(); }
    public List<Warehouse> findActive() { return dao.findActive(); }
    public Warehouse findById(int id) { return dao.findById(id); }

    public void save(Warehouse w) {
        if (w.getName() == null || w.getName().isBlank()) {
            throw new ValidationException("Warehouse name is required.", "Warehouse name is required.");
        }
        dao.save(w);
    }

    public void delete(int id) {
        // Id 1 is the default Shop warehouse, so deleting it is refused before any DAO call.
        if (id == 1) throw new ValidationException("Cannot delete the default Shop warehouse.", "Cannot delete the default Shop warehouse.");
        dao.delete(id);
    }

    public List<Object[]> getStockSummary() { return dao.getStockSummary(); }

    public List<WarehouseStock> findStockByProduct(int productId) { return dao.findStockByProduct(productId); }

    public Set<Integer> findProductIdsInWarehouse(int warehouseId) {
        return dao.findProductIdsInWarehouse(warehouseId);
    }

    public double[] getWarehouseTotals(int warehouseId) {
        return dao.getWarehouseTotals(warehouseId);
    }

    public double getWarehouseStockQty(int productId, int warehouseId) {
        return dao.getWarehouseStockQty(productId, warehouseId);
    }

    public void transferStock(int productId, int fromId, int toId, double qty, String reason, int userId) {
        if (fromId == toId) {
            throw new ValidationException("Source and destination warehouse must be different.", "Source and destination warehouse must be different.");
        }
        // Zero and negative quantities stop here, so the stock check below only sees positive
        // amounts.
        if (qty <= 0) {
            throw new ValidationException("Transfer quantity must be greater than 0.", "Transfer quantity must be greater than 0.");
        }
        double available = dao.getWarehouseStockQty(productId, fromId);
        // Only a quantity strictly above the source stock fails: with 5 available, 5 passes and
        // 5.5 is refused.
        if (qty > available) {
            throw new ValidationException("Insufficient stock. Available: " + QtyUtil.format(available), "Insufficient stock at source warehouse. Available: " + QtyUtil.format(available) + ", Requested: " + QtyUtil.format(qty));
        }
        // Reached only after all three checks pass; reason and userId go to the DAO unchanged.
        dao.transferStock(productId, fromId, toId, qty, reason, userId);
    }
}
