/*
 * Manages supplier records through SupplierDao: listing all or only active suppliers, lookup by
 * id, saving, activating or deactivating, and deleting. save is the one method that checks its
 * input, testing for a non-blank name before the log line and the DAO write.
 */
package com.bralaria.pos.service;

import com.bralaria.pos.dao.SupplierDao;
import com.bralaria.pos.dao.SupplierLedgerDao;
import com.bralaria.pos.model.Supplier;
import com.bralaria.pos.util.InputValidator;

import java.util.List;
import java.util.logging.Logger;

public class SupplierService {

    private static final Logger LOG = Logger.getLogger(SupplierService.class.getName());

    private final SupplierDao supplierDao;
    private final SupplierLedgerDao supplierLedgerDao;

    public SupplierService() {
        this(new SupplierDao(), new SupplierLedgerDao());
    }

    public SupplierService(SupplierDao supplierDao, SupplierLedgerDao supplierLedgerDao) {
        this.supplierDao = supplierDao;
        this.supplierLedgerDao = supplierLedgerDao;
    }

    // ─── Business logic ───

    public List<Supplier> findAll() { return supplierDao.findAll(); }

    public List<Supplier> findActive() { return supplierDao.findActive(); }

    public Supplier findById(int id) { return supplierDao.findById(id); }

    public int save(Supplier supplier) {
        InputValidator.requireNotBlank(supplier.getName(), "Supplier name");
        LOG.fine(() -> "Saving supplier: " + supplier.getName() + " (id=" + supplier.getId() + ")");
        // Returns the DAO's int result unchanged.
        return supplierDao.save(supplier);
    }

    public void setActive(int id, boolean active) { supplierDao.setActive(id, active); }

    public void delete(int id) { supplierDao.delete(id); }

    /**
     * This is a second delete path. delete forwards to SupplierDao.delete, while this calls the
     * DAO's separate deleteWithLedger method.
     */
    public void deleteWithLedger(int id) { supplierDao.deleteWithLedger(id); }
}
