/*
 * Manages installment plans for credit sales. createPlan validates its inputs, stores a plan
 * through the DAO, then builds an equal-split schedule with buildSchedule and stores that too.
 * allocatePayment spreads a credit payment over the target plan's unpaid schedule rows in order,
 * records one payment row per entry and updates each entry's rollup, then marks the plan COMPLETED
 * once every entry is PAID. Many entry points first read the AppConfig installments toggle and
 * return null, zero or an empty result when it is off. Aging, customer stats, collections and
 * payment-context methods read through the DAO and aggregate in memory, and a static single-thread
 * scheduler periodically runs the overdue recompute on a fresh instance.
 */
package com.bralaria.pos.service;

import com.bralaria.pos.app.PermissionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.CreditDao;
import com.bralaria.pos.dao.CustomerDao;
import com.bralaria.pos.dao.InstallmentDao;
import com.bralaria.pos.exception.ValidationException;
import com.bralaria.pos.model.CreditTransaction;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.InstallmentPayment;
import com.bralaria.pos.model.InstallmentPlan;
import com.bralaria.pos.model.InstallmentScheduleEntry;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstallmentService {

  private static final Logger LOG = Logger.getLogger(InstallmentService.class.getName());

  private final InstallmentDao dao;

  /**
   * The no-argument form builds its own DAO; the scheduler task relies on it to create throwaway
   * instances.
   */
  public InstallmentService() {
    this(new InstallmentDao());
  }
  /**
   * Every persistence call made by this instance goes through this DAO, so a caller can supply its
   * own.
   */
  public InstallmentService(InstallmentDao dao) { this.dao = dao; }

  /* ────────────────────── Feature gate ───────────────────────── */

  public boolean isEnabled() {
    // The toggle is read on every call, so a config change takes effect without recreating the
    // service.
    return AppConfig.getInstance().isInstallmentsEnabled();
  }

  /* ─────────────────── Plan creation & schedule ────────────── */

  /**
   * Creates a plan + generated schedule. No-op (returns null) when the
   * feature is toggled off or the current user lacks FEATURE_MANAGE_INSTALLMENTS.
   */
  public InstallmentPlan createPlan(int saleId, int customerId, double creditPortion,
                                     double downPayment, int numInstallments,
                                     String frequency, String startDate, String notes,
                                     int userId) {
    // A disabled feature or a missing permission yields null rather than an exception, so callers
    // must null-check; the bad-input checks below throw ValidationException instead.
    if (!isEnabled()) { LOG.fine("createPlan: installments feature disabled \u2014 skipping"); return null; }
    if (!PermissionManager.getInstance().hasPermission("feature.manage_installments")) {
      LOG.fine("createPlan: user lacks FEATURE_MANAGE_INSTALLMENTS");
      return null;
    }
    if (saleId <= 0)         throw new ValidationException("saleId required", "Sale link is required for an installment plan.");
    if (customerId <= 0)     throw new ValidationException("customerId required", "Customer is required for an installment plan.");
    // The threshold is half a paisa, so a credit such as 0.004 counts as zero and is rejected.
    if (creditPortion <= 0.005) throw new ValidationException("creditPortion must be > 0", "Credit amount must be greater than zero.");
    if (numInstallments < 1) throw new ValidationException("numInstallments must be >= 1", "Number of installments must be at least 1.");
    if (numInstallments > 240) throw new ValidationException("numInstallments too large", "Maximum 240 installments.");
    // Only a blank frequency is defaulted; any other unknown text is stored as given and later
    // stepped monthly by stepDate's default branch.
    if (frequency == null || frequency.isBlank()) frequency = "MONTHLY";
    if (startDate == null || startDate.isBlank())
      throw new ValidationException("startDate required", "First due date is required.");
    // This parse only validates the ISO yyyy-MM-dd form; the original string is what gets stored
    // and what buildSchedule parses again.
    try { LocalDate.parse(startDate); } catch (DateTimeParseException dpe) {
      throw new ValidationException("startDate invalid: " + startDate, "First due date is not a valid date.");
    }

    InstallmentPlan plan = new InstallmentPlan();
    plan.setSaleId(saleId);
    plan.setCustomerId(customerId);
    plan.setPlanNumber(dao.nextPlanNumber());
    // The stored total is rounded to 2 decimals while buildSchedule receives the raw value; both
    // round the same way, so the schedule sums to the stored total.
    plan.setTotalAmount(round2(creditPortion));
    // A negative down payment is clamped to zero; the down payment is not part of the generated
    // schedule.
    plan.setDownPayment(round2(Math.max(0, downPayment)));
    plan.setNumInstallments(numInstallments);
    plan.setFrequency(frequency);
    plan.setStartDate(startDate);
    plan.setStatus("ACTIVE");
    plan.setNotes(notes);
    plan.setCreatedBy(userId);
    plan.setUpdatedBy(userId);

    int id = dao.insertPlan(plan);
    // If the plan insert fails, no schedule is written and the caller gets null, the same as the
    // disabled case.
    if (id <= 0) { LOG.warning("createPlan: insertPlan returned " + id); return null; }

    // Build schedule deterministically so we can pre-assign last-seq remainder.
    List<InstallmentScheduleEntry> schedule = buildSchedule(id, creditPortion, numInstallments, frequency, startDate);
    // The schedule is written only after the plan id exists because every entry carries that id.
    dao.insertScheduleBatch(id, schedule);

    // Re-read so the returned schedule has generated IDs attached.
    plan.setSchedule(dao.findSchedule(id));
    return plan;
  }

  /** Pure generator — no DB access. */
  public List<InstallmentScheduleEntry> previewSchedule(double total, int num, String frequency, String startDate) {
    // Bad totals, counts or a null date return an empty list, but a malformed date string still
    // throws from LocalDate.parse in buildSchedule.
    if (total <= 0 || num < 1 || startDate == null) return Collections.emptyList();
    return buildSchedule(0, total, num, frequency, startDate);
  }

  /**
   * Preview calls pass planId 0, since nothing is stored yet.
   */
  List<InstallmentScheduleEntry> buildSchedule(int planId, double total, int num, String frequency, String startDate) {
    // Work in paisas so equal-split remainders are integer. Last-seq
    // absorbs the rounding delta.
    long totalPaisa = Math.round(total * 100.0);
    long basePaisa  = totalPaisa / num;
    // The remainder is always between 0 and num-1 paisa. Example: 100.00 over 3 gives totalPaisa
    // 10000, base 3333 and remainder 1, so the entries are 33.33, 33.33 and 33.34.
    long remainder  = totalPaisa - basePaisa * num;

    List<InstallmentScheduleEntry> list = new ArrayList<>(num);
    // The first due date is the start date itself, and each later date steps from the previous
    // one. A month-end start therefore drifts after clamping: Jan 31, then Feb 28, then Mar 28.
    LocalDate due = LocalDate.parse(startDate);
    for (int i = 1; i <= num; i++) {
      InstallmentScheduleEntry e = new InstallmentScheduleEntry();
      e.setPlanId(planId);
      e.setSeq(i);
      e.setDueDate(due.toString());
      long thisPaisa = basePaisa + (i == num ? remainder : 0L);
      // The integer paisa amount is converted back to rupees only here, e.g. 3334 becomes 33.34.
      e.setExpectedAmount(thisPaisa / 100.0);
      e.setPaidAmount(0.0);
      e.setStatus("PENDING");
      list.add(e);
      due = stepDate(due, frequency);
    }
    return list;
  }

  private LocalDate stepDate(LocalDate d, String freq) {
    // The null guard is needed because a switch on a null String throws NullPointerException.
    switch (freq == null ? "MONTHLY" : freq) {
      case "WEEKLY":    return d.plusWeeks(1);
      case "BIWEEKLY":  return d.plusWeeks(2);
      case "QUARTERLY": return d.plusMonths(3);
      case "CUSTOM":    return d.plusMonths(1);   // CUSTOM steps monthly
      case "MONTHLY":
      default:          return d.plusMonths(1);
    }
  }

  /* ─────────────────── Allocation cascade ──────────────────── */

  /**
   * Applies a payment across the plan's unpaid schedule rows in order.
   * planIdHint is optional; when null the cascade picks the customer's
   * oldest ACTIVE plan.
   *
   * @return number of schedule rows touched; 0 if no active plan or
   *         feature is disabled.
   */
  public int allocatePayment(int creditTxId, int customerId, double amount,
                              Integer planIdHint, int userId) {
    if (!isEnabled()) return 0;
    // A missing credit transaction id or a non-positive amount writes nothing and reports zero
    // rows.
    if (creditTxId <= 0 || amount <= 0.005) return 0;

    InstallmentPlan plan = resolveTargetPlan(planIdHint, customerId);
    if (plan == null) {
      LOG.fine("allocatePayment: no target plan for customerId=" + customerId);
      return 0;
    }

    double remaining = amount;
    int touched = 0;
    // Entries are visited in the order plan.getSchedule() returns them. Rows already PAID, or with
    // less than half a paisa outstanding, are skipped.
    for (InstallmentScheduleEntry e : plan.getSchedule()) {
      if (remaining <= 0.005) break;
      if ("PAID".equals(e.getStatus())) continue;
      double gap = e.getExpectedAmount() - e.getPaidAmount();
      if (gap <= 0.005) continue;

      // Example: paying 50.00 against two rows owing 33.33 each applies 33.33 (PAID) and then
      // 16.67 (PARTIAL).
      double apply = Math.min(remaining, gap);
      InstallmentPayment p = new InstallmentPayment();
      p.setScheduleId(e.getId());
      p.setPlanId(plan.getId());
      p.setCreditTxId(creditTxId);
      p.setAmount(round2(apply));
      p.setAllocatedBy(userId);
      // The payment row is inserted before the rollup update. If it fails, the loop stops: rows
      // already handled keep their updates and touched counts only those rows.
      int payId = dao.insertPayment(p);
      if (payId <= 0) {
        LOG.warning("allocatePayment: failed to record allocation row; aborting cascade");
        break;
      }
      double newPaid = round2(e.getPaidAmount() + apply);
      // A PARTIAL result keeps whatever paid date the entry already had.
      String newStatus, paidDate = e.getPaidDate();
      // 0.5-paisa tolerance on float-rounded comparisons so ₨10.00 paid
      // against ₨10.00 expected lands exactly on PAID instead of PARTIAL.
      if (newPaid + 0.005 >= e.getExpectedAmount()) {
        newStatus = "PAID";
        paidDate  = LocalDate.now().toString();
      } else {
        newStatus = "PARTIAL";
      }
      dao.updateScheduleRollup(e.getId(), newPaid, newStatus, paidDate);
      // The in-memory entry is updated too, so isPlanFullyPaid sees the new statuses without
      // reloading the plan.
      e.setPaidAmount(newPaid);
      e.setStatus(newStatus);
      e.setPaidDate(paidDate);
      // Rounding after each step stops float residue from keeping the loop alive. Any amount
      // beyond the plan's total outstanding is left unallocated and not reported.
      remaining = round2(remaining - apply);
      touched++;
    }
    // Completion is only checked when at least one row changed, so an untouched plan's status is
    // never rewritten here.
    if (touched > 0 && isPlanFullyPaid(plan)) {
      dao.updatePlanStatus(plan.getId(), "COMPLETED", userId);
    }
    return touched;
  }

  private InstallmentPlan resolveTargetPlan(Integer planIdHint, int customerId) {
    // A positive hint takes precedence, and customerId is then not used to choose the plan.
    if (planIdHint != null && planIdHint > 0) {
      InstallmentPlan p = dao.findById(planIdHint);
      // Non-ACTIVE targets are rejected silently.
      return (p != null && "ACTIVE".equals(p.getStatus())) ? p : null;
    }
    // Without a hint, the oldest ACTIVE plan for the customer receives the payment.
    List<InstallmentPlan> active = dao.findActiveByCustomerOldestFirst(customerId);
    return active.isEmpty() ? null : active.get(0);
  }

  /**
   * A plan with an empty schedule counts as fully paid.
   */
  private boolean isPlanFullyPaid(InstallmentPlan plan) {
    for (InstallmentScheduleEntry e : plan.getSchedule()) {
      if (!"PAID".equals(e.getStatus())) return false;
    }
    return true;
  }

  /* ─────────────── Soft cancel ──────── */

  public void cancelPlan(int planId, String reason, int userId) {
    if (!isEnabled()) return;
    // Permission gate applies only to this entry point; cancelPlanSystem bypasses it.
    if (!PermissionManager.getInstance().hasPermission("feature.manage_installments")) {
      LOG.fine("cancelPlan: user lacks FEATURE_MANAGE_INSTALLMENTS"); return;
    }
    cancelPlanInternal(planId, reason, userId);
  }

  /**
   * System-initiated cancel. Performs no permission check; this method
   * only gates on isEnabled().
   */
  public void cancelPlanSystem(int planId, String reason, int userId) {
    if (!isEnabled()) return;
    cancelPlanInternal(planId, reason, userId);
  }

  private void cancelPlanInternal(int planId, String reason, int userId) {
    // Non-positive ids are ignored, with no DAO calls.
    if (planId <= 0) return;
    // A non-blank reason is appended as a dated line to any existing notes, e.g. old notes plus
    // "\n[today] Cancelled: moved away". A null or blank reason leaves the notes untouched.
    if (reason != null && !reason.isBlank()) {
      InstallmentPlan p = dao.findById(planId);
      String old = p != null && p.getNotes() != null ? p.getNotes() : "";
      String stamp = "[" + LocalDate.now() + "] Cancelled: " + reason.trim();
      String merged = old.isBlank() ? stamp : old + "\n" + stamp;
      dao.updatePlanNotes(planId, merged, userId);
    }
    // The status is written whether or not the plan was found, and whatever its current status.
    dao.updatePlanStatus(planId, "CANCELLED", userId);
  }

  /* ─────────────────── Overdue recompute ──────────────────── */

  /** Gated wrapper over the DAO recompute; failures are logged and yield 0. */
  public int recomputeOverdueStatuses() {
    if (!isEnabled()) return 0;
    // Failures are swallowed so that both the scheduler and UI callers get a count rather than an
    // exception.
    try { return dao.recomputeOverdueStatuses(); }
    catch (Exception e) {
      LOG.log(Level.WARNING, "recomputeOverdueStatuses failed", e);
      return 0;
    }
  }

  /* ─────────────────── Read helpers ───────────────────────── */

  public InstallmentPlan findById(int planId) { return dao.findById(planId); }

  public List<InstallmentPlan> findAll(String status, Integer customerId) {
    // Null status or customerId filters are passed straight to the DAO.
    return dao.findAll(status, customerId);
  }

  public List<InstallmentPlan> findActiveByCustomer(int customerId) {
    return dao.findActiveByCustomerOldestFirst(customerId);
  }

  public List<InstallmentPlan> findBySale(int saleId) { return dao.findBySale(saleId); }

  public int countActivePlansForCustomer(int customerId) {
    return dao.countActivePlansForCustomer(customerId);
  }

  public boolean hasActivePlanForSale(int saleId) {
    return dao.hasActivePlanForSale(saleId);
  }

  public boolean isCreditTxLinkedToPlan(int creditTxId) {
    return dao.isCreditTxLinkedToPlan(creditTxId);
  }

  public List<String> findLinkedPlanNumbers(int creditTxId) {
    return dao.findLinkedPlanNumbers(creditTxId);
  }

  /* ─────────────────── Aging ──────────────────────────────── */

  public int    countOverduePlans()        { return isEnabled() ? dao.countOverduePlans() : 0; }
  /**
   * Both aging totals report zero while the feature is off, without touching the DAO.
   */
  public double getTotalOverdueAmount()    { return isEnabled() ? dao.getTotalOverdueAmount() : 0.0; }

  /** Rows enriched with daysOverdue computed in the service (bucket classifier). */
  public List<InstallmentDao.AgingRow> findAgingRows() {
    if (!isEnabled()) return Collections.emptyList();
    List<InstallmentDao.AgingRow> rows = dao.findAgingRows();
    LocalDate today = LocalDate.now();
    for (InstallmentDao.AgingRow r : rows) {
      try {
        // Days are counted from the oldest due date to today. A future date gives a negative
        // count, and an unparsable or null date gives 0; both fall into the "0-30" bucket.
        r.daysOverdue = (int) ChronoUnit.DAYS.between(
          LocalDate.parse(r.oldestDue), today);
      } catch (Exception e) { r.daysOverdue = 0; }
      r.bucket = bucketFor(r.daysOverdue);
    }
    return rows;
  }

  /** Aging bucket totals. Keys: "0-30", "31-60", "61-90", "90+". */
  public LinkedHashMap<String, AgingBucket> getAgingBuckets() {
    // The four buckets are created before the enabled check, so callers always get all of them in
    // this order, zeroed when the feature is off.
    LinkedHashMap<String, AgingBucket> buckets = new LinkedHashMap<>();
    buckets.put("0-30",   new AgingBucket("0-30"));
    buckets.put("31-60",  new AgingBucket("31-60"));
    buckets.put("61-90",  new AgingBucket("61-90"));
    buckets.put("90+",    new AgingBucket("90+"));
    if (!isEnabled()) return buckets;
    for (InstallmentDao.AgingRow r : findAgingRows()) {
      // A row whose bucket label matches no key is skipped rather than added.
      AgingBucket b = buckets.get(r.bucket);
      if (b == null) continue;
      b.planCount++;
      b.totalAmount += r.amountDue;
    }
    return buckets;
  }

  /**
   * Upper bounds are inclusive: 30 gives "0-30", 31 gives "31-60", 90 gives "61-90" and 91 gives
   * "90+".
   */
  private static String bucketFor(int days) {
    if (days <= 30) return "0-30";
    if (days <= 60) return "31-60";
    if (days <= 90) return "61-90";
    return "90+";
  }

  /**
   * A mutable accumulator; getAgingBuckets increments planCount and totalAmount once per aging
   * row.
   */
  public static class AgingBucket {
    public final String name;
    public int    planCount;
    public double totalAmount;
    public AgingBucket(String name) { this.name = name; }
  }

  /* ─────────────────── Aggregations for UI ─────────────────── */

  /** Per-customer installment summary over active plans. */
  public List<CustomerInstallmentStats> getCustomerInstallmentStats() {
    if (!isEnabled()) return Collections.emptyList();
    // Plans arrive with their schedules loaded, which the next-due lookup below needs.
    List<InstallmentPlan> activePlans = dao.findActiveWithSchedule();
    LinkedHashMap<Integer, CustomerInstallmentStats> byCustomer = new LinkedHashMap<>();

    for (InstallmentPlan p : activePlans) {
      // The first plan seen for a customer supplies the displayed name.
      CustomerInstallmentStats s = byCustomer.computeIfAbsent(p.getCustomerId(), id -> {
        CustomerInstallmentStats x = new CustomerInstallmentStats();
        x.customerId = id;
        x.customerName = p.getCustomerName();
        return x;
      });
      s.activePlans++;
      s.totalCommitted += p.getTotalAmount();
      s.totalPaid      += p.getPaidAmount();
      s.totalRemaining += p.getRemainingAmount();
      s.overdueAmount  += p.getOverdueAmount();
      InstallmentScheduleEntry next = p.getNextDue();
      if (next != null && next.getDueDate() != null) {
        // ISO date strings compare in date order, so the earliest next-due date across a
        // customer's plans wins; on a tie the earlier plan is kept.
        if (s.nextDueDate == null || next.getDueDate().compareTo(s.nextDueDate) < 0) {
          s.nextDueDate   = next.getDueDate();
          // The amount shown is what is still owed on that entry, not its full expected amount.
          s.nextDueAmount = next.getExpectedAmount() - next.getPaidAmount();
          s.nextDuePlan   = p.getPlanNumber();
        }
      }
    }
    // Phone is available on Customer but not plan list; stitch on demand.
    if (!byCustomer.isEmpty()) {
      // One customer lookup is made per distinct customer to fill in the phone number.
      CustomerDao customerDao = new CustomerDao();
      for (CustomerInstallmentStats s : byCustomer.values()) {
        Customer c = customerDao.findById(s.customerId);
        if (c != null) s.phone = c.getPhone();
      }
    }
    // The list keeps the order in which customers first appeared among the DAO's active plans.
    return new ArrayList<>(byCustomer.values());
  }

  public static class CustomerInstallmentStats {
    public int    customerId;
    public String customerName;
    public String phone;
    public int    activePlans;
    public double totalCommitted;
    public double totalPaid;
    public double totalRemaining;
    public double overdueAmount;
    public String nextDueDate;
    public double nextDueAmount;
    public String nextDuePlan;
  }

  /** Collections-report feed. */
  public CollectionsReport getCollectionsReport(String from, String to, Integer customerId) {
    CollectionsReport r = new CollectionsReport();
    // Missing dates or a disabled feature return the report with its default empty fields.
    if (!isEnabled() || from == null || to == null) return r;
    r.headline = dao.getCollectionsHeadline(from, to, customerId);
    r.daily    = dao.findDailyCollections(from, to);
    r.rows     = dao.findCollectionRows(from, to, customerId);
    return r;
  }

  public static class CollectionsReport {
    /**
     * The fields default to non-null values, so callers can read an empty report without null
     * checks.
     */
    public InstallmentDao.CollectionsHeadline        headline = new InstallmentDao.CollectionsHeadline();
    public List<InstallmentDao.DailyCollection>      daily    = Collections.emptyList();
    public List<InstallmentDao.CollectionRow>        rows     = Collections.emptyList();
  }

  /* ─────────────────── Plan-create eligibility ──────────────── */

  public List<InstallmentDao.EligibleSale> findEligibleSalesForPlan(int customerId) {
    // A non-positive customer id short-circuits without a DAO call.
    if (customerId <= 0) return Collections.emptyList();
    return dao.findEligibleSalesForPlan(customerId);
  }

  /* ─────────────────── Payment context ──────── */

  /**
   * Loads the credit transaction, its allocation rows, and the plan they
   * belong to, then lists the touched schedule entries ordered by seq.
   *
   * Returns a PaymentContext with plan=null when nothing is linked.
   */
  public PaymentContext loadPaymentContext(int creditTxId) {
    PaymentContext ctx = new PaymentContext();
    // An unknown credit transaction returns a context with a null plan and an empty touched list.
    ctx.creditTx = new CreditDao().findById(creditTxId);
    if (ctx.creditTx == null) return ctx;
    List<InstallmentPayment> allocations = dao.findPaymentsByCreditTx(creditTxId);
    if (allocations.isEmpty()) return ctx;
    // The plan is taken from the first allocation, and only allocations whose schedule id matches
    // an entry of that plan are kept below.
    ctx.plan = dao.findById(allocations.get(0).getPlanId());
    if (ctx.plan == null) return ctx;

    HashMap<Integer, InstallmentScheduleEntry> byId = new HashMap<>();
    for (InstallmentScheduleEntry e : ctx.plan.getSchedule()) byId.put(e.getId(), e);
    for (InstallmentPayment pay : allocations) {
      InstallmentScheduleEntry entry = byId.get(pay.getScheduleId());
      if (entry != null) ctx.touched.add(new TouchedEntry(entry, pay.getAmount()));
    }
    // Touched entries are ordered by installment seq, whatever order the allocations came back in.
    ctx.touched.sort((a, b) -> Integer.compare(a.entry.getSeq(), b.entry.getSeq()));
    return ctx;
  }

  /**
   * Receipt number for a payment: "PAY-" followed by the zero-padded
   * credit transaction id.
   */
  public static String paymentReceiptNumber(int creditTxId) {
    // Example: id 42 gives "PAY-000042"; ids longer than six digits print in full.
    return "PAY-" + String.format("%06d", creditTxId);
  }

  public static class PaymentContext {
    public CreditTransaction creditTx;
    public InstallmentPlan plan;
    /**
     * The list starts empty and non-null, so early returns still give callers something to
     * iterate.
     */
    public List<TouchedEntry> touched = new ArrayList<>();
  }

  /**
   * Pairs a schedule entry with the amount this credit transaction applied to it, which can be
   * less than the entry's paid total.
   */
  public record TouchedEntry(InstallmentScheduleEntry entry, double appliedAmount) {}

  /* ─────────────────── Scheduler hooks ────────────────────── */

  private static ScheduledExecutorService overdueExec;

  /**
   * Starts the 6h overdue sweeper. Idempotent — no-op if already running.
   */
  public static synchronized void startOverdueScheduler() {
    // The synchronized method plus this null check mean only the first call creates the executor.
    if (overdueExec != null) return;
    overdueExec = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "installment-overdue-sweeper");
      // A daemon thread keeps the sweeper from holding the JVM open at shutdown.
      t.setDaemon(true);
      return t;
    });
    overdueExec.scheduleAtFixedRate(() -> {
      try {
        // The toggle is checked on each run, so the executor keeps running but does nothing while
        // the feature is off.
        if (!AppConfig.getInstance().isInstallmentsEnabled()) return;
        int updated = new InstallmentService().recomputeOverdueStatuses();
        if (updated > 0) LOG.info(() -> "Overdue sweep marked " + updated + " schedule entries OVERDUE");
      } catch (Throwable t) {
        LOG.log(Level.WARNING, "Overdue sweep run failed", t);
      }
    }, 30, 60 * 60 * 6, TimeUnit.SECONDS);
  }

  /** Test/shutdown hook. */
  static synchronized void stopOverdueSchedulerForTesting() {
    // Clearing the field lets a later startOverdueScheduler call create a fresh executor.
    if (overdueExec != null) { overdueExec.shutdownNow(); overdueExec = null; }
  }

  /* ─────────────────── Helpers ───────────────────────────── */

  private static double round2(double v) { return Math.round(v * 100.0) / 100.0; }
}
