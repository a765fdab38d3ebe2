/*
 * Creates the database rows the supplier-screen tests start from: suppliers, products, purchase
 * order items and pending purchase orders, with generated names so tests do not collide.
 * Suppliers, products and orders are saved through their services; items are only built. The order
 * helper dates the order today at 09:00 and credits it to the signed-in user, so a user must be
 * signed in before it is called.
 */
package com.bralaria.pos.ui.suppliers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.PurchaseOrder;
import com.bralaria.pos.model.PurchaseOrderItem;
import com.bralaria.pos.model.Supplier;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.PurchaseOrderService;
import com.bralaria.pos.service.SupplierService;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Rows the screen tests start from, with names no other test uses. */
final class Data {

    /**
     * Counter shared by all calls in the JVM; it keeps two names apart even when both are made in
     * the same millisecond.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    private Data() { }

    static String unique(String name) {
        // Name, the clock's last five digits and the counter, e.g. "Ghee 48213-7"; the modulo
        // keeps the middle number at five digits or fewer.
        return name + " " + System.currentTimeMillis() % 100000 + "-" + SEQ.incrementAndGet();
    }

    static int adminId() {
        // Throws NullPointerException if no user is signed in.
        return SessionManager.getInstance().getCurrentUser().getId();
    }

    static Supplier supplier(String name, String notes) {
        Supplier s = new Supplier();
        s.setName(unique(name));
        s.setNotes(notes);
        s.setActive(true);
        new SupplierService().save(s);
        return s;
    }

    static int product(String name, double stock, double price) {
        Product p = new Product();
        p.setNameEn(unique(name));
        p.setActive(true);
        p.setUnit("pcs");
        p.setSellingPrice(price);
        // Purchase price is half the selling price, e.g. 150 gives 75; the id returned by
        // saveProduct is what callers pass around.
        p.setPurchasePrice(price / 2);
        p.setStockQty(stock);
        p.setReorderLevel(1);
        return new ProductService().saveProduct(p);
    }

    static double stock(int productId) {
        return new ProductService().findProductById(productId).getStockQty();
    }

    static PurchaseOrderItem item(int productId, double qty, double price) {
        PurchaseOrderItem i = new PurchaseOrderItem();
        i.setProductId(productId);
        // The name is read back from the stored product so the item carries the same generated
        // name.
        i.setProductName(new ProductService().findProductById(productId).getNameEn());
        i.setQtyOrdered(qty);
        i.setUnitPrice(price);
        // 1.0 means the quantity is in base units; callers set a larger factor for packs.
        i.setConversionFactor(1.0);
        return i;
    }

    /** A pending order dated today, saved as the Create PO dialog hands it to the service. */
    static PurchaseOrder order(Supplier s, PurchaseOrderItem... items) {
        PurchaseOrder po = new PurchaseOrder();
        po.setSupplierId(s.getId());
        po.setOrderDate(LocalDate.now() + " 09:00:00");
        po.setItems(List.of(items));
        // The order total is the sum of its items' subtotals.
        po.setTotalAmount(List.of(items).stream().mapToDouble(PurchaseOrderItem::getSubtotal).sum());
        po.setCreatedBy(adminId());
        new PurchaseOrderService().save(po);
        return po;
    }
}
