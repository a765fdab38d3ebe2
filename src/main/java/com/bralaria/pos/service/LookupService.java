package com.bralaria.pos.service;

import com.bralaria.pos.dao.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * CSV-based lookup value manager.
 *
 * Each list is stored in the settings table as a comma-separated string.
 * On first access per key, if no row exists it is seeded with the built-in
 * defaults so the UI always has something to show.
 *
 * Reads are cached; writes persist immediately and replace the cached entry.
 * Callers always receive a copy of the cached list.
 */
public class LookupService {

  /**
   * Values are stored as CSV, so a value that contains a comma is split into separate entries when
   * it is read back.
   */
  private static final Logger LOG = Logger.getLogger(LookupService.class.getName());

  /* ── Setting keys ──────────────────────────────────────────────────── */
  public static final String PRODUCT_UNITS             = "lookup.product_units";
  public static final String PRODUCT_BRANDS            = "lookup.product_brands";
  public static final String EXPENSE_CATEGORIES        = "lookup.expense_categories";
  public static final String PAYMENT_CHANNELS          = "lookup.payment_channels";
  public static final String EXPENSE_PAYMENT_METHODS   = "lookup.expense_payment_methods";

  /* ── Built-in defaults (stored on first access per key) ───────────── */
  private static final Map<String, String> DEFAULTS;
  static {
    Map<String, String> m = new LinkedHashMap<>();
    m.put(PRODUCT_UNITS,
        "kg,gram,litre,ml,bag,box,piece,dozen,packet,bottle,can,drum,meter,foot,inch,pair,set,bundle,roll,ton,quintal,maund");
    // Brands have no defaults, so hasDefaults reports false for them, and resetToDefaults clears
    // the list.
    m.put(PRODUCT_BRANDS,
        "");
    m.put(EXPENSE_CATEGORIES,
        "RENT,ELECTRICITY,WATER,SALARIES,SUPPLIES,TRANSPORT,MARKETING,MAINTENANCE,OTHER");
    m.put(PAYMENT_CHANNELS,
        "Cash,Bank Transfer,EasyPaisa,JazzCash,Raast");
    m.put(EXPENSE_PAYMENT_METHODS,
        "CASH,BANK,ONLINE");
    DEFAULTS = Collections.unmodifiableMap(m);
  }

  /* ── Singleton ─────────────────────────────────────────────────────── */
  private static volatile LookupService instance;

  public static LookupService getInstance() {
    if (instance == null) {
      synchronized (LookupService.class) {
        if (instance == null) instance = new LookupService();
      }
    }
    return instance;
  }

  private final ConcurrentHashMap<String, List<String>> cache = new ConcurrentHashMap<>();

  private LookupService() {}

  /* ── Public API ────────────────────────────────────────────────────── */

  /**
   * Returns all active values for the given key (in insertion order).
   * Seeds defaults on first access per key.
   */
  public List<String> getValues(String key) {
    // A copy is returned so callers can change their list without corrupting the shared cache. The
    // load or seed happens at most once per key until that key is evicted.
    return new ArrayList<>(cache.computeIfAbsent(key, this::loadOrSeed));
  }

  /** True if the key has a built-in default seed (i.e. not user-only). */
  public boolean hasDefaults(String key) {
    String def = DEFAULTS.get(key);
    return def != null && !def.isEmpty();
  }

  /**
   * Replaces the entire value list for the key and persists to DB.
   * Pass an empty list to clear all values.
   */
  public void setValues(String key, List<String> values) {
    // The list is trimmed and blank entries are dropped before saving. Duplicates are not removed
    // here.
    String csv = values == null ? "" : values.stream()
        .map(String::trim)
        .filter(s -> !s.isEmpty())
        .collect(Collectors.joining(","));
    db().setSetting(key, csv);
    // The cache is rebuilt from the saved CSV instead of the argument, so the cache always matches
    // what a reload would produce.
    cache.put(key, parseCsv(csv));
  }

  /**
   * Adds a single value (trimmed, non-blank, no duplicates).
   * Returns false if the value already exists.
   */
  public boolean addValue(String key, String value) {
    if (value == null || value.trim().isEmpty()) return false;
    String trimmed = value.trim();
    List<String> list = getValues(key);
    // Duplicates are detected ignoring case, while removeValue and updateValue match by exact
    // case.
    boolean exists = list.stream().anyMatch(v -> v.equalsIgnoreCase(trimmed));
    if (exists) return false;
    list.add(trimmed);
    setValues(key, list);
    return true;
  }

  /**
   * Removes a value by exact (case-sensitive) match.
   * Returns false if not found.
   */
  public boolean removeValue(String key, String value) {
    List<String> list = getValues(key);
    boolean removed = list.remove(value);
    if (removed) setValues(key, list);
    return removed;
  }

  /**
   * Renames an existing value in-place.
   * Returns false if oldVal not found or newVal is blank.
   */
  public boolean updateValue(String key, String oldVal, String newVal) {
    if (newVal == null || newVal.trim().isEmpty()) return false;
    List<String> list = getValues(key);
    int idx = list.indexOf(oldVal);
    if (idx < 0) return false;
    // The new name is not checked against other entries, so renaming can create a duplicate.
    list.set(idx, newVal.trim());
    setValues(key, list);
    return true;
  }

  /** Restores built-in defaults for the key; unknown keys are ignored. */
  public void resetToDefaults(String key) {
    String def = DEFAULTS.get(key);
    if (def == null) return;
    db().setSetting(key, def);
    cache.put(key, parseCsv(def));
  }

  /** Force-reloads all values from DB (discards all cached entries). */
  public void reloadCache() {
    // Eviction is lazy; the next getValues per key reads from the database again.
    cache.clear();
  }

  /** Force-reloads values for a single key from DB. */
  public void reloadCache(String key) {
    cache.remove(key);
  }

  /* ── Internal helpers ──────────────────────────────────────────────── */

  private List<String> loadOrSeed(String key) {
    String raw = db().getSetting(key);
    // An empty stored string counts as an existing row. It yields an empty list and is not
    // re-seeded.
    if (raw != null) return parseCsv(raw);
    // Keys without defaults are seeded with an empty string, which creates a settings row for
    // them.
    String def = DEFAULTS.getOrDefault(key, "");
    db().setSetting(key, def);
    return parseCsv(def);
  }

  private static List<String> parseCsv(String csv) {
    if (csv == null || csv.isBlank()) return new ArrayList<>();
    List<String> result = new ArrayList<>();
    for (String s : csv.split(",")) {
      String t = s.trim();
      if (!t.isEmpty()) result.add(t);
    }
    return result;
  }

  private DatabaseManager db() { return DatabaseManager.getInstance(); }

  /** Returns the lookup keys that have built-in defaults. */
  public static Set<String> allKeys() {
    // The key set is unmodifiable, because DEFAULTS is wrapped in an unmodifiable map.
    return DEFAULTS.keySet();
  }

  /** Returns the comma-separated default value string for the key. */
  public static String defaultCsv(String key) {
    return DEFAULTS.getOrDefault(key, "");
  }
}
