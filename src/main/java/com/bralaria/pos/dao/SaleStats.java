/*
 * Holds aggregated sales figures as public mutable fields; empty() returns an instance whose
 * counts and amounts are all zero.
 */
package com.bralaria.pos.dao;

/** Aggregated sales figures. */
public class SaleStats {
    public int    count;
    public double totalSales;
    public double cashCollected;
    public double creditOutstanding;
    public double partialPaid;
    public double partialDue;
    public double totalReturned;
    public double netSales;
    public int    belowStockCount;

    public static SaleStats empty() { return new SaleStats(); }
}
