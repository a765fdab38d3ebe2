package com.bralaria.pos.service;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.TaxDao;
import com.bralaria.pos.model.SaleTaxLine;
import com.bralaria.pos.model.Tax;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Tax definitions plus the per-sale tax calculation, gated by the taxes.enabled setting.
 */
public class TaxService {

    private static final Logger LOG = Logger.getLogger(TaxService.class.getName());

    private final TaxDao taxDao;

    public TaxService() {
        this(new TaxDao());
    }

    public TaxService(TaxDao taxDao) {
        this.taxDao = taxDao;
    }

    // ─── Business logic ───

    /**
     * Master on/off for the entire Taxes module.
     * Default: false.
     * Key : taxes.enabled   values: true | false
     */
    public boolean isEnabled() {
        // Any value other than "true" (case-insensitive), including a missing key, counts as
        // disabled.
        return "true".equalsIgnoreCase(AppConfig.getInstance().get("taxes.enabled", "false"));
    }

    public void setEnabled(boolean enabled) {
        AppConfig.getInstance().set("taxes.enabled", Boolean.toString(enabled));
        // Saved at once like AppConfig's own feature switches, so the choice outlives a restart.
        AppConfig.getInstance().save();
    }

    public List<Tax> findAll() { return taxDao.findAll(); }
    public List<Tax> findActiveOrdered() { return taxDao.findActiveOrdered(); }
    public Tax findById(int id) { return taxDao.findById(id); }

    public int save(Tax tax, int currentUserId) {
        validate(tax);
        return taxDao.save(tax, currentUserId);
    }

    public void delete(int id) { taxDao.delete(id); }
    public void swapOrder(int idA, int idB) { taxDao.swapOrder(idA, idB); }

    /**
     * Compute the tax lines for {@code base}, given the active, ordered taxes.
     * Flat taxes are added once each; percent taxes are applied to {@code base}.
     * Amounts are rounded to two decimals. Empty when the module is disabled,
     * the base is negative, or no taxes are active.
     */
    public List<SaleTaxLine> computeTaxes(double base) {
        // A negative base produces no tax lines at all, even for flat taxes.
        if (!isEnabled() || base < 0) return Collections.emptyList();
        List<Tax> active = taxDao.findActiveOrdered();
        if (active.isEmpty()) return Collections.emptyList();
        List<SaleTaxLine> lines = new ArrayList<>(active.size());
        for (Tax t : active) {
            // A flat tax ignores the base. For example, base 200 with a 5 percent tax gives 10.00,
            // while a flat tax of 3 gives 3.00.
            double amount = t.isFlat() ? t.getRateValue() : base * t.getRateValue() / 100.0;
            // Rounds each line half-up to cents, e.g. 12.345 becomes 12.35. Sums are built from
            // these rounded lines.
            amount = Math.round(amount * 100.0) / 100.0;
            lines.add(new SaleTaxLine(t.getId(), t.getName(), t.getRateType(),
                    t.getRateValue(), amount, t.getDisplayOrder()));
        }
        return lines;
    }

    /** Sum of all line amounts. */
    public static double sumAmounts(List<SaleTaxLine> lines) {
        double sum = 0;
        // A null list sums to 0.
        if (lines != null) for (SaleTaxLine ln : lines) sum += ln.getAmount();
        return sum;
    }

    /** Sum of the PERCENT rates. */
    public static double sumPercentRates(List<SaleTaxLine> lines) {
        double sum = 0;
        if (lines != null) {
            for (SaleTaxLine ln : lines) {
                // FLAT lines are skipped, so the result is the combined percent rate only, e.g. 5
                // plus 2.5 gives 7.5.
                if ("PERCENT".equalsIgnoreCase(ln.getRateType())) sum += ln.getRateValue();
            }
        }
        return sum;
    }

    private void validate(Tax t) {
        if (t == null) throw new IllegalArgumentException("Tax cannot be null");
        if (t.getName() == null || t.getName().isBlank()) {
            throw new IllegalArgumentException("Tax name is required");
        }
        String type = t.getRateType();
        if (!"PERCENT".equalsIgnoreCase(type) && !"FLAT".equalsIgnoreCase(type)) {
            throw new IllegalArgumentException("Tax type must be PERCENT or FLAT");
        }
        // A zero rate is rejected too, so every saved tax yields a positive amount when the base
        // is positive.
        if (t.getRateValue() <= 0) {
            throw new IllegalArgumentException("Tax rate must be greater than 0");
        }
        // The cap of 100 applies only to PERCENT. FLAT amounts have no upper limit here.
        if ("PERCENT".equalsIgnoreCase(type) && t.getRateValue() > 100) {
            throw new IllegalArgumentException("Percent rate cannot exceed 100");
        }
    }
}
