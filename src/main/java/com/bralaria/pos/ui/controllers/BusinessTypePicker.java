/*
 * Shows a modal dialog that lists each category template as a radio button beside a clickable
 * card, with a preview pane beside them. The preview is rebuilt for whichever template is
 * selected. A one-element array holds the chosen key, shared by the radio listeners, the close
 * handler and the result converter. The confirm button stays disabled, and close requests are
 * consumed, until some template has been picked. renderPreview replaces the preview pane's
 * contents with the template's name and one row per entry.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.util.CategoryTemplates;

import java.util.Map;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;

/**
 * Modal dialog that lets the user pick their business type for
 * one-click category seeding.
 *
 * <p>Returns the picked template key.
 */
public final class BusinessTypePicker {
    private BusinessTypePicker() {}

    /**
     * Show the picker. Returns {@link Optional} of the chosen template key,
     * or empty if the dialog closed without confirming. The caller is responsible for
     * actually inserting the categories — this only collects the choice.
     */
    public static Optional<String> show() {
        I18n i18n = I18n.getInstance();
        // Cards appear in the iteration order of the map returned by CategoryTemplates.all.
        Map<String, CategoryTemplates.Template> templates = CategoryTemplates.all();

        Dialog<String> dialog = new Dialog<>();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(i18n.get("biztype.title", "Welcome to BillKaro"));
        dialog.setHeaderText(null);

        DialogPane pane = dialog.getDialogPane();
        // OK is the only button added, so the result converter sees OK or some close path that
        // yields null.
        pane.getButtonTypes().add(ButtonType.OK);
        Button okBtn = (Button) pane.lookupButton(ButtonType.OK);
        okBtn.setText(i18n.get("biztype.continue", "Load Categories"));
        okBtn.setDisable(true); // enabled once a template is selected
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        Label intro = new Label(i18n.get("biztype.intro",
                "Choose your business type to load the right categories. " +
                "You can edit or add more later in Admin Panel → Categories."));
        intro.setWrapText(true);
        intro.setStyle("-fx-font-size:13px;-fx-text-fill:#2C3E50;");

        VBox leftPane = new VBox(8);
        leftPane.setPrefWidth(300);

        VBox previewPane = new VBox(6);
        previewPane.setPrefWidth(320);
        previewPane.setPadding(new Insets(10));
        previewPane.setStyle("-fx-background-color:#F8F9FA;-fx-background-radius:8;");

        // Initial preview hint, replaced by the preview on selection
        Label previewHint = new Label(i18n.get("biztype.previewHint",
                "Select a business type to preview its categories"));
        previewHint.setStyle("-fx-text-fill:#95A5A6;-fx-font-size:12px;");
        previewHint.setWrapText(true);
        previewPane.getChildren().add(previewHint);

        ToggleGroup group = new ToggleGroup();
        // A one-element array is used because lambdas can only capture effectively final locals;
        // it holds the most recently picked key.
        String[] selectedKey = {null};

        for (var e : templates.entrySet()) {
            String key = e.getKey();
            CategoryTemplates.Template t = e.getValue();

            RadioButton rb = new RadioButton();
            rb.setToggleGroup(group);

            VBox card = new VBox(2);
            card.setStyle("-fx-padding:10 12;-fx-background-color:white;-fx-background-radius:6;-fx-border-color:#E0E0E0;-fx-border-radius:6;-fx-cursor:hand;");
            Label name = new Label(t.name());
            name.setStyle("-fx-font-weight:bold;-fx-font-size:13px;");
            Label desc = new Label(t.description());
            desc.setStyle("-fx-text-fill:#7F8C8D;-fx-font-size:11px;");
            desc.setWrapText(true);
            // Shows the template's entry count, e.g. a template with 12 entries reads "12
            // categories" in the default text.
            Label count = new Label(t.entries().size() + " " + i18n.get("biztype.categoriesSuffix", "categories"));
            count.setStyle("-fx-text-fill:#2980B9;-fx-font-size:10px;");
            card.getChildren().addAll(name, desc, count);
            // Clicking anywhere on the card selects its radio button, and the toggle group then
            // deselects the previous one, whose listener restores the plain card style.
            card.setOnMouseClicked(ev -> rb.setSelected(true));

            HBox row = new HBox(8, rb, card);
            row.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(card, Priority.ALWAYS);
            leftPane.getChildren().add(row);

            rb.selectedProperty().addListener((obs, was, now) -> {
                // On selection this records the key, enables the confirm button, highlights the
                // card and redraws the preview; on deselection it only resets the card's style.
                if (now) {
                    selectedKey[0] = key;
                    okBtn.setDisable(false);
                    card.setStyle("-fx-padding:10 12;-fx-background-color:#EAF2FD;-fx-background-radius:6;-fx-border-color:#2980B9;-fx-border-radius:6;-fx-border-width:2;-fx-cursor:hand;");
                    renderPreview(previewPane, t);
                } else {
                    card.setStyle("-fx-padding:10 12;-fx-background-color:white;-fx-background-radius:6;-fx-border-color:#E0E0E0;-fx-border-radius:6;-fx-cursor:hand;");
                }
            });
        }

        ScrollPane leftScroll = new ScrollPane(leftPane);
        leftScroll.setFitToWidth(true);
        leftScroll.setPrefHeight(420);
        leftScroll.setStyle("-fx-background-color:transparent;");

        ScrollPane rightScroll = new ScrollPane(previewPane);
        rightScroll.setFitToWidth(true);
        rightScroll.setPrefHeight(420);
        rightScroll.setStyle("-fx-background-color:transparent;");

        HBox panes = new HBox(15, leftScroll, rightScroll);
        panes.setPrefWidth(660);

        VBox content = new VBox(12, intro, panes);
        content.setPadding(new Insets(15));
        content.setStyle("-fx-background-color:#F0F4F8;");
        pane.setContent(content);
        pane.setStyle("-fx-background-color:#F0F4F8;");

        dialog.setResizable(true);
        dialog.setOnCloseRequest(ev -> {
            // Once any template has been picked, the key is never cleared, so later close requests
            // proceed normally.
            if (selectedKey[0] == null) ev.consume(); // force a pick
        });
        // Any button other than OK maps to null, which showAndWait turns into an empty Optional.
        dialog.setResultConverter(btn -> btn == ButtonType.OK ? selectedKey[0] : null);

        return dialog.showAndWait();
    }

    private static void renderPreview(VBox pane, CategoryTemplates.Template t) {
        // Clearing first removes either the initial hint or the previous template's preview, so
        // only one template is shown at a time.
        pane.getChildren().clear();
        Label title = new Label(t.name());
        title.setStyle("-fx-font-weight:bold;-fx-font-size:14px;");
        pane.getChildren().add(title);
        for (var e : t.entries()) {
            HBox row = new HBox(8);
            row.setAlignment(Pos.CENTER_LEFT);
            // Each entry's colour string goes to Color.web, which throws IllegalArgumentException
            // when the string cannot be parsed as a colour.
            Circle dot = new Circle(6, Color.web(e.color()));
            Label en = new Label(e.en());
            en.setStyle("-fx-font-size:12px;-fx-font-weight:bold;");
            Label sd = new Label(e.sd());
            sd.setStyle("-fx-font-size:11px;-fx-text-fill:#7F8C8D;");
            Label ur = new Label(e.ur());
            ur.setStyle("-fx-font-size:11px;-fx-text-fill:#7F8C8D;");
            // Each row shows the entry's en, sd and ur texts, separated by bar labels, after its
            // coloured dot.
            row.getChildren().addAll(dot, en, new Label("|"), sd, new Label("|"), ur);
            pane.getChildren().add(row);
        }
    }
}
