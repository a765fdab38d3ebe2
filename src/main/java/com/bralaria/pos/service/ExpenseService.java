/*
 * Forwards expense queries and writes to an ExpenseDao. Before either save overload reaches the
 * DAO, it requires a non-blank title, and only the newer save logs. The deprecated overloads call
 * DAO variants that take no user id.
 */
package com.bralaria.pos.service;

import com.bralaria.pos.dao.ExpenseDao;
import com.bralaria.pos.model.Expense;
import com.bralaria.pos.util.InputValidator;

import java.util.List;
import java.util.logging.Logger;

public class ExpenseService {

    private static final Logger LOG = Logger.getLogger(ExpenseService.class.getName());

    private final ExpenseDao expenseDao;

    public ExpenseService() {
        this(new ExpenseDao());
    }

    public ExpenseService(ExpenseDao expenseDao) {
        this.expenseDao = expenseDao;
    }

    /**
     * All four filters go to the DAO unchanged. How null or empty filters are treated is decided
     * there.
     */
    public List<Expense> findAll(String from, String to, String category, String status) {
        return expenseDao.findAll(from, to, category, status);
    }

    public double sumByStatus(String from, String to, String status) {
        return expenseDao.sumByStatus(from, to, status);
    }

    /** Per-category expense breakdown for the given period. */
    public java.util.List<Object[]> getCategoryBreakdown(String from, String to) {
        // Each Object[] row's layout is defined by the DAO, so callers must match its column
        // order.
        return expenseDao.getCategoryBreakdown(from, to);
    }

    /**
     * A blank title throws before logging or saving, so nothing reaches the DAO in that case.
     */
    public void save(Expense expense, int userId) {
        InputValidator.requireNotBlank(expense.getTitle(), "Expense title");
        LOG.fine(() -> "Saving expense: " + expense.getTitle() + " (id=" + expense.getId()
                + ", amount=" + expense.getAmount() + ")");
        expenseDao.save(expense, userId);
    }

    /** @deprecated Use {@link #save(com.bralaria.pos.model.Expense, int)}. */
    @Deprecated
    public void save(Expense expense) {
        // Applies the same title check but skips the log line, and calls the DAO save that takes
        // no user id.
        InputValidator.requireNotBlank(expense.getTitle(), "Expense title");
        expenseDao.save(expense);
    }

    public void updateStatus(int id, String status, int userId) {
        expenseDao.updateStatus(id, status, userId);
    }

    /** @deprecated Use {@link #updateStatus(int, String, int)}. */
    @Deprecated
    public void updateStatus(int id, String status) {
        // Unlike the newer overload, no user id is forwarded to the DAO.
        expenseDao.updateStatus(id, status);
    }

    public void delete(int id) {
        expenseDao.delete(id);
    }

    public List<String> findDistinctCategories() {
        return expenseDao.findDistinctCategories();
    }
}
