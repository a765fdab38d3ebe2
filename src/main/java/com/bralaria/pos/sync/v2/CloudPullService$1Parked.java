package com.bralaria.pos.sync.v2;

/**
 * A pulled change held back for later: target table, row key,
 * operation and the raw JSON payload.
 */
record Parked(String table, String rowPk, String op, String json) {}
