-- ============================================================================
-- BillKaro base schema (SQLite)
--
-- Run by DatabaseManager.runBaseSchema() on every start: the file is cut on
-- every semicolon after whole-line comments are removed, so statements here
-- hold no semicolon inside strings, no trigger bodies and no trailing
-- comments. Every statement is idempotent (IF NOT EXISTS, INSERT OR IGNORE,
-- ALTER TABLE ADD COLUMN whose "duplicate column name" error is skipped).
--
-- Timestamps are TEXT in local time, 'yyyy-MM-dd HH:mm:ss', the format of
-- datetime('now','localtime') that the DAOs write and compare against.
-- Plain dates (order_date, expense_date, due_date ...) are 'yyyy-MM-dd'.
--
-- Every synced table (MySqlSyncService.getSyncTables) keys on id, except
-- settings (key) and schema_migrations (version), and has updated_at for the
-- change-capture triggers. last_modified_by_machine is added at run time by
-- V2SyncBootstrap.
-- ============================================================================


-- ─── Settings ───────────────────────────────────────────────────────────────

CREATE TABLE IF NOT EXISTS settings (
    key         TEXT PRIMARY KEY,
    value       TEXT,
    updated_at  TEXT
);

CREATE TABLE IF NOT EXISTS schema_migrations (
    version     INTEGER PRIMARY KEY,
    description TEXT,
    applied_at  TEXT DEFAULT (datetime('now','localtime')),
    updated_at  TEXT
);


-- ─── Roles, permissions, users ──────────────────────────────────────────────

CREATE TABLE IF NOT EXISTS roles (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    name        TEXT NOT NULL UNIQUE,
    description TEXT,
    is_system   INTEGER NOT NULL DEFAULT 0,
    is_active   INTEGER NOT NULL DEFAULT 1,
    created_at  TEXT DEFAULT (datetime('now','localtime')),
    updated_at  TEXT
);

CREATE TABLE IF NOT EXISTS role_permissions (
    id             INTEGER PRIMARY KEY AUTOINCREMENT,
    role_id        INTEGER NOT NULL REFERENCES roles(id) ON DELETE CASCADE,
    permission_key TEXT NOT NULL,
    granted        INTEGER NOT NULL DEFAULT 0,
    created_at     TEXT DEFAULT (datetime('now','localtime')),
    updated_at     TEXT,
    UNIQUE(role_id, permission_key)
);

CREATE TABLE IF NOT EXISTS users (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    username      TEXT NOT NULL UNIQUE,
    password_hash TEXT NOT NULL,
    full_name     TEXT,
    email         TEXT,
    role          TEXT NOT NULL DEFAULT 'OPERATOR',
    role_id       INTEGER,
    is_active     INTEGER NOT NULL DEFAULT 1,
    created_at    TEXT DEFAULT (datetime('now','localtime')),
    updated_at    TEXT
);


-- ─── Catalogue ──────────────────────────────────────────────────────────────

CREATE TABLE IF NOT EXISTS categories (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    name_en     TEXT NOT NULL,
    name_sd     TEXT,
    name_ur     TEXT,
    color_hex   TEXT,
    is_active   INTEGER NOT NULL DEFAULT 1,
    sort_order  INTEGER NOT NULL DEFAULT 0,
    created_at  TEXT DEFAULT (datetime('now','localtime')),
    updated_at  TEXT
);

CREATE TABLE IF NOT EXISTS products (
    id                  INTEGER PRIMARY KEY AUTOINCREMENT,
    product_code        TEXT,
    sku                 TEXT,
    barcode             TEXT,
    vendor_sku          TEXT,
    name_en             TEXT NOT NULL,
    name_sd             TEXT,
    name_ur             TEXT,
    category_id         INTEGER,
    brand               TEXT,
    unit                TEXT,
    purchase_price      REAL NOT NULL DEFAULT 0,
    selling_price       REAL NOT NULL DEFAULT 0,
    wholesale_price     REAL,
    mrp                 REAL,
    stock_qty           REAL NOT NULL DEFAULT 0,
    opening_stock       REAL,
    reorder_level       REAL NOT NULL DEFAULT 0,
    description         TEXT,
    invoice_number      TEXT,
    batch_number        TEXT,
    mfg_date            TEXT,
    expiry_date         TEXT,
    expiry_alert_months INTEGER NOT NULL DEFAULT 3,
    allow_advance_sale  INTEGER NOT NULL DEFAULT 0,
    is_active           INTEGER NOT NULL DEFAULT 1,
    created_by          INTEGER,
    updated_by          INTEGER,
    created_at          TEXT DEFAULT (datetime('now','localtime')),
    updated_at          TEXT
);

CREATE TABLE IF NOT EXISTS product_units (
    id                 INTEGER PRIMARY KEY AUTOINCREMENT,
    product_id         INTEGER NOT NULL REFERENCES products(id) ON DELETE CASCADE,
    unit_name          TEXT NOT NULL,
    conversion_to_base REAL NOT NULL DEFAULT 1,
    selling_price      REAL NOT NULL DEFAULT 0,
    wholesale_price    REAL,
    barcode            TEXT,
    is_base            INTEGER NOT NULL DEFAULT 0,
    sort_order         INTEGER NOT NULL DEFAULT 0,
    is_active          INTEGER NOT NULL DEFAULT 1,
    created_at         TEXT DEFAULT (datetime('now','localtime')),
    updated_at         TEXT
);

CREATE TABLE IF NOT EXISTS product_batches (
    id              INTEGER PRIMARY KEY AUTOINCREMENT,
    product_id      INTEGER NOT NULL REFERENCES products(id) ON DELETE CASCADE,
    supplier_id     INTEGER REFERENCES suppliers(id),
    po_id           INTEGER,
    batch_number    TEXT,
    quantity        REAL NOT NULL DEFAULT 0,
    purchase_price  REAL,
    mfg_date        TEXT,
    expiry_date     TEXT,
    created_at      TEXT DEFAULT (datetime('now','localtime')),
    updated_at      TEXT
);

CREATE TABLE IF NOT EXISTS product_stock_alerts (
    id               INTEGER PRIMARY KEY AUTOINCREMENT,
    product_id       INTEGER NOT NULL UNIQUE REFERENCES products(id) ON DELETE CASCADE,
    threshold        REAL NOT NULL DEFAULT 0,
    alert_email      TEXT,
    is_active        INTEGER NOT NULL DEFAULT 1,
    last_notified_at TEXT,
    created_at       TEXT DEFAULT (datetime('now','localtime')),
    updated_at       TEXT
);


-- ─── Warehouses and stock ───────────────────────────────────────────────────

CREATE TABLE IF NOT EXISTS warehouses (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    name        TEXT NOT NULL,
    is_active   INTEGER NOT NULL DEFAULT 1,
    sort_order  INTEGER NOT NULL DEFAULT 0,
    created_at  TEXT DEFAULT (datetime('now','localtime')),
    updated_at  TEXT
);

CREATE TABLE IF NOT EXISTS warehouse_stock (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    product_id   INTEGER NOT NULL REFERENCES products(id) ON DELETE CASCADE,
    warehouse_id INTEGER NOT NULL REFERENCES warehouses(id) ON DELETE CASCADE,
    quantity     REAL NOT NULL DEFAULT 0,
    opening_qty  REAL,
    created_at   TEXT DEFAULT (datetime('now','localtime')),
    updated_at   TEXT,
    UNIQUE(product_id, warehouse_id)
);

CREATE TABLE IF NOT EXISTS stock_movements (
    id             INTEGER PRIMARY KEY AUTOINCREMENT,
    product_id     INTEGER NOT NULL,
    movement_type  TEXT NOT NULL,
    quantity       REAL NOT NULL DEFAULT 0,
    reference_id   INTEGER,
    reference_type TEXT,
    reason         TEXT,
    performed_by   INTEGER,
    warehouse_id   INTEGER DEFAULT 1,
    created_at     TEXT DEFAULT (datetime('now','localtime')),
    updated_at     TEXT
);

CREATE TABLE IF NOT EXISTS stock_transfers (
    id                INTEGER PRIMARY KEY AUTOINCREMENT,
    transfer_number   TEXT NOT NULL,
    product_id        INTEGER NOT NULL,
    from_warehouse_id INTEGER NOT NULL,
    to_warehouse_id   INTEGER NOT NULL,
    quantity          REAL NOT NULL DEFAULT 0,
    reason            TEXT,
    performed_by      INTEGER,
    created_at        TEXT DEFAULT (datetime('now','localtime')),
    updated_at        TEXT
);


-- ─── Parties ────────────────────────────────────────────────────────────────

CREATE TABLE IF NOT EXISTS customers (
    id                 INTEGER PRIMARY KEY AUTOINCREMENT,
    name               TEXT NOT NULL,
    phone              TEXT,
    address            TEXT,
    credit_limit       REAL NOT NULL DEFAULT 0,
    credit_balance     REAL NOT NULL DEFAULT 0,
    notes              TEXT,
    is_active          INTEGER NOT NULL DEFAULT 1,
    linked_supplier_id INTEGER,
    created_by         INTEGER,
    updated_by         INTEGER,
    created_at         TEXT DEFAULT (datetime('now','localtime')),
    updated_at         TEXT
);

CREATE TABLE IF NOT EXISTS suppliers (
    id             INTEGER PRIMARY KEY AUTOINCREMENT,
    name           TEXT NOT NULL,
    phone          TEXT,
    email          TEXT,
    address        TEXT,
    contact_person TEXT,
    notes          TEXT,
    is_active      INTEGER NOT NULL DEFAULT 1,
    ledger_balance REAL NOT NULL DEFAULT 0,
    created_by     INTEGER,
    updated_by     INTEGER,
    created_at     TEXT DEFAULT (datetime('now','localtime')),
    updated_at     TEXT
);


-- ─── Purchasing ─────────────────────────────────────────────────────────────

CREATE TABLE IF NOT EXISTS purchase_orders (
    id             INTEGER PRIMARY KEY AUTOINCREMENT,
    po_number      TEXT NOT NULL,
    supplier_id    INTEGER,
    customer_id    INTEGER,
    order_date     TEXT,
    expected_date  TEXT,
    received_date  TEXT,
    status         TEXT NOT NULL DEFAULT 'PENDING',
    total_amount   REAL NOT NULL DEFAULT 0,
    total_returned REAL NOT NULL DEFAULT 0,
    invoice_number TEXT,
    notes          TEXT,
    created_by     INTEGER,
    updated_by     INTEGER,
    created_at     TEXT DEFAULT (datetime('now','localtime')),
    updated_at     TEXT
);

CREATE TABLE IF NOT EXISTS purchase_order_items (
    id                INTEGER PRIMARY KEY AUTOINCREMENT,
    po_id             INTEGER NOT NULL REFERENCES purchase_orders(id) ON DELETE CASCADE,
    product_id        INTEGER NOT NULL,
    qty_ordered       REAL NOT NULL DEFAULT 0,
    qty_received      REAL NOT NULL DEFAULT 0,
    unit_price        REAL NOT NULL DEFAULT 0,
    discount_pct      REAL NOT NULL DEFAULT 0,
    mrp               REAL,
    wholesale_price   REAL,
    batch_number      TEXT,
    mfg_date          TEXT,
    expiry_date       TEXT,
    description       TEXT,
    unit_id           INTEGER,
    conversion_factor REAL NOT NULL DEFAULT 1,
    updated_by        INTEGER,
    created_at        TEXT DEFAULT (datetime('now','localtime')),
    updated_at        TEXT
);

CREATE TABLE IF NOT EXISTS supplier_returns (
    id               INTEGER PRIMARY KEY AUTOINCREMENT,
    original_po_id   INTEGER,
    supplier_id      INTEGER,
    return_type      TEXT,
    return_number    TEXT NOT NULL,
    return_date      TEXT DEFAULT (datetime('now','localtime')),
    reason           TEXT,
    notes            TEXT,
    total_value      REAL NOT NULL DEFAULT 0,
    deduction_pct    REAL NOT NULL DEFAULT 0,
    deduction_amount REAL NOT NULL DEFAULT 0,
    net_refund       REAL NOT NULL DEFAULT 0,
    processed_by     INTEGER,
    created_at       TEXT DEFAULT (datetime('now','localtime')),
    updated_at       TEXT
);

CREATE TABLE IF NOT EXISTS supplier_return_items (
    id                INTEGER PRIMARY KEY AUTOINCREMENT,
    return_id         INTEGER NOT NULL REFERENCES supplier_returns(id) ON DELETE CASCADE,
    po_item_id        INTEGER,
    product_id        INTEGER NOT NULL,
    product_name      TEXT,
    unit              TEXT,
    qty_returned      REAL NOT NULL DEFAULT 0,
    unit_price        REAL NOT NULL DEFAULT 0,
    subtotal          REAL NOT NULL DEFAULT 0,
    unit_id           INTEGER,
    conversion_factor REAL NOT NULL DEFAULT 1,
    created_at        TEXT DEFAULT (datetime('now','localtime')),
    updated_at        TEXT
);


-- ─── Sales ──────────────────────────────────────────────────────────────────

CREATE TABLE IF NOT EXISTS taxes (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    name          TEXT NOT NULL,
    rate_type     TEXT NOT NULL DEFAULT 'PERCENT',
    rate_value    REAL NOT NULL DEFAULT 0,
    display_order INTEGER NOT NULL DEFAULT 0,
    is_active     INTEGER NOT NULL DEFAULT 1,
    created_by    INTEGER,
    updated_by    INTEGER,
    created_at    TEXT DEFAULT (datetime('now','localtime')),
    updated_at    TEXT
);

CREATE TABLE IF NOT EXISTS sales (
    id                     INTEGER PRIMARY KEY AUTOINCREMENT,
    sale_number            TEXT NOT NULL,
    customer_id            INTEGER,
    customer_name          TEXT,
    sale_date              TEXT DEFAULT (datetime('now','localtime')),
    sell_date              TEXT,
    subtotal               REAL NOT NULL DEFAULT 0,
    discount_pct           REAL NOT NULL DEFAULT 0,
    discount_flat          REAL NOT NULL DEFAULT 0,
    tax_pct                REAL NOT NULL DEFAULT 0,
    tax_amount             REAL NOT NULL DEFAULT 0,
    grand_total            REAL NOT NULL DEFAULT 0,
    amount_paid            REAL NOT NULL DEFAULT 0,
    change_returned        REAL NOT NULL DEFAULT 0,
    total_returned         REAL NOT NULL DEFAULT 0,
    total_exchanged        REAL NOT NULL DEFAULT 0,
    payment_method         TEXT,
    payment_channel        TEXT,
    payment_channel_detail TEXT,
    status                 TEXT NOT NULL DEFAULT 'COMPLETED',
    void_reason            TEXT,
    has_advance_items      INTEGER NOT NULL DEFAULT 0,
    sold_below_stock       INTEGER NOT NULL DEFAULT 0,
    served_by              INTEGER,
    notes                  TEXT,
    created_at             TEXT DEFAULT (datetime('now','localtime')),
    updated_at             TEXT
);

CREATE TABLE IF NOT EXISTS sale_items (
    id                 INTEGER PRIMARY KEY AUTOINCREMENT,
    sale_id            INTEGER NOT NULL REFERENCES sales(id) ON DELETE CASCADE,
    product_id         INTEGER NOT NULL,
    product_name       TEXT,
    unit               TEXT,
    qty                REAL NOT NULL DEFAULT 0,
    unit_price         REAL NOT NULL DEFAULT 0,
    discount_pct       REAL NOT NULL DEFAULT 0,
    discount_flat      REAL NOT NULL DEFAULT 0,
    mrp_at_sale        REAL,
    subtotal           REAL NOT NULL DEFAULT 0,
    purchase_price     REAL NOT NULL DEFAULT 0,
    is_advance         INTEGER NOT NULL DEFAULT 0,
    fulfillment_status TEXT DEFAULT 'NA',
    fulfilled_qty      REAL NOT NULL DEFAULT 0,
    unit_id            INTEGER,
    conversion_factor  REAL NOT NULL DEFAULT 1,
    created_at         TEXT DEFAULT (datetime('now','localtime')),
    updated_at         TEXT
);

CREATE TABLE IF NOT EXISTS sale_taxes (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    sale_id       INTEGER NOT NULL REFERENCES sales(id) ON DELETE CASCADE,
    tax_id        INTEGER,
    tax_name      TEXT,
    rate_type     TEXT,
    rate_value    REAL NOT NULL DEFAULT 0,
    amount        REAL NOT NULL DEFAULT 0,
    display_order INTEGER NOT NULL DEFAULT 0,
    created_at    TEXT DEFAULT (datetime('now','localtime')),
    updated_at    TEXT
);

CREATE TABLE IF NOT EXISTS sale_returns (
    id               INTEGER PRIMARY KEY AUTOINCREMENT,
    original_sale_id INTEGER,
    customer_id      INTEGER,
    return_type      TEXT,
    return_number    TEXT NOT NULL,
    return_date      TEXT DEFAULT (datetime('now','localtime')),
    reason           TEXT,
    notes            TEXT,
    total_refund     REAL NOT NULL DEFAULT 0,
    processed_by     INTEGER,
    created_at       TEXT DEFAULT (datetime('now','localtime')),
    updated_at       TEXT
);

CREATE TABLE IF NOT EXISTS sale_return_items (
    id                INTEGER PRIMARY KEY AUTOINCREMENT,
    return_id         INTEGER NOT NULL REFERENCES sale_returns(id) ON DELETE CASCADE,
    sale_item_id      INTEGER,
    product_id        INTEGER NOT NULL,
    product_name      TEXT,
    unit              TEXT,
    qty_returned      REAL NOT NULL DEFAULT 0,
    unit_price        REAL NOT NULL DEFAULT 0,
    discount_pct      REAL NOT NULL DEFAULT 0,
    purchase_price    REAL NOT NULL DEFAULT 0,
    subtotal          REAL NOT NULL DEFAULT 0,
    unit_id           INTEGER,
    conversion_factor REAL NOT NULL DEFAULT 1,
    created_at        TEXT DEFAULT (datetime('now','localtime')),
    updated_at        TEXT
);

CREATE TABLE IF NOT EXISTS sale_exchanges (
    id               INTEGER PRIMARY KEY AUTOINCREMENT,
    original_sale_id INTEGER NOT NULL,
    exchange_number  TEXT NOT NULL,
    exchange_date    TEXT DEFAULT (datetime('now','localtime')),
    reason           TEXT,
    notes            TEXT,
    returned_total   REAL NOT NULL DEFAULT 0,
    new_total        REAL NOT NULL DEFAULT 0,
    difference       REAL NOT NULL DEFAULT 0,
    amount_paid      REAL NOT NULL DEFAULT 0,
    payment_method   TEXT,
    processed_by     INTEGER,
    created_at       TEXT DEFAULT (datetime('now','localtime')),
    updated_at       TEXT
);

CREATE TABLE IF NOT EXISTS sale_exchange_items (
    id             INTEGER PRIMARY KEY AUTOINCREMENT,
    exchange_id    INTEGER NOT NULL REFERENCES sale_exchanges(id) ON DELETE CASCADE,
    item_type      TEXT NOT NULL,
    sale_item_id   INTEGER,
    product_id     INTEGER NOT NULL,
    product_name   TEXT,
    unit           TEXT,
    qty            REAL NOT NULL DEFAULT 0,
    unit_price     REAL NOT NULL DEFAULT 0,
    purchase_price REAL NOT NULL DEFAULT 0,
    subtotal       REAL NOT NULL DEFAULT 0,
    created_at     TEXT DEFAULT (datetime('now','localtime')),
    updated_at     TEXT
);

CREATE TABLE IF NOT EXISTS sale_orders (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    so_number     TEXT NOT NULL,
    customer_id   INTEGER,
    customer_name TEXT,
    order_date    TEXT,
    expected_date TEXT,
    status        TEXT NOT NULL DEFAULT 'PENDING',
    total_amount  REAL NOT NULL DEFAULT 0,
    notes         TEXT,
    sale_id       INTEGER,
    created_by    INTEGER,
    updated_by    INTEGER,
    created_at    TEXT DEFAULT (datetime('now','localtime')),
    updated_at    TEXT
);

CREATE TABLE IF NOT EXISTS sale_order_items (
    id                INTEGER PRIMARY KEY AUTOINCREMENT,
    sale_order_id     INTEGER NOT NULL REFERENCES sale_orders(id) ON DELETE CASCADE,
    product_id        INTEGER NOT NULL,
    product_name      TEXT,
    unit              TEXT,
    qty_ordered       REAL NOT NULL DEFAULT 0,
    unit_price        REAL NOT NULL DEFAULT 0,
    subtotal          REAL NOT NULL DEFAULT 0,
    unit_id           INTEGER,
    conversion_factor REAL NOT NULL DEFAULT 1,
    created_at        TEXT DEFAULT (datetime('now','localtime')),
    updated_at        TEXT
);


-- ─── Ledgers (khata) ────────────────────────────────────────────────────────

CREATE TABLE IF NOT EXISTS credit_transactions (
    id               INTEGER PRIMARY KEY AUTOINCREMENT,
    customer_id      INTEGER NOT NULL REFERENCES customers(id),
    type             TEXT NOT NULL,
    amount           REAL NOT NULL DEFAULT 0,
    balance_after    REAL NOT NULL DEFAULT 0,
    description      TEXT,
    notes            TEXT,
    sale_id          INTEGER,
    invoice_number   TEXT,
    batch_number     TEXT,
    transaction_date TEXT DEFAULT (datetime('now','localtime')),
    created_by       INTEGER,
    updated_by       INTEGER,
    created_at       TEXT DEFAULT (datetime('now','localtime')),
    updated_at       TEXT
);

CREATE TABLE IF NOT EXISTS supplier_ledger (
    id                INTEGER PRIMARY KEY AUTOINCREMENT,
    supplier_id       INTEGER NOT NULL REFERENCES suppliers(id),
    type              TEXT NOT NULL,
    amount            REAL NOT NULL DEFAULT 0,
    balance_after     REAL NOT NULL DEFAULT 0,
    description       TEXT,
    notes             TEXT,
    purchase_order_id INTEGER,
    invoice_number    TEXT,
    batch_number      TEXT,
    transaction_date  TEXT DEFAULT (datetime('now','localtime')),
    created_by        INTEGER,
    updated_by        INTEGER,
    created_at        TEXT DEFAULT (datetime('now','localtime')),
    updated_at        TEXT
);


-- ─── Installments ───────────────────────────────────────────────────────────

CREATE TABLE IF NOT EXISTS installment_plans (
    id               INTEGER PRIMARY KEY AUTOINCREMENT,
    sale_id          INTEGER,
    customer_id      INTEGER NOT NULL,
    plan_number      TEXT NOT NULL,
    total_amount     REAL NOT NULL DEFAULT 0,
    down_payment     REAL NOT NULL DEFAULT 0,
    num_installments INTEGER NOT NULL DEFAULT 1,
    frequency        TEXT,
    start_date       TEXT,
    status           TEXT NOT NULL DEFAULT 'ACTIVE',
    notes            TEXT,
    created_by       INTEGER,
    updated_by       INTEGER,
    created_at       TEXT DEFAULT (datetime('now','localtime')),
    updated_at       TEXT
);

CREATE TABLE IF NOT EXISTS installment_schedule (
    id              INTEGER PRIMARY KEY AUTOINCREMENT,
    plan_id         INTEGER NOT NULL REFERENCES installment_plans(id) ON DELETE CASCADE,
    seq             INTEGER NOT NULL,
    due_date        TEXT,
    expected_amount REAL NOT NULL DEFAULT 0,
    paid_amount     REAL NOT NULL DEFAULT 0,
    status          TEXT NOT NULL DEFAULT 'PENDING',
    paid_date       TEXT,
    notes           TEXT,
    created_at      TEXT DEFAULT (datetime('now','localtime')),
    updated_at      TEXT
);

CREATE TABLE IF NOT EXISTS installment_payments (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    schedule_id  INTEGER NOT NULL REFERENCES installment_schedule(id) ON DELETE CASCADE,
    plan_id      INTEGER NOT NULL REFERENCES installment_plans(id) ON DELETE CASCADE,
    credit_tx_id INTEGER,
    amount       REAL NOT NULL DEFAULT 0,
    allocated_by INTEGER,
    allocated_at TEXT DEFAULT (datetime('now','localtime')),
    created_at   TEXT DEFAULT (datetime('now','localtime')),
    updated_at   TEXT
);


-- ─── Expenses ───────────────────────────────────────────────────────────────

CREATE TABLE IF NOT EXISTS expenses (
    id             INTEGER PRIMARY KEY AUTOINCREMENT,
    title          TEXT NOT NULL,
    category       TEXT,
    amount         REAL NOT NULL DEFAULT 0,
    status         TEXT NOT NULL DEFAULT 'PENDING',
    payment_method TEXT,
    expense_date   TEXT,
    notes          TEXT,
    created_by     INTEGER,
    updated_by     INTEGER,
    created_at     TEXT DEFAULT (datetime('now','localtime')),
    updated_at     TEXT
);


-- ─── AI assistant ───────────────────────────────────────────────────────────

CREATE TABLE IF NOT EXISTS ai_subscriptions (
    id               INTEGER PRIMARY KEY AUTOINCREMENT,
    shop_id          TEXT,
    ai_tier          TEXT,
    monthly_quota    INTEGER NOT NULL DEFAULT 0,
    queries_used     INTEGER NOT NULL DEFAULT 0,
    quota_reset_date TEXT,
    expires_at       TEXT,
    is_active        INTEGER NOT NULL DEFAULT 1,
    created_at       TEXT DEFAULT (datetime('now','localtime')),
    updated_at       TEXT
);

CREATE TABLE IF NOT EXISTS ai_query_log (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    shop_id       TEXT,
    user_id       INTEGER,
    user_role     TEXT,
    query_text    TEXT,
    response_text TEXT,
    tokens_used   INTEGER NOT NULL DEFAULT 0,
    format        TEXT,
    created_at    TEXT DEFAULT (datetime('now','localtime')),
    updated_at    TEXT
);

CREATE TABLE IF NOT EXISTS ai_product_config (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    config_key   TEXT NOT NULL UNIQUE,
    config_value TEXT,
    created_at   TEXT DEFAULT (datetime('now','localtime')),
    updated_at   TEXT
);


-- ─── Admin audit (local only, not synced) ───────────────────────────────────

CREATE TABLE IF NOT EXISTS admin_audit_log (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    admin_user   TEXT,
    action       TEXT,
    details      TEXT,
    machine_info TEXT,
    created_at   TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE IF NOT EXISTS admin_access_log (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    username     TEXT,
    success      INTEGER NOT NULL DEFAULT 0,
    machine_info TEXT,
    created_at   TEXT DEFAULT (datetime('now','localtime'))
);


-- ─── Sync state (local only, not synced) ────────────────────────────────────

-- Per-table cursors: last_sync_at / records_synced / last_max_id for the
-- MySQL mirror, last_pulled_at for Cloud Sync v2.
CREATE TABLE IF NOT EXISTS _sync_state (
    table_name     TEXT PRIMARY KEY,
    last_sync_at   TEXT,
    records_synced INTEGER NOT NULL DEFAULT 0,
    last_max_id    INTEGER NOT NULL DEFAULT 0,
    last_pulled_at TEXT
);

-- Tombstones written by the delete capture triggers.
CREATE TABLE IF NOT EXISTS _deleted_rows (
    id                 INTEGER PRIMARY KEY AUTOINCREMENT,
    table_name         TEXT NOT NULL,
    row_id             TEXT NOT NULL,
    pk_column          TEXT NOT NULL DEFAULT 'id',
    deleted_by_machine TEXT,
    deleted_at         TEXT DEFAULT (datetime('now','localtime')),
    synced_at          TEXT
);

-- Rows waiting for the v2 push, at most one per table and key.
CREATE TABLE IF NOT EXISTS _sync_outbox (
    seq        INTEGER PRIMARY KEY AUTOINCREMENT,
    table_name TEXT NOT NULL,
    row_pk     TEXT NOT NULL,
    origin     TEXT NOT NULL DEFAULT 'local',
    queued_at  TEXT DEFAULT (strftime('%Y-%m-%d %H:%M:%f','now','localtime')),
    UNIQUE(table_name, row_pk)
);

CREATE TABLE IF NOT EXISTS _sync_meta (
    key   TEXT PRIMARY KEY,
    value TEXT
);

CREATE TABLE IF NOT EXISTS _sync_dirty (
    id    INTEGER PRIMARY KEY,
    dirty INTEGER NOT NULL DEFAULT 0
);

-- Pulled changes parked for a later retry.
CREATE TABLE IF NOT EXISTS _sync_retry (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    table_name TEXT NOT NULL,
    row_pk     TEXT NOT NULL,
    op         TEXT,
    payload    TEXT,
    attempts   INTEGER NOT NULL DEFAULT 0,
    last_error TEXT,
    created_at TEXT DEFAULT (datetime('now','localtime')),
    updated_at TEXT,
    UNIQUE(table_name, row_pk)
);

-- Id band of this machine: disabled (base 0) until v2 sync activates it.
CREATE TABLE IF NOT EXISTS _id_band (
    id      INTEGER PRIMARY KEY,
    enabled INTEGER NOT NULL DEFAULT 0,
    base    INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS _id_band_hwm (
    table_name TEXT PRIMARY KEY,
    hwm        INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS _machine_registry (
    machine_code    TEXT PRIMARY KEY,
    machine_id_hash TEXT,
    is_self         INTEGER NOT NULL DEFAULT 0,
    first_seen      TEXT DEFAULT (datetime('now','localtime')),
    last_seen       TEXT
);

CREATE TABLE IF NOT EXISTS _conflict_log (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    table_name    TEXT NOT NULL,
    row_pk        TEXT,
    field_name    TEXT,
    local_value   TEXT,
    cloud_value   TEXT,
    local_machine TEXT,
    cloud_machine TEXT,
    resolution    TEXT,
    detected_at   TEXT DEFAULT (datetime('now','localtime')),
    resolved_by   TEXT,
    resolved_at   TEXT
);

CREATE TABLE IF NOT EXISTS _stock_reconciliation_queue (
    id               INTEGER PRIMARY KEY AUTOINCREMENT,
    product_id       INTEGER NOT NULL,
    expected_qty     REAL NOT NULL DEFAULT 0,
    actual_qty       REAL NOT NULL DEFAULT 0,
    delta            REAL NOT NULL DEFAULT 0,
    detected_at      TEXT DEFAULT (datetime('now','localtime')),
    resolved         INTEGER NOT NULL DEFAULT 0,
    resolved_at      TEXT,
    resolved_by      TEXT,
    resolution_notes TEXT
);


-- ─── Columns added after the first release ──────────────────────────────────
-- Databases created by an older version (or loaded from an older backup) get
-- these columns here. On a current database each line fails with "duplicate
-- column name", which the schema runner skips.

ALTER TABLE products ADD COLUMN batch_number TEXT;
ALTER TABLE products ADD COLUMN opening_stock REAL;
ALTER TABLE products ADD COLUMN allow_advance_sale INTEGER NOT NULL DEFAULT 0;
ALTER TABLE sales ADD COLUMN total_returned REAL NOT NULL DEFAULT 0;
ALTER TABLE sales ADD COLUMN total_exchanged REAL NOT NULL DEFAULT 0;
ALTER TABLE sales ADD COLUMN payment_channel TEXT;
ALTER TABLE sales ADD COLUMN payment_channel_detail TEXT;
ALTER TABLE sales ADD COLUMN customer_name TEXT;
ALTER TABLE sales ADD COLUMN sold_below_stock INTEGER NOT NULL DEFAULT 0;
ALTER TABLE sale_items ADD COLUMN unit_id INTEGER;
ALTER TABLE sale_items ADD COLUMN conversion_factor REAL NOT NULL DEFAULT 1;
ALTER TABLE credit_transactions ADD COLUMN batch_number TEXT;
ALTER TABLE supplier_ledger ADD COLUMN batch_number TEXT;
ALTER TABLE purchase_orders ADD COLUMN total_returned REAL NOT NULL DEFAULT 0;
ALTER TABLE purchase_order_items ADD COLUMN unit_id INTEGER;
ALTER TABLE purchase_order_items ADD COLUMN conversion_factor REAL NOT NULL DEFAULT 1;
ALTER TABLE warehouses ADD COLUMN is_active INTEGER NOT NULL DEFAULT 1;
ALTER TABLE warehouse_stock ADD COLUMN opening_qty REAL;
ALTER TABLE customers ADD COLUMN linked_supplier_id INTEGER;
ALTER TABLE users ADD COLUMN email TEXT;
ALTER TABLE users ADD COLUMN role_id INTEGER;
ALTER TABLE _sync_state ADD COLUMN last_max_id INTEGER NOT NULL DEFAULT 0;
ALTER TABLE _sync_state ADD COLUMN last_pulled_at TEXT;


-- ─── Indexes ────────────────────────────────────────────────────────────────

CREATE INDEX IF NOT EXISTS idx_product_units_barcode  ON product_units(barcode);
CREATE INDEX IF NOT EXISTS idx_products_barcode        ON products(barcode);
CREATE INDEX IF NOT EXISTS idx_products_vendor_sku     ON products(vendor_sku);
CREATE INDEX IF NOT EXISTS idx_products_sku            ON products(sku);
CREATE INDEX IF NOT EXISTS idx_products_product_code   ON products(product_code);
CREATE INDEX IF NOT EXISTS idx_products_category       ON products(category_id);
CREATE INDEX IF NOT EXISTS idx_product_units_product   ON product_units(product_id);
CREATE INDEX IF NOT EXISTS idx_role_permissions_role   ON role_permissions(role_id);
CREATE INDEX IF NOT EXISTS idx_users_role_id           ON users(role_id);
CREATE INDEX IF NOT EXISTS idx_sales_sale_date         ON sales(sale_date);
CREATE INDEX IF NOT EXISTS idx_sales_sell_date         ON sales(sell_date);
CREATE INDEX IF NOT EXISTS idx_sales_customer          ON sales(customer_id);
CREATE INDEX IF NOT EXISTS idx_sales_status            ON sales(status);
CREATE INDEX IF NOT EXISTS idx_sale_items_sale         ON sale_items(sale_id);
CREATE INDEX IF NOT EXISTS idx_sale_items_product      ON sale_items(product_id);
CREATE INDEX IF NOT EXISTS idx_sale_taxes_sale         ON sale_taxes(sale_id);
CREATE INDEX IF NOT EXISTS idx_sale_returns_sale       ON sale_returns(original_sale_id);
CREATE INDEX IF NOT EXISTS idx_sale_return_items_ret   ON sale_return_items(return_id);
CREATE INDEX IF NOT EXISTS idx_sale_exchanges_sale     ON sale_exchanges(original_sale_id);
CREATE INDEX IF NOT EXISTS idx_sale_exchange_items_ex  ON sale_exchange_items(exchange_id);
CREATE INDEX IF NOT EXISTS idx_sale_order_items_order  ON sale_order_items(sale_order_id);
CREATE INDEX IF NOT EXISTS idx_po_items_po             ON purchase_order_items(po_id);
CREATE INDEX IF NOT EXISTS idx_po_items_product        ON purchase_order_items(product_id);
CREATE INDEX IF NOT EXISTS idx_purchase_orders_supplier ON purchase_orders(supplier_id);
CREATE INDEX IF NOT EXISTS idx_supplier_returns_po     ON supplier_returns(original_po_id);
CREATE INDEX IF NOT EXISTS idx_supplier_return_items_ret ON supplier_return_items(return_id);
CREATE INDEX IF NOT EXISTS idx_stock_movements_product ON stock_movements(product_id);
CREATE INDEX IF NOT EXISTS idx_stock_movements_ref     ON stock_movements(reference_type, reference_id);
CREATE INDEX IF NOT EXISTS idx_warehouse_stock_wh      ON warehouse_stock(warehouse_id);
CREATE INDEX IF NOT EXISTS idx_credit_tx_customer      ON credit_transactions(customer_id, transaction_date);
CREATE INDEX IF NOT EXISTS idx_credit_tx_sale          ON credit_transactions(sale_id);
CREATE INDEX IF NOT EXISTS idx_supplier_ledger_supplier ON supplier_ledger(supplier_id, transaction_date);
CREATE INDEX IF NOT EXISTS idx_installment_plans_cust  ON installment_plans(customer_id);
CREATE INDEX IF NOT EXISTS idx_installment_sched_plan  ON installment_schedule(plan_id);
CREATE INDEX IF NOT EXISTS idx_installment_pay_plan    ON installment_payments(plan_id);
CREATE INDEX IF NOT EXISTS idx_installment_pay_tx      ON installment_payments(credit_tx_id);
CREATE INDEX IF NOT EXISTS idx_expenses_date           ON expenses(expense_date);
CREATE INDEX IF NOT EXISTS idx_ai_query_log_shop       ON ai_query_log(shop_id, created_at);
CREATE INDEX IF NOT EXISTS idx_deleted_rows_unsynced   ON _deleted_rows(synced_at);
CREATE INDEX IF NOT EXISTS idx_stock_recon_product     ON _stock_reconciliation_queue(product_id, resolved);


-- ─── Seed rows ──────────────────────────────────────────────────────────────

-- Single state rows read and written with WHERE id = 1.
INSERT OR IGNORE INTO _sync_dirty(id, dirty) VALUES (1, 0);
INSERT OR IGNORE INTO _id_band(id, enabled, base) VALUES (1, 0, 0);

-- Default warehouse: id 1 is the warehouse every sale, return and exchange
-- movement is booked against and can never be deleted.
INSERT OR IGNORE INTO warehouses(id, name, is_active, sort_order, updated_at) VALUES (1, 'Main Warehouse', 1, 0, datetime('now','localtime'));

-- Built-in roles (is_system = 1 cannot be deleted).
INSERT OR IGNORE INTO roles(id, name, description, is_system, is_active, updated_at) VALUES (1, 'ADMIN', 'Full access to every screen and feature', 1, 1, datetime('now','localtime'));
INSERT OR IGNORE INTO roles(id, name, description, is_system, is_active, updated_at) VALUES (2, 'MANAGER', 'Day-to-day management without admin settings or ledger corrections', 1, 1, datetime('now','localtime'));
INSERT OR IGNORE INTO roles(id, name, description, is_system, is_active, updated_at) VALUES (3, 'OPERATOR', 'Sales counter: dashboard and POS only', 1, 1, datetime('now','localtime'));

-- Default grants, the same matrix the legacy role-name check applies.
-- INSERT OR IGNORE keeps whatever an admin has saved since, and grants keys
-- added by a later version to the built-in roles.
INSERT OR IGNORE INTO role_permissions(role_id, permission_key, granted, updated_at)
SELECT r.id, k.permission_key, 1, datetime('now','localtime')
FROM roles r,
     (SELECT 'screen.dashboard' AS permission_key
      UNION ALL SELECT 'screen.sales'
      UNION ALL SELECT 'screen.inventory'
      UNION ALL SELECT 'screen.purchase_orders'
      UNION ALL SELECT 'screen.customers'
      UNION ALL SELECT 'screen.suppliers'
      UNION ALL SELECT 'screen.khata'
      UNION ALL SELECT 'screen.credit'
      UNION ALL SELECT 'screen.installments'
      UNION ALL SELECT 'screen.expenses'
      UNION ALL SELECT 'screen.reports'
      UNION ALL SELECT 'screen.sale_orders'
      UNION ALL SELECT 'screen.admin'
      UNION ALL SELECT 'screen.ai'
      UNION ALL SELECT 'screen.license'
      UNION ALL SELECT 'feature.date_edit_sale'
      UNION ALL SELECT 'feature.date_edit_po'
      UNION ALL SELECT 'feature.date_edit_ledger'
      UNION ALL SELECT 'feature.void_sale'
      UNION ALL SELECT 'feature.return_sale'
      UNION ALL SELECT 'feature.exchange_sale'
      UNION ALL SELECT 'feature.fulfill_advance'
      UNION ALL SELECT 'feature.view_revenue'
      UNION ALL SELECT 'feature.view_all_transactions'
      UNION ALL SELECT 'feature.delete_customer'
      UNION ALL SELECT 'feature.delete_supplier'
      UNION ALL SELECT 'feature.close_customer_khata'
      UNION ALL SELECT 'feature.close_supplier_khata'
      UNION ALL SELECT 'feature.edit_khata_entry'
      UNION ALL SELECT 'feature.delete_khata_entry'
      UNION ALL SELECT 'feature.view_ledger_audit'
      UNION ALL SELECT 'feature.manage_installments'
      UNION ALL SELECT 'feature.manage_taxes'
      UNION ALL SELECT 'feature.export_khata'
      UNION ALL SELECT 'feature.export_customers'
      UNION ALL SELECT 'feature.export_suppliers'
      UNION ALL SELECT 'feature.export_sales'
      UNION ALL SELECT 'feature.export_purchase_orders'
      UNION ALL SELECT 'feature.export_reports'
      UNION ALL SELECT 'feature.export_expenses'
      UNION ALL SELECT 'feature.export_credit'
      UNION ALL SELECT 'feature.export_installments') k
WHERE r.name = 'ADMIN'
   OR (r.name = 'MANAGER' AND k.permission_key NOT IN (
        'screen.admin', 'screen.license',
        'feature.date_edit_sale', 'feature.date_edit_po', 'feature.date_edit_ledger',
        'feature.delete_customer', 'feature.delete_supplier',
        'feature.close_customer_khata', 'feature.close_supplier_khata',
        'feature.edit_khata_entry', 'feature.delete_khata_entry'))
   OR (r.name = 'OPERATOR' AND k.permission_key IN ('screen.dashboard', 'screen.sales'));

-- Default admin account admin / admin123, created only while no user exists.
-- password_hash format (UserDao): pbkdf2_sha256$<iterations>$<base64 salt>$<base64 key>,
-- PBKDF2WithHmacSHA256, 256-bit key.
INSERT INTO users(id, username, password_hash, full_name, email, role, role_id, is_active, updated_at)
SELECT 1, 'admin', 'pbkdf2_sha256$100000$9PAPeQNHYFhVFjpnP8OdDw==$IoOvEpH9fxqIbqEnfHSZT7yhdOec3yHFRWf5Vj+7j98=',
       'Administrator', NULL, 'ADMIN', (SELECT id FROM roles WHERE name = 'ADMIN'), 1, datetime('now','localtime')
WHERE NOT EXISTS (SELECT 1 FROM users);

-- Users from before the role table get the role row matching their role name.
UPDATE users SET role_id = (SELECT r.id FROM roles r WHERE r.name = users.role)
WHERE (role_id IS NULL OR role_id = 0)
  AND EXISTS (SELECT 1 FROM roles r WHERE r.name = users.role);
