package com.bralaria.pos.util;

import com.bralaria.pos.config.AppConfig;

import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;

/**
 * Financial year date arithmetic based on the configured start month and day
 * (fy.start.month / fy.start.day). Whether the feature is switched on is
 * reported by {@link #isEnabled()}.
 */
public final class FinancialYearHelper {

    private FinancialYearHelper() {}

    // ── Feature flag ──────────────────────────────────────────────────────

    public static boolean isEnabled() {
        return Boolean.parseBoolean(
                AppConfig.getInstance().get("fy.enabled", "false"));
    }

    /** 1–12. Defaults to 7 (July) when not configured or out of range. */
    public static int getStartMonth() {
        try {
            int m = Integer.parseInt(
                    AppConfig.getInstance().get("fy.start.month", "7"));
            // Out-of-range or non-numeric values fall back to 7, as does the default string.
            return (m >= 1 && m <= 12) ? m : 7;
        } catch (NumberFormatException e) {
            return 7;
        }
    }

    /** 1–31. Defaults to 1. Clamped to the month length in fyStart(). */
    public static int getStartDay() {
        try {
            int d = Integer.parseInt(
                    AppConfig.getInstance().get("fy.start.day", "1"));
            // 31 is accepted for every month; fyStart clamps it, e.g. day 31 with month 2 gives 28
            // or 29 Feb.
            return (d >= 1 && d <= 31) ? d : 1;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    // ── Core date arithmetic ──────────────────────────────────────────────

    /**
     * Returns the financial year start for {@code date}: the configured
     * start month/day in the year of {@code date} (day clamped to the length
     * of that month), or one year earlier if {@code date} lies before it.
     */
    public static LocalDate fyStart(LocalDate date) {
        int m = getStartMonth();
        int d = getStartDay();
        // Clamping uses the year of date, so a 29 Feb start becomes 28 Feb in non-leap years.
        int day = Math.min(d, YearMonth.of(date.getYear(), m).lengthOfMonth());
        LocalDate candidate = LocalDate.of(date.getYear(), m, day);
        // Example with start 1 July: 2025-03-10 gives 2024-07-01, and 2025-07-01 gives 2025-07-01.
        return date.isBefore(candidate) ? candidate.minusYears(1) : candidate;
    }

    /** Last day of the FY that contains {@code date}. */
    public static LocalDate fyEnd(LocalDate date) {
        // Example: start 2024-07-01 gives end 2025-06-30. With a clamped day, plusYears can yield
        // a different day from next year's fyStart.
        return fyStart(date).plusYears(1).minusDays(1);
    }

    /** First day of the current FY. */
    public static LocalDate currentFyStart() {
        return fyStart(LocalDate.now());
    }

    /** Last day of the current FY. */
    public static LocalDate currentFyEnd() {
        return fyEnd(LocalDate.now());
    }

    /** First day of the FY immediately before the current one. */
    public static LocalDate previousFyStart() {
        return currentFyStart().minusYears(1);
    }

    /** Last day of the FY immediately before the current one. */
    public static LocalDate previousFyEnd() {
        // The day before the current start, so no gap or overlap with the current FY.
        return currentFyStart().minusDays(1);
    }

    // ── Label ─────────────────────────────────────────────────────────────────
    /**
     * Returns a short FY label for the given date.
     *
     * If the FY lies within one calendar year (start 1 Jan) the label is
     * "FY 2026"; otherwise it spans two years, e.g. "FY 2025-26".
     */
    public static String fyLabel(LocalDate date) {
        LocalDate start = fyStart(date);
        LocalDate end   = fyEnd(date);
        // Only a 1 January start keeps both ends in one calendar year.
        if (start.getYear() == end.getYear()) {
            // FY fits within a single calendar year
            return "FY " + start.getYear();
        }
        // FY spans two calendar years — build the abbreviated range label
        // e.g. 2026-27, handling centuries: 2099-00 (not 2099-100)
        return "FY " + start.getYear() + "-"
                + String.format("%02d", end.getYear() % 100);
    }

    /** Convenience: label for the FY that contains today. */
    public static String currentFyLabel() {
        return fyLabel(LocalDate.now());
    }

    /** Convenience: label for the FY before the current one. */
    public static String previousFyLabel() {
        return fyLabel(previousFyStart());
    }

    // ── Helper ────────────────────────────────────────────────────────────

    /** Returns the start month as a readable name, e.g. "July". */
    public static String startMonthName() {
        // Example: JULY becomes "July".
        return Month.of(getStartMonth())
                .name().charAt(0)
                + Month.of(getStartMonth())
                .name().substring(1).toLowerCase();
    }
}
