package com.bralaria.pos.util;

import com.bralaria.pos.dao.UserDao;
import com.bralaria.pos.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Orientation;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

/**
 * Reusable audit column helper for any TableView.
 *
 * <p>Provides a collapsible audit section (Created/Updated columns + filter controls)
 * that can be toggled with one click. Designed to be dropped into any list screen.
 *
 * <h3>Usage in any FXML controller:</h3>
 * <pre>
 * private AuditColumnHelper&lt;MyEntity&gt; auditHelper;
 *
 * // In initialize():
 * auditHelper = new AuditColumnHelper&lt;&gt;(
 *     e -&gt; e.getCreatedAt(),
 *     e -&gt; e.getCreatedBy(),
 *     e -&gt; e.getUpdatedAt(),
 *     e -&gt; e.getUpdatedBy(),
 *     () -&gt; loadData()  // called on filter change
 * );
 * auditHelper.install(myTableView);
 *
 * // In your filter bar FXML or programmatically:
 * auditHelper.addControls(filterBar);
 *
 * // In your applyFilter():
 * .filtered(item -&gt; auditHelper.matches(item) &amp;&amp; otherFilters())
 * </pre>
 *
 * @param <T> the entity type shown in the table
 */
public class AuditColumnHelper<T> {

    private final Function<T, String> createdAt;
    private final Function<T, String> createdBy;
    private final Function<T, String> updatedAt;
    private final Function<T, String> updatedBy;
    private final Runnable onFilterChange;

    // Installed columns (for hide/show toggle)
    private final List<TableColumn<T, String>[]> installedColumnSets = new ArrayList<>();

    // Listed user name -> username, as stored in createdBy/updatedBy
    private final Map<String, String> usernameByName = new HashMap<>();

    // Controls built by addControls()
    private CheckBox auditToggle;
    private ComboBox<String> userFilter;
    private DatePicker createdFrom;
    private DatePicker createdTo;

    /**
     * @param createdAt getter for created_at timestamp
     * @param createdBy getter for created_by username
     * @param updatedAt getter for updated_at timestamp
     * @param updatedBy getter for updated_by username
     * @param onFilterChange callback when any audit filter changes (typically loadData)
     */
    public AuditColumnHelper(Function<T, String> createdAt,
                             Function<T, String> createdBy,
                             Function<T, String> updatedAt,
                             Function<T, String> updatedBy,
                             Runnable onFilterChange) {
        this.createdAt = createdAt;
        this.createdBy = createdBy;
        this.updatedAt = updatedAt;
        this.updatedBy = updatedBy;
        this.onFilterChange = onFilterChange;
    }

    /**
     * Install hidden audit columns into the table. Call once in initialize().
     */
    public void install(TableView<T> table) {
        TableColumn<T, String> colCreatedAt = new TableColumn<>("Created");
        colCreatedAt.setPrefWidth(120);
        colCreatedAt.setStyle("-fx-font-size:10px;");
        colCreatedAt.setCellValueFactory(d -> new SimpleStringProperty(
                safe(createdAt.apply(d.getValue())).replace("T", " ")));

        TableColumn<T, String> colCreatedBy = new TableColumn<>("By");
        colCreatedBy.setPrefWidth(70);
        colCreatedBy.setStyle("-fx-font-size:10px;");
        colCreatedBy.setCellValueFactory(d -> new SimpleStringProperty(
                safe(createdBy.apply(d.getValue()))));

        TableColumn<T, String> colUpdatedAt = new TableColumn<>("Updated");
        colUpdatedAt.setPrefWidth(120);
        colUpdatedAt.setStyle("-fx-font-size:10px;");
        colUpdatedAt.setCellValueFactory(d -> new SimpleStringProperty(
                safe(updatedAt.apply(d.getValue())).replace("T", " ")));

        TableColumn<T, String> colUpdatedBy = new TableColumn<>("By");
        colUpdatedBy.setPrefWidth(70);
        colUpdatedBy.setStyle("-fx-font-size:10px;");
        colUpdatedBy.setCellValueFactory(d -> new SimpleStringProperty(
                safe(updatedBy.apply(d.getValue()))));

        // Start hidden
        colCreatedAt.setVisible(false);
        colCreatedBy.setVisible(false);
        colUpdatedAt.setVisible(false);
        colUpdatedBy.setVisible(false);

        table.getColumns().addAll(colCreatedAt, colCreatedBy, colUpdatedAt, colUpdatedBy);
        // The raw array creation is needed because Java cannot create generic arrays directly.
        installedColumnSets.add(new TableColumn[]{colCreatedAt, colCreatedBy, colUpdatedAt, colUpdatedBy});
    }

    /**
     * Add the audit toggle + user filter + date range controls to the given filter bar.
     * Call once in initialize() — adds 5 nodes to the HBox.
     */
    public void addControls(HBox filterBar) {
        // Audit toggle checkbox
        auditToggle = new CheckBox("Audit");
        auditToggle.setStyle("-fx-font-size:11px;");
        auditToggle.setTooltip(new Tooltip("Show/hide Created & Updated columns"));
        // This handler reads userFilter, createdFrom and createdTo when it fires, and all three
        // are assigned later in this method before any click can occur.
        auditToggle.setOnAction(e -> {
            boolean show = auditToggle.isSelected();
            for (TableColumn<T, String>[] cols : installedColumnSets) {
                for (TableColumn<T, String> col : cols) {
                    col.setVisible(show);
                }
            }
            userFilter.setVisible(show);
            userFilter.setManaged(show);
            createdFrom.setVisible(show);
            createdFrom.setManaged(show);
            createdTo.setVisible(show);
            createdTo.setManaged(show);
        });

        // User filter
        userFilter = new ComboBox<>();
        userFilter.setPromptText("User");
        userFilter.setPrefWidth(110);
        userFilter.setStyle("-fx-font-size:11px;");
        userFilter.setVisible(false);
        userFilter.setManaged(false);
        userFilter.getItems().add("All Users");
        // Loading users is best effort; on failure the combo offers only "All Users".
        try {
            List<User> users = new UserDao().findAll();
            for (User u : users) {
                // The user's full name is listed when present, otherwise the username, and matches
                // compares this text and the username it stands for to createdBy and updatedBy.
                String name = u.getFullName() != null && !u.getFullName().isBlank()
                        ? u.getFullName() : u.getUsername();
                userFilter.getItems().add(name);
                usernameByName.put(name, u.getUsername());
            }
        } catch (Exception ignored) {}
        userFilter.setValue("All Users");
        userFilter.setOnAction(e -> onFilterChange.run());

        // Date range
        createdFrom = new DatePicker();
        createdFrom.setPromptText("Created From");
        createdFrom.setPrefWidth(120);
        createdFrom.setStyle("-fx-font-size:10px;");
        createdFrom.setVisible(false);
        createdFrom.setManaged(false);
        createdFrom.setOnAction(e -> onFilterChange.run());

        createdTo = new DatePicker();
        createdTo.setPromptText("Created To");
        createdTo.setPrefWidth(120);
        createdTo.setStyle("-fx-font-size:10px;");
        createdTo.setVisible(false);
        createdTo.setManaged(false);
        createdTo.setOnAction(e -> onFilterChange.run());

        DateFormatUtil.applyToDatePickers(createdFrom, createdTo);

        // Add separator + controls to filter bar
        Separator sep = new Separator(Orientation.VERTICAL);
        // Insert before the last child, or at position 0 if the bar is empty
        int insertPos = filterBar.getChildren().size() - 1;
        if (insertPos < 0) insertPos = 0;
        filterBar.getChildren().add(insertPos, sep);
        filterBar.getChildren().add(insertPos + 1, auditToggle);
        filterBar.getChildren().add(insertPos + 2, userFilter);
        filterBar.getChildren().add(insertPos + 3, createdFrom);
        filterBar.getChildren().add(insertPos + 4, createdTo);
    }

    /**
     * Check if a single entity matches the current audit filters.
     * Returns true if no audit filters are active or if the entity matches.
     */
    public boolean matches(T item) {
        // Filters are ignored while the audit section is collapsed, even if values are still set
        // in the hidden controls.
        if (!isActive()) return true;

        // User filter
        if (userFilter != null && userFilter.getValue() != null
                && !"All Users".equals(userFilter.getValue())) {
            String name = userFilter.getValue();
            String user = usernameByName.getOrDefault(name, name);
            String cb = createdBy.apply(item);
            String ub = updatedBy.apply(item);
            // A row passes if the selected user either created or last updated it. Some tables
            // store the full name and others the username, so both are compared.
            if (!name.equals(cb) && !name.equals(ub) && !user.equals(cb) && !user.equals(ub)) {
                return false;
            }
        }

        // Date range (checks created_at)
        if (createdFrom != null && createdFrom.getValue() != null) {
            // LocalDate.toString gives yyyy-MM-dd, so plain string comparison works on
            // ISO-formatted created_at values.
            String from = createdFrom.getValue().toString();
            String ca = createdAt.apply(item);
            // Rows without a created_at value are excluded whenever a from date is set.
            if (ca == null || ca.compareTo(from) < 0) return false;
        }
        if (createdTo != null && createdTo.getValue() != null) {
            // The end bound is exclusive next-day midnight, so picking Jan 5 keeps
            // "2024-01-05T23:59" but drops "2024-01-06".
            String to = createdTo.getValue().plusDays(1).toString();
            String ca = createdAt.apply(item);
            if (ca == null || ca.compareTo(to) >= 0) return false;
        }

        return true;
    }

    /** Is the audit section currently expanded? */
    public boolean isActive() {
        return auditToggle != null && auditToggle.isSelected();
    }

    private static String safe(String s) { return s != null ? s : ""; }
}
