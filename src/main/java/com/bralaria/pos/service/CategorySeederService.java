package com.bralaria.pos.service;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.exception.PersistenceException;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.util.CategoryTemplates;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Decides whether to show the Business Type picker on first run and seeds
 * categories once the user picks one.
 *
 * <p>State is split between two places:</p>
 * <ul>
 *   <li>{@code local_config.app.business.type} — the user's chosen template key
 *       (grocery / pharmacy / etc.) or empty.</li>
 *   <li>{@code local_config.app.categories.seeded} — true once the chosen template's
 *       categories were inserted or the picker was dismissed without seeding.</li>
 * </ul>
 */
public class CategorySeederService {

    private static final Logger LOG = Logger.getLogger(CategorySeederService.class.getName());

    public static final String KEY_BUSINESS_TYPE = "app.business.type";
    public static final String KEY_SEEDED        = "app.categories.seeded";

    /** True once the user has either picked a business type or skipped — i.e.
     *  the picker should not be shown again. */
    public boolean isSeeded() {
        // Any value other than "true" (case-insensitive), including a missing key, means the
        // picker still needs to be shown.
        return "true".equalsIgnoreCase(AppConfig.getInstance().get(KEY_SEEDED, "false"));
    }

    /** True if at least one row exists in {@code categories}. */
    public boolean hasExistingCategories() {
        try (Statement st = DatabaseManager.getInstance().getConnection().createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM categories")) {
            // An empty result set counts as no categories.
            return rs.next() && rs.getInt(1) > 0;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to count categories", e);
            // Fail-safe: assume there ARE categories so we don't accidentally
            // seed onto a populated DB.
            return true;
        }
    }

    /** The currently chosen business type key, or empty if undecided. */
    public String getBusinessTypeKey() {
        return AppConfig.getInstance().get(KEY_BUSINESS_TYPE, "");
    }

    /** Read-only access to the template map — for the picker UI. */
    public Map<String, CategoryTemplates.Template> availableTemplates() {
        return CategoryTemplates.all();
    }

    /** Mark the picker dismissed without seeding anything. */
    public void markSeededWithoutSeeding() {
        AppConfig cfg = AppConfig.getInstance();
        // The business type is left as it was; only the seeded flag is set.
        cfg.set(KEY_SEEDED, "true");
        cfg.save();
    }

    /** Seed the given template's categories. Persists the chosen business type and the
     *  {@link #KEY_SEEDED} flag. Returns the number of rows inserted. */
    public int seedFromTemplate(String templateKey) {
        Map<String, CategoryTemplates.Template> templates = CategoryTemplates.all();
        CategoryTemplates.Template tmpl = templates.get(templateKey);
        // Unknown or null keys are rejected before any database work, so nothing is inserted and
        // no config is written.
        if (tmpl == null) {
            throw new PersistenceException("Unknown business type template: " + templateKey,
                    "Could not load categories for the selected business type.");
        }
        // Template rows are built with 0 passed to toCategories; inserting them assumes the table
        // has no conflicting constraint for these names.
        List<Category> rows = CategoryTemplates.toCategories(tmpl, 0);
        Connection conn = DatabaseManager.getInstance().getConnection();
        int inserted = 0;
        // Auto-commit is turned off so the whole template inserts as one transaction: either every
        // category is added or, on any failure, none are.
        try {
            conn.setAutoCommit(false);
            String sql = "INSERT INTO categories(name_en,name_sd,name_ur,color_hex,is_active,sort_order) "
                       + "VALUES(?,?,?,?,?,?)";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Category c : rows) {
                    ps.setString(1, c.getNameEn());
                    ps.setString(2, c.getNameSd());
                    ps.setString(3, c.getNameUr());
                    ps.setString(4, c.getColorHex());
                    ps.setInt(5, c.isActive() ? 1 : 0);
                    ps.setInt(6, c.getSortOrder());
                    ps.addBatch();
                }
                int[] results = ps.executeBatch();
                // Drivers may report SUCCESS_NO_INFO (-2) instead of a row count; only positive
                // counts are added, so the returned total can be lower than the rows actually
                // inserted.
                for (int r : results) if (r > 0) inserted += r;
            }
            conn.commit();
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception ignored) {}
            throw new PersistenceException(
                    "Failed to seed categories from template " + templateKey,
                    "Could not load default categories. Please try again or set them up manually.", e);
        } finally {
            // Restores auto-commit on the shared connection whether the batch succeeded or failed,
            // so later callers are not left inside an open transaction.
            try { conn.setAutoCommit(true); } catch (Exception ignored) {}
        }
        // Config is written only after a successful commit; a thrown PersistenceException leaves
        // both keys unchanged so the picker is offered again.
        AppConfig cfg = AppConfig.getInstance();
        cfg.set(KEY_BUSINESS_TYPE, templateKey);
        cfg.set(KEY_SEEDED, "true");
        cfg.save();
        LOG.info("Seeded " + inserted + " categories from template '" + templateKey + "'");
        return inserted;
    }
}
