/*
 * Reads and writes installment plans, their numbered schedule lines and the payment rows that
 * spread credit receipts across those lines. It also computes the overdue, outstanding, aging and
 * collection figures drawn from them. Each method gets the connection through conn(), runs one
 * prepared statement or a short series of them, and maps rows through the private mappers and the
 * PLAN_SELECT join at the end of the class. A plan is created in two steps: insertPlan yields the
 * id that insertScheduleBatch needs to tie each line to its plan. Payments are added one row at a
 * time with insertPayment, and a line's totals are written separately with updateScheduleRollup;
 * nothing here joins those calls into one transaction. Failures come back as -1, 0, false, null or
 * an empty list, so callers cannot tell an error from an empty answer.
 */
package com.bralaria.pos.dao;

import com.bralaria.pos.model.InstallmentPayment;
import com.bralaria.pos.model.InstallmentPlan;
import com.bralaria.pos.model.InstallmentScheduleEntry;
import com.bralaria.pos.util.CurrencyUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DAO for installment plans — plan headers, schedule lines, and the
 * payment rows that allocate credit receipts to schedule lines.
 * Errors are logged via java.util.logging and not rethrown; a plan's
 * schedule is written as one batch in a single transaction.
 */
public class InstallmentDao {

    private static final Logger LOG = Logger.getLogger(InstallmentDao.class.getName());

    /**
     * A fresh call to DatabaseManager is made every time. Try-with-resources closes only the
     * statements and result sets, never the connection, so the connection must outlive each
     * method.
     */
    private Connection conn() {
        return DatabaseManager.getInstance().getConnection();
    }

    // ────────────────────────────────────────────────────────────────────
    // Helpers
    // ────────────────────────────────────────────────────────────────────

    /** Generate the next INST-YYYY-NNNN plan number for the current year. */
    public String nextPlanNumber() {
        int year = LocalDate.now().getYear();
        String prefix = "INST-" + year + "-";
        // Starting at 1 means an empty year, an unparsable tail or a failed query all produce
        // sequence 0001.
        int next = 1;
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT plan_number FROM installment_plans WHERE plan_number LIKE ? " +
                "ORDER BY id DESC LIMIT 1")) {
            // The pattern matches only this year's numbers, and the row with the highest id among
            // them decides the sequence. For example, if the last row is INST-<year>-0041, the
            // tail is "0041", it parses to 41, and next becomes 42.
            ps.setString(1, prefix + "%");
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String last = rs.getString(1);
                    // The LIKE pattern guarantees the prefix is present, so the tail is everything
                    // after it. If the tail is not numeric, next stays at 1.
                    String tail = last.substring(prefix.length());
                    try { next = Integer.parseInt(tail) + 1; }
                    catch (NumberFormatException ignore) { /* fall back to 1 */ }
                }
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "nextPlanNumber failed; falling back to 1", e);
        }
        // %04d pads to at least four digits but never truncates, so sequence 9999 is followed by
        // the five-digit 10000.
        return prefix + String.format("%04d", next);
    }

    // ────────────────────────────────────────────────────────────────────
    // Inserts
    // ────────────────────────────────────────────────────────────────────

    /** Insert a new plan header. Returns the generated id, or -1 on error. */
    public int insertPlan(InstallmentPlan plan) {
        // The column order here must match the twelve parameter indexes bound below. created_at
        // and updated_at are not bound by this statement.
        String sql = "INSERT INTO installment_plans(" +
                "sale_id, customer_id, plan_number, total_amount, down_payment, " +
                "num_installments, frequency, start_date, status, notes, " +
                "created_by, updated_by) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = conn().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, plan.getSaleId());
            ps.setInt(2, plan.getCustomerId());
            ps.setString(3, plan.getPlanNumber());
            ps.setDouble(4, plan.getTotalAmount());
            ps.setDouble(5, plan.getDownPayment());
            ps.setInt(6, plan.getNumInstallments());
            ps.setString(7, plan.getFrequency());
            ps.setString(8, plan.getStartDate());
            // A null status is stored as ACTIVE, which is the status most lookups in this class
            // filter on.
            ps.setString(9, plan.getStatus() != null ? plan.getStatus() : "ACTIVE");
            ps.setString(10, plan.getNotes());
            // A non-positive user id is written as NULL. mapPlan reads a NULL back as 0 through
            // getInt, so this convention survives a round trip.
            if (plan.getCreatedBy()  > 0) ps.setInt(11, plan.getCreatedBy());  else ps.setNull(11, Types.INTEGER);
            if (plan.getUpdatedBy()  > 0) ps.setInt(12, plan.getUpdatedBy());  else ps.setNull(12, Types.INTEGER);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // On success the generated key is also set on the passed plan, so the caller's
                // object carries its new id. The method returns -1 when the insert throws or when
                // no key row comes back.
                if (keys.next()) { int id = keys.getInt(1); plan.setId(id); return id; }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "insertPlan failed: customerId=" + plan.getCustomerId()
                    + " saleId=" + plan.getSaleId(), e);
        }
        return -1;
    }

    /**
     * Insert all schedule entries for a plan in a single batch, inside one
     * transaction. On failure the batch is rolled back; the previous
     * auto-commit setting is restored either way.
     */
    public void insertScheduleBatch(int planId, List<InstallmentScheduleEntry> entries) {
        // Null or empty input returns at once, before autocommit is touched.
        if (entries == null || entries.isEmpty()) return;
        String sql = "INSERT INTO installment_schedule(" +
                "plan_id, seq, due_date, expected_amount, paid_amount, " +
                "status, paid_date, notes) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        Connection c = conn();
        // Defaults to true so the finally block has a value to restore even if getAutoCommit
        // itself throws.
        boolean prevAutoCommit = true;
        try {
            prevAutoCommit = c.getAutoCommit();
            // With autocommit off, the whole batch becomes one transaction. Either every line for
            // the plan is committed, or the rollback below discards all of them.
            c.setAutoCommit(false);
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (InstallmentScheduleEntry e : entries) {
                    ps.setInt(1, planId);
                    ps.setInt(2, e.getSeq());
                    ps.setString(3, e.getDueDate());
                    ps.setDouble(4, e.getExpectedAmount());
                    ps.setDouble(5, e.getPaidAmount());
                    // Each entry is bound and queued with addBatch, and nothing reaches the
                    // database until executeBatch. A null status is stored as PENDING.
                    ps.setString(6, e.getStatus() != null ? e.getStatus() : "PENDING");
                    ps.setString(7, e.getPaidDate());
                    ps.setString(8, e.getNotes());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            c.commit();
        } catch (Exception e) {
            // Rollback errors are swallowed so the original failure is the one that gets logged.
            // The method returns void, so callers get no signal of success or failure.
            try { c.rollback(); } catch (SQLException ignore) {}
            LOG.log(Level.SEVERE, "insertScheduleBatch failed: planId=" + planId, e);
        } finally {
            // The autocommit flag belongs to the connection returned by conn(), so it is put back
            // here. Without this, later single-statement calls through that connection would run
            // inside an open transaction.
            try { c.setAutoCommit(prevAutoCommit); } catch (SQLException ignore) {}
        }
    }

    // ────────────────────────────────────────────────────────────────────
    // Updates
    // ────────────────────────────────────────────────────────────────────

    /** Set a plan's status and record who changed it. */
    public void updatePlanStatus(int planId, String status, int userId) {
        // updated_at is stamped from the database's clock in local time, not from the JVM.
        String sql = "UPDATE installment_plans SET status=?, updated_by=?, " +
                     "updated_at=datetime('now','localtime') WHERE id=?";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setString(1, status);
            // The same NULL-for-non-positive user id rule as insertPlan applies. The status string
            // is written exactly as given, and an unknown planId simply updates no rows without
            // raising an error.
            if (userId > 0) ps.setInt(2, userId); else ps.setNull(2, Types.INTEGER);
            ps.setInt(3, planId);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "updatePlanStatus failed: planId=" + planId, e);
        }
    }

    /**
     * Replaces the notes wholesale, so passing null clears them. It records the editor with the
     * same timestamp and user-id rules as updatePlanStatus.
     */
    public void updatePlanNotes(int planId, String notes, int userId) {
        String sql = "UPDATE installment_plans SET notes=?, updated_by=?, " +
                     "updated_at=datetime('now','localtime') WHERE id=?";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setString(1, notes);
            if (userId > 0) ps.setInt(2, userId); else ps.setNull(2, Types.INTEGER);
            ps.setInt(3, planId);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "updatePlanNotes failed: planId=" + planId, e);
        }
    }

    /** Write a schedule entry's paid amount, status and paid date. */
    public void updateScheduleRollup(int scheduleId, double paidAmount,
                                      String status, String paidDate) {
        // Overwrites the stored values rather than adding to them, so the caller must pass the
        // line's new cumulative paid amount and its chosen status. For example, a 100 line already
        // paid 40 that receives 25 is written as 65.
        String sql = "UPDATE installment_schedule SET paid_amount=?, status=?, paid_date=?, " +
                     "updated_at=datetime('now','localtime') WHERE id=?";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setDouble(1, paidAmount);
            ps.setString(2, status);
            ps.setString(3, paidDate);
            ps.setInt(4, scheduleId);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "updateScheduleRollup failed: id=" + scheduleId, e);
        }
    }

    /**
     * Mark every PENDING or PARTIAL schedule line whose due date is before
     * today as OVERDUE. Returns the number of lines updated, or 0 on error.
     */
    public int recomputeOverdueStatuses() {
        // LocalDate.toString yields yyyy-MM-dd, and the comparison below is on text. It orders
        // dates correctly only when due_date is stored in the same form. Because the test is a
        // strict <, a line due today is not yet overdue.
        String today = java.time.LocalDate.now().toString();
        String sql = "UPDATE installment_schedule SET status='OVERDUE', " +
                     "updated_at=datetime('now','localtime') " +
                     "WHERE due_date < ? AND status IN ('PENDING','PARTIAL')";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setString(1, today);
            return ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "recomputeOverdueStatuses failed", e);
            return 0;
        }
    }

    // ────────────────────────────────────────────────────────────────────
    // Payment allocation inserts
    // ────────────────────────────────────────────────────────────────────

    /** Insert a single payment allocation row. Returns the generated id, or -1 on error. */
    public int insertPayment(InstallmentPayment payment) {
        // Each row records one slice of one credit transaction applied to one schedule line.
        // allocated_at is not bound here, and the line's paid_amount is not changed by this
        // insert.
        String sql = "INSERT INTO installment_payments(" +
                "schedule_id, plan_id, credit_tx_id, amount, allocated_by) " +
                "VALUES (?, ?, ?, ?, ?)";
        try (PreparedStatement ps = conn().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, payment.getScheduleId());
            ps.setInt(2, payment.getPlanId());
            ps.setInt(3, payment.getCreditTxId());
            ps.setDouble(4, payment.getAmount());
            // A non-positive allocator id is stored as NULL, following the same rule as the plan
            // inserts.
            if (payment.getAllocatedBy() > 0) ps.setInt(5, payment.getAllocatedBy());
            else ps.setNull(5, Types.INTEGER);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // As in insertPlan, the generated id is copied into the passed payment object.
                if (keys.next()) { int id = keys.getInt(1); payment.setId(id); return id; }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "insertPayment failed: scheduleId=" + payment.getScheduleId()
                    + " creditTxId=" + payment.getCreditTxId(), e);
        }
        return -1;
    }

    // ────────────────────────────────────────────────────────────────────
    // Queries — plans
    // ────────────────────────────────────────────────────────────────────

    /** Full plan load: header + schedule + payments. */
    public InstallmentPlan findById(int planId) {
        InstallmentPlan plan = null;
        try (PreparedStatement ps = conn().prepareStatement(
                PLAN_SELECT + " WHERE p.id=?")) {
            ps.setInt(1, planId);
            try (ResultSet rs = ps.executeQuery()) {
                // At most one header row is read. The schedule and payments are loaded with
                // separate queries after this statement is closed, and only when a header was
                // found.
                if (rs.next()) plan = mapPlan(rs);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "findById failed: planId=" + planId, e);
        }
        // A missing plan and a failed header query both end here with a null plan, so callers must
        // null-check the result.
        if (plan != null) {
            plan.setSchedule(findSchedule(planId));
            plan.setPayments(findPayments(planId));
        }
        return plan;
    }

    public List<InstallmentPlan> findAll(String statusFilter, Integer customerId) {
        List<InstallmentPlan> list = new ArrayList<>();
        // WHERE 1=1 lets each optional filter be appended the same way, with AND.
        StringBuilder sql = new StringBuilder(PLAN_SELECT).append(" WHERE 1=1");
        // A null or blank status, and a null or non-positive customerId, each mean that filter is
        // not applied.
        if (statusFilter != null && !statusFilter.isBlank()) sql.append(" AND p.status=?");
        if (customerId != null && customerId > 0)             sql.append(" AND p.customer_id=?");
        sql.append(" ORDER BY p.created_at DESC");
        try (PreparedStatement ps = conn().prepareStatement(sql.toString())) {
            int idx = 1;
            // Parameters must be bound in the same order the clauses were appended, and idx
            // advances only for clauses that are present. A customer filter alone binds to index
            // 1; with a status filter as well, it binds to index 2.
            if (statusFilter != null && !statusFilter.isBlank()) ps.setString(idx++, statusFilter);
            if (customerId != null && customerId > 0)             ps.setInt(idx++, customerId);
            // Rows come back from mapPlan with empty schedule and payment lists, newest created
            // first.
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) list.add(mapPlan(rs)); }
        } catch (Exception e) { LOG.log(Level.SEVERE, "findAll failed", e); }
        return list;
    }

    public List<InstallmentPlan> findActiveWithSchedule() {
        // ACTIVE plans with schedules populated; payments are left empty.
        List<InstallmentPlan> plans = findAll("ACTIVE", null);
        // One findSchedule query runs per plan, so the cost grows with the number of active plans.
        for (InstallmentPlan p : plans) p.setSchedule(findSchedule(p.getId()));
        return plans;
    }

    public List<InstallmentPlan> findByCustomer(int customerId) {
        // Returns plans of every status for the customer, newest created first, without schedules
        // or payments.
        return findAll(null, customerId);
    }

    /**
     * All ACTIVE plans for a customer, oldest first (by start_date,
     * then id). Schedules pre-populated.
     */
    public List<InstallmentPlan> findActiveByCustomerOldestFirst(int customerId) {
        List<InstallmentPlan> list = new ArrayList<>();
        // Ties on start_date are broken by id, so the order stays the same across calls.
        try (PreparedStatement ps = conn().prepareStatement(
                PLAN_SELECT + " WHERE p.customer_id=? AND p.status=? " +
                "ORDER BY p.start_date ASC, p.id ASC")) {
            ps.setInt(1, customerId);
            ps.setString(2, "ACTIVE");
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) list.add(mapPlan(rs)); }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "findActiveByCustomerOldestFirst failed", e);
        }
        // Schedules are attached only after the plan statement is closed. A failed plan query
        // leaves an empty list, so no schedule queries run.
        for (InstallmentPlan p : list) p.setSchedule(findSchedule(p.getId()));
        return list;
    }

    /**
     * With no status filter and no ORDER BY, every plan made against the sale is returned, in
     * whatever order the database yields. Each has empty schedule and payment lists.
     */
    public List<InstallmentPlan> findBySale(int saleId) {
        List<InstallmentPlan> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                PLAN_SELECT + " WHERE p.sale_id=?")) {
            ps.setInt(1, saleId);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) list.add(mapPlan(rs)); }
        } catch (Exception e) { LOG.log(Level.SEVERE, "findBySale failed: saleId=" + saleId, e); }
        return list;
    }

    // ────────────────────────────────────────────────────────────────────
    // Queries — schedule + payments
    // ────────────────────────────────────────────────────────────────────

    public List<InstallmentScheduleEntry> findSchedule(int planId) {
        List<InstallmentScheduleEntry> list = new ArrayList<>();
        // Ordering by seq makes the list follow the installment sequence. An unknown plan id gives
        // an empty list.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT * FROM installment_schedule WHERE plan_id=? ORDER BY seq ASC")) {
            ps.setInt(1, planId);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) list.add(mapScheduleEntry(rs)); }
        } catch (Exception e) { LOG.log(Level.SEVERE, "findSchedule failed: planId=" + planId, e); }
        return list;
    }

    public List<InstallmentPayment> findPayments(int planId) {
        List<InstallmentPayment> list = new ArrayList<>();
        // The inner join to installment_schedule keeps only payments whose line still exists. The
        // left join to users keeps rows with no allocator and leaves their name null. The seq,
        // due_date and alloc_by_name aliases are the optional columns that mapPayment looks for.
        String sql = "SELECT ip.*, s.seq AS seq, s.due_date AS due_date, " +
                     "u.full_name AS alloc_by_name " +
                     "FROM installment_payments ip " +
                     "JOIN installment_schedule s ON ip.schedule_id=s.id " +
                     "LEFT JOIN users u ON ip.allocated_by=u.id " +
                     "WHERE ip.plan_id=? ORDER BY ip.allocated_at ASC, ip.id ASC";
        // Sorting by allocated_at and then id gives payments allocated at the same instant a fixed
        // order.
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setInt(1, planId);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) list.add(mapPayment(rs)); }
        } catch (Exception e) { LOG.log(Level.SEVERE, "findPayments failed: planId=" + planId, e); }
        return list;
    }

    /**
     * Returns true if a credit_transaction row is already referenced by an
     * installment_payments row.
     */
    public boolean isCreditTxLinkedToPlan(int creditTxId) {
        // LIMIT 1 stops at the first match. A query failure also returns false, which looks the
        // same as an unlinked transaction.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT 1 FROM installment_payments WHERE credit_tx_id=? LIMIT 1")) {
            ps.setInt(1, creditTxId);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "isCreditTxLinkedToPlan failed: " + creditTxId, e);
            return false;
        }
    }

    /** Plan numbers this credit_tx feeds. */
    public List<String> findLinkedPlanNumbers(int creditTxId) {
        List<String> out = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT DISTINCT p.plan_number FROM installment_payments ip " +
                "JOIN installment_plans p ON ip.plan_id=p.id " +
                "WHERE ip.credit_tx_id=?")) {
            ps.setInt(1, creditTxId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(rs.getString(1));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "findLinkedPlanNumbers failed: " + creditTxId, e);
        }
        return out;
    }

    /** Payment rows for a single credit_transaction. */
    public List<InstallmentPayment> findPaymentsByCreditTx(int creditTxId) {
        List<InstallmentPayment> list = new ArrayList<>();
        // SELECT * here carries no seq, due_date or alloc_by_name columns, so mapPayment leaves
        // those fields unset for these rows.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT * FROM installment_payments WHERE credit_tx_id=?")) {
            ps.setInt(1, creditTxId);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) list.add(mapPayment(rs)); }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "findPaymentsByCreditTx failed: id=" + creditTxId, e);
        }
        return list;
    }

    // ────────────────────────────────────────────────────────────────────
    // Aggregates
    // ────────────────────────────────────────────────────────────────────

    /**
     * Counts ACTIVE plans that have unpaid schedule lines (PENDING, PARTIAL
     * or OVERDUE) with a past due_date. Returns 0 on exception.
     */
    public int countOverduePlans() {
        // Each plan is counted once, however many of its lines qualify. Because OVERDUE is in the
        // status list, the result does not depend on recomputeOverdueStatuses having run; the date
        // test alone decides, and lines due today are excluded.
        String sql = "SELECT COUNT(DISTINCT p.id) FROM installment_plans p " +
                     "JOIN installment_schedule s ON s.plan_id=p.id " +
                     "WHERE p.status='ACTIVE' " +
                     "  AND s.status IN ('PENDING','PARTIAL','OVERDUE') " +
                     "  AND s.due_date < date('now','localtime')";
        try (PreparedStatement ps = conn().prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) return rs.getInt(1);
        } catch (Exception e) { LOG.log(Level.WARNING, "countOverduePlans failed", e); }
        return 0;
    }

    /**
     * Sums the unpaid portion of every unpaid schedule line with a past
     * due_date across all ACTIVE plans.
     */
    public double getTotalOverdueAmount() {
        // The two-argument MAX works as a per-line scalar that clamps overpayment at zero before
        // summing. For example, a 100 line paid 40 and a 100 line paid 130 add up to 60 + 0 = 60,
        // not 30. COALESCE turns the NULL sum of an empty set into 0.
        String sql = "SELECT COALESCE(SUM(MAX(s.expected_amount - s.paid_amount, 0)), 0) " +
                     "FROM installment_plans p " +
                     "JOIN installment_schedule s ON s.plan_id=p.id " +
                     "WHERE p.status='ACTIVE' " +
                     "  AND s.status IN ('PENDING','PARTIAL','OVERDUE') " +
                     "  AND s.due_date < date('now','localtime')";
        try (PreparedStatement ps = conn().prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) return rs.getDouble(1);
        } catch (Exception e) { LOG.log(Level.WARNING, "getTotalOverdueAmount failed", e); }
        return 0;
    }

    /** Number of ACTIVE plans. */
    public int countActivePlans() {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COUNT(*) FROM installment_plans WHERE status='ACTIVE'");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) return rs.getInt(1);
        } catch (Exception e) { LOG.log(Level.WARNING, "countActivePlans failed", e); }
        return 0;
    }

    /**
     * Total amount still owed across ALL active plans' non-PAID
     * schedule lines (PENDING + PARTIAL + OVERDUE).
     */
    public double getTotalOutstanding() {
        // Uses the same per-line clamp as getTotalOverdueAmount but has no due-date test, so lines
        // due in the future count too. Lines marked PAID are left out whatever their paid_amount.
        String sql = "SELECT COALESCE(SUM(MAX(s.expected_amount - s.paid_amount, 0)), 0) " +
                     "FROM installment_plans p " +
                     "JOIN installment_schedule s ON s.plan_id=p.id " +
                     "WHERE p.status='ACTIVE' " +
                     "  AND s.status IN ('PENDING','PARTIAL','OVERDUE')";
        try (PreparedStatement ps = conn().prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) return rs.getDouble(1);
        } catch (Exception e) { LOG.log(Level.WARNING, "getTotalOutstanding failed", e); }
        return 0;
    }

    // ────────────────────────────────────────────────────────────────────
    // Collections view (read-only)
    // ────────────────────────────────────────────────────────────────────

    public static class DailyCollection {
        public String date;
        /**
         * Counts distinct plans that received at least one allocation that day.
         */
        public int    plansTouched;
        /**
         * Raw row count, so one receipt split over two schedule lines counts as 2 here.
         */
        public int    allocations;
        public double amount;
    }

    /**
     * One installment_payments row, flattened with its plan number, customer name, schedule line
     * and allocator name for display.
     */
    public static class CollectionRow {
        public String  allocatedAt;
        public double  amount;
        public int     planId;
        public String  planNumber;
        public int     customerId;
        public String  customerName;
        public int     seq;
        public String  dueDate;
        /**
         * Holds the allocator's full name, not their id. It is null when allocated_by is NULL or
         * no user matches.
         */
        public String  allocatedBy;
    }

    /**
     * Range totals: amountCollected, plansTouched and customersPaid come from payment rows, while
     * installmentsClosed comes from schedule rows.
     */
    public static class CollectionsHeadline {
        public double amountCollected;
        public int    plansTouched;
        public int    customersPaid;
        public int    installmentsClosed;
    }

    /**
     * Collections grouped by allocation day for the given date range,
     * newest day first.
     */
    public List<DailyCollection> findDailyCollections(String from, String to) {
        List<DailyCollection> out = new ArrayList<>();
        // DATE() strips the time from allocated_at, so the inclusive BETWEEN matches whole days
        // with from and to given as yyyy-MM-dd. Equal from and to values select a single day. A
        // day with no allocations produces no row at all rather than a zero row.
        String sql =
                "SELECT DATE(allocated_at) AS d, " +
                "       COUNT(DISTINCT plan_id) AS plans, " +
                "       COUNT(*) AS allocations, " +
                "       COALESCE(SUM(amount), 0) AS total " +
                "FROM installment_payments " +
                "WHERE DATE(allocated_at) BETWEEN ? AND ? " +
                "GROUP BY DATE(allocated_at) " +
                "ORDER BY d DESC";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setString(1, from);
            ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DailyCollection d = new DailyCollection();
                    d.date = rs.getString("d");
                    d.plansTouched = rs.getInt("plans");
                    d.allocations  = rs.getInt("allocations");
                    d.amount       = rs.getDouble("total");
                    out.add(d);
                }
            }
        } catch (Exception e) { LOG.log(Level.WARNING, "findDailyCollections failed", e); }
        return out;
    }

    /**
     * Individual allocation rows for a date-range, joined up to plan +
     * customer + schedule. Optional customer filter for per-customer drilldown.
     *
     * Every row here represents one installment_payments allocation, so one
     * customer payment split across several schedule lines appears as
     * several rows.
     */
    public List<CollectionRow> findCollectionRows(String from, String to, Integer customerId) {
        List<CollectionRow> out = new ArrayList<>();
        // The inner joins to customers and installment_schedule drop any payment whose customer or
        // schedule line is missing. The users join is a left join, so rows with no allocator stay
        // in the result.
        StringBuilder sql = new StringBuilder(
                "SELECT ip.allocated_at, ip.amount, " +
                "       p.id AS plan_id, p.plan_number, p.customer_id, " +
                "       c.name AS customer_name, " +
                "       s.seq, s.due_date, " +
                "       u.full_name AS alloc_by_name " +
                "FROM installment_payments ip " +
                "JOIN installment_plans p     ON ip.plan_id = p.id " +
                "JOIN customers c             ON p.customer_id = c.id " +
                "JOIN installment_schedule s  ON ip.schedule_id = s.id " +
                "LEFT JOIN users u            ON ip.allocated_by = u.id " +
                "WHERE DATE(ip.allocated_at) BETWEEN ? AND ?");
        if (customerId != null && customerId > 0) {
            sql.append(" AND p.customer_id = ?");
        }
        sql.append(" ORDER BY ip.allocated_at DESC, ip.id DESC");
        try (PreparedStatement ps = conn().prepareStatement(sql.toString())) {
            ps.setString(1, from);
            ps.setString(2, to);
            // When present, the customer id is always the third parameter, after the two dates.
            if (customerId != null && customerId > 0) ps.setInt(3, customerId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    CollectionRow r = new CollectionRow();
                    r.allocatedAt  = rs.getString("allocated_at");
                    r.amount       = rs.getDouble("amount");
                    r.planId       = rs.getInt("plan_id");
                    r.planNumber   = rs.getString("plan_number");
                    r.customerId   = rs.getInt("customer_id");
                    r.customerName = rs.getString("customer_name");
                    r.seq          = rs.getInt("seq");
                    r.dueDate      = rs.getString("due_date");
                    r.allocatedBy  = rs.getString("alloc_by_name");
                    out.add(r);
                }
            }
        } catch (Exception e) { LOG.log(Level.WARNING, "findCollectionRows failed", e); }
        return out;
    }

    /**
     * Headline figures for the collections view. Counts honour the optional
     * customer filter.
     */
    public CollectionsHeadline getCollectionsHeadline(String from, String to, Integer customerId) {
        // Every field stays 0 unless a query sets it. The two queries run independently, so if the
        // first fails, installmentsClosed can still be filled.
        CollectionsHeadline h = new CollectionsHeadline();

        // Amount + distinct plans + distinct customers from the payment rows.
        StringBuilder sumSql = new StringBuilder(
                "SELECT COALESCE(SUM(ip.amount), 0) AS amt, " +
                "       COUNT(DISTINCT ip.plan_id) AS plans, " +
                "       COUNT(DISTINCT p.customer_id) AS custs " +
                "FROM installment_payments ip " +
                "JOIN installment_plans p ON ip.plan_id = p.id " +
                "WHERE DATE(ip.allocated_at) BETWEEN ? AND ?");
        // The optional customer filter is applied to both queries, so every figure in the headline
        // describes the same customer.
        if (customerId != null && customerId > 0) sumSql.append(" AND p.customer_id = ?");
        try (PreparedStatement ps = conn().prepareStatement(sumSql.toString())) {
            ps.setString(1, from);
            ps.setString(2, to);
            if (customerId != null && customerId > 0) ps.setInt(3, customerId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    h.amountCollected = rs.getDouble("amt");
                    h.plansTouched    = rs.getInt("plans");
                    h.customersPaid   = rs.getInt("custs");
                }
            }
        } catch (Exception e) { LOG.log(Level.WARNING, "getCollectionsHeadline sum failed", e); }

        // Installments closed — PAID schedule entries whose paid_date falls in the range.
        StringBuilder closedSql = new StringBuilder(
                "SELECT COUNT(*) FROM installment_schedule s " +
                "JOIN installment_plans p ON s.plan_id = p.id " +
                "WHERE s.status = 'PAID' AND s.paid_date BETWEEN ? AND ?");
        // Counting schedule rows rather than payments means a line closed in the range counts
        // once, however many allocations paid it. The day is taken from paid_date, not from
        // allocation time.
        if (customerId != null && customerId > 0) closedSql.append(" AND p.customer_id = ?");
        try (PreparedStatement ps = conn().prepareStatement(closedSql.toString())) {
            ps.setString(1, from);
            ps.setString(2, to);
            if (customerId != null && customerId > 0) ps.setInt(3, customerId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) h.installmentsClosed = rs.getInt(1);
            }
        } catch (Exception e) { LOG.log(Level.WARNING, "getCollectionsHeadline closed failed", e); }

        return h;
    }

    /** Sum of all payments allocated to plans within a date range. */
    public double getCollectedInPeriod(String from, String to) {
        // Sums installment_payments directly, using the same whole-day, inclusive range rule as
        // findDailyCollections. If no rows match, COALESCE returns 0.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COALESCE(SUM(amount), 0) FROM installment_payments " +
                "WHERE DATE(allocated_at) BETWEEN ? AND ?")) {
            ps.setString(1, from);
            ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getDouble(1);
            }
        } catch (Exception e) { LOG.log(Level.WARNING, "getCollectedInPeriod failed", e); }
        return 0;
    }

    /**
     * One row per ACTIVE plan with unpaid schedule lines past their due
     * date: the oldest such due date and the total amount still owed on them.
     */
    public static class AgingRow {
        public int planId;
        public String planNumber;
        public String customerName;
        /**
         * The plan's full total, shown for context; amountDue covers only the unpaid remainder of
         * the overdue lines.
         */
        public double totalAmount;
        /**
         * Earliest due date among the plan's unpaid, past-due lines.
         */
        public String oldestDue;
        public double amountDue;
        public int daysOverdue;
        public String bucket;
    }

    /**
     * GROUP BY yields one row per plan. For example, a plan with overdue lines of 100 paid 30 and
     * 100 paid 0 gets amountDue 170, and oldest_due is the earlier of the two due dates. MIN and
     * the ORDER BY compare due_date as text, which matches date order for yyyy-MM-dd values. A
     * plan whose customer row is missing is dropped by the inner join.
     */
    public List<AgingRow> findAgingRows() {
        List<AgingRow> out = new ArrayList<>();
        String sql =
                "SELECT p.id, p.plan_number, c.name AS cust_name, p.total_amount, " +
                "       MIN(s.due_date) AS oldest_due, " +
                "       SUM(MAX(s.expected_amount - s.paid_amount, 0)) AS amount_due " +
                "FROM installment_plans p " +
                "JOIN customers c ON p.customer_id=c.id " +
                "JOIN installment_schedule s ON s.plan_id=p.id " +
                "WHERE p.status='ACTIVE' " +
                "  AND s.status IN ('PENDING','PARTIAL','OVERDUE') " +
                "  AND s.due_date < date('now','localtime') " +
                "GROUP BY p.id, p.plan_number, c.name, p.total_amount " +
                "ORDER BY oldest_due ASC";
        try (PreparedStatement ps = conn().prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                AgingRow r = new AgingRow();
                r.planId       = rs.getInt("id");
                r.planNumber   = rs.getString("plan_number");
                r.customerName = rs.getString("cust_name");
                r.totalAmount  = rs.getDouble("total_amount");
                r.oldestDue    = rs.getString("oldest_due");
                r.amountDue    = rs.getDouble("amount_due");
                // daysOverdue and bucket are not set here.
                out.add(r);
            }
        } catch (Exception e) { LOG.log(Level.WARNING, "findAgingRows failed", e); }
        return out;
    }

    // ────────────────────────────────────────────────────────────────────
    // Sale-link helpers
    // ────────────────────────────────────────────────────────────────────

    /** Count of ACTIVE plans for a customer. */
    public int countActivePlansForCustomer(int customerId) {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COUNT(*) FROM installment_plans " +
                "WHERE customer_id=? AND status='ACTIVE'")) {
            ps.setInt(1, customerId);
            // Returns 0 both when the customer has no active plans and when the query fails.
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return rs.getInt(1); }
        } catch (Exception e) { LOG.log(Level.SEVERE, "countActivePlansForCustomer failed", e); }
        return 0;
    }

    /** True if this sale already has an ACTIVE installment plan against it. */
    public boolean hasActivePlanForSale(int saleId) {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT 1 FROM installment_plans " +
                "WHERE sale_id=? AND status='ACTIVE' LIMIT 1")) {
            ps.setInt(1, saleId);
            // Only ACTIVE plans count, so a sale whose earlier plans carry another status reports
            // false. A query failure also returns false.
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "hasActivePlanForSale failed: " + saleId, e);
            return false;
        }
    }

    /**
     * A sale that is eligible to back a NEW installment plan for a customer.
     * Filter: status COMPLETED + payment_method PARTIAL/CREDIT +
     * no ACTIVE plan already attached to that sale.
     */
    public static class EligibleSale {
        public int    id;
        public String saleNumber;
        public String saleDate;
        public double grandTotal;
        /**
         * Amount already paid on the sale; creditPortion is whatever remains of grandTotal.
         */
        public double amountPaid;
        public String paymentMethod;

        public double creditPortion() {
            // Clamped at zero so an overpaid sale never shows negative credit. For example, a
            // grand total of 1500 with 400 paid gives 1100, and with 1600 paid gives 0.
            return Math.max(0, grandTotal - amountPaid);
        }
        @Override public String toString() {
            // Builds the display label from the sale number, effective date, payment method and
            // the credit portion formatted by CurrencyUtil, joined with middle dots.
            return saleNumber + " · " + saleDate + " · " + paymentMethod +
                    " · " + CurrencyUtil.format(creditPortion()) + " credit";
        }
    }

    public List<EligibleSale> findEligibleSalesForPlan(int customerId) {
        List<EligibleSale> out = new ArrayList<>();
        // saleDate receives sell_date when that column is non-null, and sale_date otherwise. The
        // list is ordered on the sale_date column, newest first. The NOT EXISTS clause excludes
        // only sales that already have an ACTIVE plan, the same test hasActivePlanForSale uses.
        String sql =
                "SELECT id, sale_number, COALESCE(sell_date, sale_date) AS effective_date, " +
                "       grand_total, amount_paid, payment_method " +
                "FROM sales " +
                "WHERE customer_id=? AND status='COMPLETED' " +
                "  AND payment_method IN ('PARTIAL','CREDIT') " +
                "  AND NOT EXISTS (SELECT 1 FROM installment_plans p " +
                "                  WHERE p.sale_id=sales.id AND p.status='ACTIVE') " +
                "ORDER BY sale_date DESC";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setInt(1, customerId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    EligibleSale e = new EligibleSale();
                    e.id            = rs.getInt("id");
                    e.saleNumber    = rs.getString("sale_number");
                    e.saleDate      = rs.getString("effective_date");
                    e.grandTotal    = rs.getDouble("grand_total");
                    e.amountPaid    = rs.getDouble("amount_paid");
                    e.paymentMethod = rs.getString("payment_method");
                    out.add(e);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "findEligibleSalesForPlan failed: " + customerId, e);
        }
        return out;
    }

    // ────────────────────────────────────────────────────────────────────
    // SQL building blocks + row mappers
    // ────────────────────────────────────────────────────────────────────

    private static final String PLAN_SELECT =
            "SELECT p.*, c.name AS cust_name, s.sale_number AS sale_num, " +
            "       u1.full_name AS created_by_name, u2.full_name AS updated_by_name " +
            "FROM installment_plans p " +
            "JOIN customers c ON p.customer_id=c.id " +
            "LEFT JOIN sales s ON p.sale_id=s.id " +
            "LEFT JOIN users u1 ON p.created_by=u1.id " +
            "LEFT JOIN users u2 ON p.updated_by=u2.id";

    /**
     * Expects the column set produced by PLAN_SELECT: p.* for the header, plus the cust_name,
     * sale_num and *_by_name aliases. The aliases keep the joined columns from clashing with names
     * such as p.id and p.status. The left joins leave the sale number and user names null when
     * there is no match.
     */
    private InstallmentPlan mapPlan(ResultSet rs) throws SQLException {
        InstallmentPlan p = new InstallmentPlan();
        p.setId(rs.getInt("id"));
        p.setSaleId(rs.getInt("sale_id"));
        p.setCustomerId(rs.getInt("customer_id"));
        p.setPlanNumber(rs.getString("plan_number"));
        p.setTotalAmount(rs.getDouble("total_amount"));
        p.setDownPayment(rs.getDouble("down_payment"));
        p.setNumInstallments(rs.getInt("num_installments"));
        p.setFrequency(rs.getString("frequency"));
        p.setStartDate(rs.getString("start_date"));
        p.setStatus(rs.getString("status"));
        p.setNotes(rs.getString("notes"));
        // getInt returns 0 for a NULL created_by or updated_by, the same value insertPlan treats
        // as no user.
        p.setCreatedBy(rs.getInt("created_by"));
        p.setUpdatedBy(rs.getInt("updated_by"));
        p.setCreatedAt(rs.getString("created_at"));
        p.setUpdatedAt(rs.getString("updated_at"));
        // Joined display fields
        p.setCustomerName(rs.getString("cust_name"));
        p.setSaleNumber(rs.getString("sale_num"));
        p.setCreatedByName(rs.getString("created_by_name"));
        p.setUpdatedByName(rs.getString("updated_by_name"));
        // Collections.emptyList is immutable. Callers fill a plan by replacing these lists through
        // setSchedule or setPayments, as findById does, not by adding to them.
        p.setSchedule(Collections.emptyList());
        p.setPayments(Collections.emptyList());
        return p;
    }

    private InstallmentScheduleEntry mapScheduleEntry(ResultSet rs) throws SQLException {
        InstallmentScheduleEntry e = new InstallmentScheduleEntry();
        // Maps one installment_schedule row read with SELECT *. Date columns such as due_date and
        // paid_date are kept as the stored text.
        e.setId(rs.getInt("id"));
        e.setPlanId(rs.getInt("plan_id"));
        e.setSeq(rs.getInt("seq"));
        e.setDueDate(rs.getString("due_date"));
        e.setExpectedAmount(rs.getDouble("expected_amount"));
        e.setPaidAmount(rs.getDouble("paid_amount"));
        e.setStatus(rs.getString("status"));
        e.setPaidDate(rs.getString("paid_date"));
        e.setNotes(rs.getString("notes"));
        e.setCreatedAt(rs.getString("created_at"));
        e.setUpdatedAt(rs.getString("updated_at"));
        return e;
    }

    private InstallmentPayment mapPayment(ResultSet rs) throws SQLException {
        InstallmentPayment p = new InstallmentPayment();
        p.setId(rs.getInt("id"));
        p.setScheduleId(rs.getInt("schedule_id"));
        p.setPlanId(rs.getInt("plan_id"));
        p.setCreditTxId(rs.getInt("credit_tx_id"));
        p.setAmount(rs.getDouble("amount"));
        // A NULL allocated_by comes back as 0 through getInt.
        p.setAllocatedBy(rs.getInt("allocated_by"));
        p.setAllocatedAt(rs.getString("allocated_at"));
        p.setUpdatedAt(rs.getString("updated_at"));
        // Optional joins (only present in findPayments).
        try { p.setSeq(rs.getInt("seq")); }              catch (SQLException ignore) {}
        try { p.setDueDate(rs.getString("due_date")); }  catch (SQLException ignore) {}
        try { p.setAllocatedByName(rs.getString("alloc_by_name")); } catch (SQLException ignore) {}
        return p;
    }
}
