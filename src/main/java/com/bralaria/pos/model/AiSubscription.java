package com.bralaria.pos.model;

import java.time.LocalDate;

/**
 * A shop's AI assistant subscription: tier, monthly query quota and expiry, as kept in the
 * {@code ai_subscriptions} table. Dates are stored as ISO text ({@code yyyy-MM-dd}, optionally
 * followed by a time).
 */
public class AiSubscription {

    /** Subscription tiers; NONE means no AI access. */
    public enum AiTier { NONE, BASIC, PRO, ENTERPRISE }

    private int     id;
    private String  shopId;
    /**
     * Starts as NONE rather than null, so a subscription with no tier set reads as no AI access.
     */
    private AiTier  aiTier = AiTier.NONE;
    private int     monthlyQuota;
    private int     queriesUsed;
    private String  quotaResetDate;
    private String  expiresAt;
    private boolean active;
    private String  createdAt;
    private String  updatedAt;

    public int getId()                          { return id; }
    public void setId(int id)                   { this.id = id; }
    public String getShopId()                   { return shopId; }
    public void setShopId(String shopId)        { this.shopId = shopId; }
    public AiTier getAiTier()                   { return aiTier; }
    public void setAiTier(AiTier aiTier)        { this.aiTier = aiTier; }
    public int getMonthlyQuota()                { return monthlyQuota; }
    public void setMonthlyQuota(int q)          { this.monthlyQuota = q; }
    public int getQueriesUsed()                 { return queriesUsed; }
    public void setQueriesUsed(int q)           { this.queriesUsed = q; }
    public String getQuotaResetDate()           { return quotaResetDate; }
    public void setQuotaResetDate(String d)     { this.quotaResetDate = d; }
    public String getExpiresAt()                { return expiresAt; }
    public void setExpiresAt(String expiresAt)  { this.expiresAt = expiresAt; }
    public boolean isActive()                   { return active; }
    public void setActive(boolean active)       { this.active = active; }
    public void setCreatedAt(String createdAt)  { this.createdAt = createdAt; }
    public void setUpdatedAt(String updatedAt)  { this.updatedAt = updatedAt; }

    /** Queries left this month, never below zero. */
    public int getRemainingQuota() { return Math.max(0, monthlyQuota - queriesUsed); }

    /** Share of the monthly quota used, 0–100 (100 when there is no quota). */
    public double getUsagePercent() {
        // No quota counts as fully used. Otherwise 30 of 200 gives 15.0, and 250 of 200 is capped
        // at 100.0.
        return monthlyQuota <= 0 ? 100.0 : Math.min(100.0, queriesUsed * 100.0 / monthlyQuota);
    }

    /**
     * With a quota of 0 this is true before any query is made.
     */
    public boolean isQuotaExceeded() { return queriesUsed >= monthlyQuota; }

    /** True when the stored reset date has been reached (or none is set yet). */
    public boolean needsMonthlyReset() {
        LocalDate reset = parseDate(quotaResetDate);
        // The reset falls due on the reset date itself, not only after it.
        return reset == null || !LocalDate.now().isBefore(reset);
    }

    /** True when an expiry date is set and lies before today. */
    public boolean isExpired() {
        LocalDate exp = parseDate(expiresAt);
        // Not expired on the expiry date itself; expired only from the next day.
        return exp != null && exp.isBefore(LocalDate.now());
    }

    private static LocalDate parseDate(String s) {
        // Only the first ten characters, the yyyy-MM-dd part, are parsed. Shorter or unparsable
        // text counts as no date, so a reset is due and the subscription is not expired.
        if (s == null || s.length() < 10) return null;
        try { return LocalDate.parse(s.substring(0, 10)); } catch (Exception e) { return null; }
    }
}
