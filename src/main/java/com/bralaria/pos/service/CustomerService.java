/*
 * Thin front over CustomerDao. Lookups, activation, balance changes and deletes pass straight
 * through, and the only rule added here is that a customer cannot be saved with a blank name.
 */
package com.bralaria.pos.service;

import com.bralaria.pos.dao.CreditDao;
import com.bralaria.pos.dao.CustomerDao;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.util.InputValidator;

import java.util.List;
import java.util.logging.Logger;

public class CustomerService {

    private static final Logger LOG = Logger.getLogger(CustomerService.class.getName());

    private final CustomerDao customerDao;
    private final CreditDao   creditDao;

    public CustomerService() {
        this(new CustomerDao(), new CreditDao());
    }

    public CustomerService(CustomerDao customerDao, CreditDao creditDao) {
        this.customerDao = customerDao;
        this.creditDao   = creditDao;
    }

    public List<Customer> findAll()                  { return customerDao.findAll(); }
    public List<Customer> findActive()               { return customerDao.findActive(); }
    public List<Customer> search(String term)        { return customerDao.search(term); }
    public Customer findById(int id)                 { return customerDao.findById(id); }
    public Customer findByLinkedSupplierId(int supplierId)  { return customerDao.findByLinkedSupplierId(supplierId); }

    /**
     * The name check runs before logging and before the DAO call, so a blank name throws and never
     * reaches customerDao. The returned int is the DAO's result.
     */
    public int save(Customer customer) {
        InputValidator.requireNotBlank(customer.getName(), "Customer name");
        // The lambda supplier means the message string is only built when FINE logging is enabled.
        LOG.fine(() -> "Saving customer: " + customer.getName() + " (id=" + customer.getId() + ")");
        return customerDao.save(customer);
    }

    /**
     * The delta goes through unchanged. The sign and meaning of the change are handled by the DAO.
     */
    public void updateCreditBalance(int customerId, double delta) {
        customerDao.updateCreditBalance(customerId, delta);
    }

    public void setActive(int id, boolean active)  { customerDao.setActive(id, active); }

    public void delete(int id) {
        customerDao.delete(id);
    }

    /**
     * Calls a different DAO method from delete, so the two can remove different sets of rows.
     */
    public void deleteWithLedger(int id) {
        customerDao.deleteWithLedger(id);
    }
}
