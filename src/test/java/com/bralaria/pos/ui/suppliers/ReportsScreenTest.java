package com.bralaria.pos.ui.suppliers;

import com.bralaria.pos.Screens;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.model.Supplier;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.SaleService;
import com.bralaria.pos.service.SupplierLedgerService;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Reports screen for a chosen period. */
@ExtendWith(ApplicationExtension.class)
class ReportsScreenTest {

    private Stage stage;

    @BeforeAll
    static void db() {
        Screens.startFx();
        Screens.signInAdmin();
    }

    @Start
    void start(Stage stage) {
        this.stage = stage;
    }

    /** A completed cash sale on {@code sellDate}; each line is {productId, qty, price}. */
    private static void sale(String sellDate, double[]... lines) {
        Sale s = new Sale();
        List<SaleItem> items = new ArrayList<>();
        double total = 0;
        for (double[] l : lines) {
            SaleItem i = new SaleItem();
            i.setProductId((int) l[0]);
            i.setProductName(new ProductService().findProductById((int) l[0]).getNameEn());
            i.setQty(l[1]);
            i.setUnitPrice(l[2]);
            i.setSubtotal(l[1] * l[2]);
            total += l[1] * l[2];
            items.add(i);
        }
        s.setItems(items);
        s.setSubtotal(total);
        s.setGrandTotal(total);
        s.setAmountPaid(total);
        s.setPaymentMethod("CASH");
        s.setServedBy(Data.adminId());
        s.setSellDate(sellDate);
        assertTrue(new SaleService().saveSale(s) > 0);
    }

    @Test
    void aPeriodWithTwoSalesShowsTheirTotalAndTopProduct() {
        int tea = Data.product("Rpt Tea", 50, 100);
        int sugar = Data.product("Rpt Sugar", 50, 150);
        sale("2023-02-10 10:00:00", new double[] {tea, 2, 100});
        sale("2023-02-12 11:30:00", new double[] {sugar, 1, 150}, new double[] {tea, 1, 100});
        sale("2023-03-01 09:00:00", new double[] {sugar, 5, 150}); // outside the period
        // goods and a payment entered late on the period's last day
        Supplier supplier = Data.supplier("Rpt Supplier", null);
        new SupplierLedgerService().recordPurchase(supplier.getId(), 700, "Goods", null, Data.adminId(), "2023-02-28 17:00:00");
        new SupplierLedgerService().recordPayment(supplier.getId(), 250, "Cash", Data.adminId(), "2023-02-28 18:15:00");
        Object ctrl = Screens.show(stage, "Reports.fxml");

        Screens.onFx(() -> {
            ((DatePicker) Ui.field(ctrl, "fromDate")).setValue(LocalDate.of(2023, 2, 1));
            ((DatePicker) Ui.field(ctrl, "toDate")).setValue(LocalDate.of(2023, 2, 28));
            return null;
        });
        Ui.call(ctrl, "loadReport");

        assertEquals("450", Screens.onFx(() -> ((Label) Ui.field(ctrl, "lblTotalSales")).getText()));
        TableView<Object[]> products = Ui.field(ctrl, "productsTable");
        Object[] top = Screens.onFx(() -> products.getItems().get(0));
        assertEquals(new ProductService().findProductById(tea).getNameEn(), top[0]);
        assertEquals("300", Screens.onFx(() -> products.getColumns().get(1).getCellData(0)));
        TableView<Object[]> daily = Ui.field(ctrl, "dailyTable");
        assertEquals(2, Screens.onFx(() -> daily.getItems().size()));
        TableView<Object[]> monthly = Ui.field(ctrl, "monthlyTable");
        List<Object[]> months = Screens.onFx(() -> List.copyOf(monthly.getItems()));
        assertEquals(1, months.size());
        assertEquals("2023-02", months.get(0)[0]);
        assertEquals(450, ((Number) months.get(0)[1]).doubleValue(), 0.001);
        assertEquals("Purchases 700  ·  Paid 250",
                Screens.onFx(() -> ((Label) Ui.field(ctrl, "lblPayableDetail")).getText()));
    }
}
