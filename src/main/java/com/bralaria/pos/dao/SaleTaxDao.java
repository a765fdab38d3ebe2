package com.bralaria.pos.dao;

import com.bralaria.pos.model.SaleTaxLine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Persists itemized per-sale tax lines into {@code sale_taxes}.
 * Tax name and rate are stored with each line.
 */
public class SaleTaxDao {
    private static final Logger LOG = Logger.getLogger(SaleTaxDao.class.getName());

    private Connection conn() { return DatabaseManager.getInstance().getConnection(); }

    /** Insert all lines for a sale as one batch (no-op if null or empty). */
    public void insertAll(int saleId, List<SaleTaxLine> lines) {
        // Null or empty input writes nothing.
        if (lines == null || lines.isEmpty()) return;
        String sql = "INSERT INTO sale_taxes(sale_id, tax_id, tax_name, rate_type, " +
                     "rate_value, amount, display_order) VALUES(?,?,?,?,?,?,?)";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            for (SaleTaxLine ln : lines) {
                ps.setInt(1, saleId);
                if (ln.getTaxId() != null) ps.setInt(2, ln.getTaxId());
                else ps.setNull(2, Types.INTEGER);
                ps.setString(3, ln.getTaxName());
                ps.setString(4, ln.getRateType());
                ps.setDouble(5, ln.getRateValue());
                ps.setDouble(6, ln.getAmount());
                ps.setInt(7, ln.getDisplayOrder());
                ps.addBatch();
            }
            // Failures are logged and rethrown unchecked, so the caller can tell that tax lines
            // went missing. Whether the batch joins an open transaction depends on the shared
            // connection's state.
            ps.executeBatch();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to insert sale_taxes for sale " + saleId, e);
            throw new RuntimeException("Failed to insert sale_taxes for sale " + saleId, e);
        }
    }

    /** All tax lines for a sale, ordered for rendering. */
    public List<SaleTaxLine> listBySale(int saleId) {
        List<SaleTaxLine> list = new ArrayList<>();
        // Ties on display_order fall back to insertion order by id.
        String sql = "SELECT * FROM sale_taxes WHERE sale_id=? ORDER BY display_order, id";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setInt(1, saleId);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) list.add(map(rs)); }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to list sale_taxes for " + saleId, e);
        }
        return list;
    }

    public void deleteBySale(int saleId) {
        try (PreparedStatement ps = conn().prepareStatement(
                "DELETE FROM sale_taxes WHERE sale_id=?")) {
            ps.setInt(1, saleId); ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to delete sale_taxes for sale " + saleId, e);
        }
    }

    private SaleTaxLine map(ResultSet rs) throws SQLException {
        SaleTaxLine ln = new SaleTaxLine();
        ln.setId(rs.getInt("id"));
        ln.setSaleId(rs.getInt("sale_id"));
        // A NULL tax_id maps to null rather than 0.
        int tid = rs.getInt("tax_id"); ln.setTaxId(rs.wasNull() ? null : tid);
        ln.setTaxName(rs.getString("tax_name"));
        ln.setRateType(rs.getString("rate_type"));
        ln.setRateValue(rs.getDouble("rate_value"));
        ln.setAmount(rs.getDouble("amount"));
        ln.setDisplayOrder(rs.getInt("display_order"));
        return ln;
    }
}
