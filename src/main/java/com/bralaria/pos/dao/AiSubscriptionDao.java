/*
 * Reads and writes per-shop AI subscription rows and appends AI query log rows over the connection
 * supplied by DatabaseManager. A shop's subscription is taken to be its newest row; consumeQuery
 * and resetMonthlyQuota both load it through findByShopId, decide from the loaded model, then
 * change that row by id. Monthly usage is counted from the query log, which is written separately
 * by logQuery and is not linked to the quota counter. Every method catches its own exceptions,
 * logs a warning and returns a fallback (null, -1, false or 0).
 */
package com.bralaria.pos.dao;

import com.bralaria.pos.model.AiSubscription;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;

/**
 * DAO for AI subscriptions and AI query logging.
 */
public class AiSubscriptionDao {
    private static final Logger LOG = Logger.getLogger(AiSubscriptionDao.class.getName());
    private static final DateTimeFormatter DT_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Fetches the shared connection on every call; only statements and result sets are closed
     * here, never the connection.
     */
    private Connection conn() { return DatabaseManager.getInstance().getConnection(); }

    // ── Find subscription for shop ──
    public AiSubscription findByShopId(String shopId) {
        // When a shop has several rows, the highest id wins, so older rows are ignored.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT * FROM ai_subscriptions WHERE shop_id=? ORDER BY id DESC LIMIT 1")) {
            ps.setString(1, shopId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return mapRow(rs);
            }
        } catch (Exception e) { LOG.warning("findByShopId error: " + e.getMessage()); }
        // Null covers both "no subscription" and a database error; callers cannot tell them apart.
        return null;
    }

    // ── Create or update subscription ──
    public int save(AiSubscription sub) {
        // A positive id means the row already exists; zero or negative ids insert a new row.
        if (sub.getId() > 0) return update(sub);
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO ai_subscriptions(shop_id,ai_tier,monthly_quota,queries_used," +
                "quota_reset_date,expires_at,is_active) VALUES(?,?,?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, sub.getShopId());
            ps.setString(2, sub.getAiTier().name());
            ps.setInt(3, sub.getMonthlyQuota());
            ps.setInt(4, sub.getQueriesUsed());
            ps.setString(5, sub.getQuotaResetDate());
            ps.setString(6, sub.getExpiresAt());
            ps.setInt(7, sub.isActive() ? 1 : 0);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // The generated key is written back into sub so a later save() takes the update
                // path.
                if (keys.next()) { sub.setId(keys.getInt(1)); return keys.getInt(1); }
            }
        } catch (Exception e) { LOG.warning("save error: " + e.getMessage()); }
        // -1 signals that the insert failed or returned no key.
        return -1;
    }

    private int update(AiSubscription sub) {
        // shop_id is never changed by an update; updated_at uses SQLite's
        // datetime('now','localtime').
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE ai_subscriptions SET ai_tier=?,monthly_quota=?,queries_used=?," +
                "quota_reset_date=?,expires_at=?,is_active=?,updated_at=datetime('now','localtime') " +
                "WHERE id=?")) {
            ps.setString(1, sub.getAiTier().name());
            ps.setInt(2, sub.getMonthlyQuota());
            ps.setInt(3, sub.getQueriesUsed());
            ps.setString(4, sub.getQuotaResetDate());
            ps.setString(5, sub.getExpiresAt());
            ps.setInt(6, sub.isActive() ? 1 : 0);
            ps.setInt(7, sub.getId());
            ps.executeUpdate();
        } catch (Exception e) { LOG.warning("update error: " + e.getMessage()); }
        // Returns the id even when the update threw, so the result does not indicate success.
        return sub.getId();
    }

    // ── Quota enforcement ──
    public boolean consumeQuery(String shopId) { return consumeQuery(shopId, 1); }

    public boolean consumeQuery(String shopId, int cost) {
        AiSubscription sub = findByShopId(shopId);
        if (sub == null) return false;
        // The decision uses the row as just read; the increment below is not conditional on the
        // quota.
        if (sub.isQuotaExceeded()) return false;
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE ai_subscriptions SET queries_used=queries_used+?, " +
                "updated_at=datetime('now','localtime') WHERE id=?")) {
            ps.setInt(1, cost);
            ps.setInt(2, sub.getId());
            ps.executeUpdate();
            return true;
        } catch (Exception e) { LOG.warning("consumeQuery error: " + e.getMessage()); return false; }
    }

    // ── Monthly reset ──
    public void resetMonthlyQuota(String shopId) {
        AiSubscription sub = findByShopId(shopId);
        // Does nothing for shops without a subscription or when the model reports that no reset is
        // due.
        if (sub == null || !sub.needsMonthlyReset()) return;
        // Any day of a month yields the first day of the next month, even the 31st, because
        // plusMonths clamps the day before withDayOfMonth(1) replaces it.
        String nextReset = java.time.LocalDate.now().plusMonths(1)
                .withDayOfMonth(1).toString();
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE ai_subscriptions SET queries_used=0, " +
                "quota_reset_date=?, updated_at=datetime('now','localtime') WHERE id=?")) {
            ps.setString(1, nextReset);
            ps.setInt(2, sub.getId());
            ps.executeUpdate();
            LOG.info("AI quota reset for shop " + shopId + ", next reset: " + nextReset);
        } catch (Exception e) { LOG.warning("resetMonthlyQuota error: " + e.getMessage()); }
    }

    // ── Query logging ──
    public void logQuery(String shopId, int userId, String userRole,
                          String query, String response, int tokensUsed, String format) {
        // Only records the exchange; it neither checks nor consumes quota.
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO ai_query_log(shop_id,user_id,user_role,query_text," +
                "response_text,tokens_used,format) VALUES(?,?,?,?,?,?,?)")) {
            ps.setString(1, shopId);
            ps.setInt(2, userId);
            ps.setString(3, userRole);
            ps.setString(4, query);
            ps.setString(5, response);
            ps.setInt(6, tokensUsed);
            ps.setString(7, format);
            ps.executeUpdate();
        } catch (Exception e) { LOG.warning("logQuery error: " + e.getMessage()); }
    }

    // ── Count AI queries used this month for a shop ──
    public int getMonthlyUsage(String shopId) {
        // yyyy-MM-dd text; compared as text, a created_at of "yyyy-MM-dd HH:mm:ss" on the first
        // day sorts after it, so those rows are included.
        String monthStart = java.time.LocalDate.now().withDayOfMonth(1).toString();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COUNT(*) FROM ai_query_log WHERE shop_id=? AND created_at>=?")) {
            ps.setString(1, shopId);
            ps.setString(2, monthStart);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (Exception e) { LOG.warning("getMonthlyUsage error: " + e.getMessage()); }
        return 0;
    }

    private AiSubscription mapRow(ResultSet rs) throws SQLException {
        AiSubscription sub = new AiSubscription();
        sub.setId(rs.getInt("id"));
        sub.setShopId(rs.getString("shop_id"));
        try {
            // An unknown tier name, or a null one (valueOf throws), falls back to NONE.
            sub.setAiTier(AiSubscription.AiTier.valueOf(rs.getString("ai_tier")));
        } catch (Exception e) { sub.setAiTier(AiSubscription.AiTier.NONE); }
        sub.setMonthlyQuota(rs.getInt("monthly_quota"));
        sub.setQueriesUsed(rs.getInt("queries_used"));
        sub.setQuotaResetDate(rs.getString("quota_reset_date"));
        sub.setExpiresAt(rs.getString("expires_at"));
        // Only 1 maps to true; any other stored value reads as inactive.
        sub.setActive(rs.getInt("is_active") == 1);
        sub.setCreatedAt(rs.getString("created_at"));
        sub.setUpdatedAt(rs.getString("updated_at"));
        return sub;
    }
}
