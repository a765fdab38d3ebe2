/*
 * Builds the first-run window that shows the license text, one required acceptance checkbox and
 * three optional privacy checkboxes, and reports whether the user accepted. The constructor builds
 * the whole scene. Continue stays disabled until the required box is ticked, and pressing it
 * passes the three optional choices to ConsentManager.recordAcceptance before closing the window.
 * Quit and the window's close button leave the accepted flag false, so showAndWait returns true
 * only after Continue. A caller constructs the dialog and then calls showAndWait, which blocks
 * until the stage closes.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.consent.ConsentManager;
import com.bralaria.pos.i18n.I18n;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * First-run modal that records the user's acceptance of the License
 * Agreement and privacy choices.
 *
 * <p>
 * The acceptance is persisted via {@link ConsentManager}.
 *
 * <p>
 * The license text is loaded via {@link ConsentManager#loadLicenseText()}.
 */
public final class ConsentDialog {

	/**
	 * Created once in the constructor and owned by this instance, so every handler below closes
	 * the same window.
	 */
	private final Stage stage;
	/**
	 * Written only by the button and close-request handlers, and read by showAndWait after the
	 * stage has closed.
	 */
	private boolean accepted = false;

	public ConsentDialog() {
		// UTILITY style gives the window minimal decorations, but it still has a close button,
		// which is handled at the end of the constructor.
		stage = new Stage(StageStyle.UTILITY);

		final I18n i18n = I18n.getInstance();

		// ── Header ──────────────────────────────────────────────────────────
		final Label title = new Label(i18n.get("consent.title", "Welcome to BillKaro"));
		title.setStyle("-fx-font-size:18px;-fx-font-weight:bold;-fx-text-fill:#2c3e50;");
		final Label subtitle = new Label(i18n.get("consent.subtitle",
				"Before you begin, please review and accept the End-User License Agreement."));
		subtitle.setStyle("-fx-font-size:12px;-fx-text-fill:#555;");
		subtitle.setWrapText(true);

		final VBox header = new VBox(4, title, subtitle);
		header.setPadding(new Insets(20, 24, 12, 24));

		// ── License text ────────────────────────────────────────────────────
		final TextArea licenseArea = new TextArea(ConsentManager.getInstance().loadLicenseText());
		// Read-only, so the text the user agrees to cannot be edited in place.
		licenseArea.setEditable(false);
		licenseArea.setWrapText(true);
		licenseArea.setStyle("-fx-font-family:'Monospaced','Courier New';-fx-font-size:11px;");
		// Lets the text area fill its wrapper vertically.
		VBox.setVgrow(licenseArea, javafx.scene.layout.Priority.ALWAYS);

		final VBox licenseBox = new VBox(licenseArea);
		licenseBox.setPadding(new Insets(0, 24, 12, 24));
		// Gives the wrapper the root's spare height, so resizing the window enlarges the license
		// text rather than the header, checkboxes or footer.
		VBox.setVgrow(licenseBox, javafx.scene.layout.Priority.ALWAYS);

		// ── Required consent ────────────────────────────────────────────────
		final CheckBox cbAccept = new CheckBox(
				i18n.get("consent.accept", "I have read and accept the End-User License Agreement."));
		cbAccept.setStyle("-fx-font-size:13px;-fx-font-weight:bold;");

		// ── Optional choices ────────────────────────────────────────────────
		final Label optHeader = new Label(i18n.get("consent.optional.header",
				"Optional — you can change these anytime in Admin → Privacy:"));
		optHeader.setStyle("-fx-font-size:12px;-fx-text-fill:#666;");

		final CheckBox cbSync = new CheckBox(
				i18n.get("consent.opt.sync", "Allow my business data to be backed up to Acme cloud (MySQL sync)."));
		final CheckBox cbEmail = new CheckBox(
				i18n.get("consent.opt.email", "Allow automated daily / monthly business reports to be sent to my email."));
		final CheckBox cbCrash = new CheckBox(
				i18n.get("consent.opt.crash", "Allow anonymous crash diagnostics to be sent to help improve the app."));
		// Applies the same font and wrapping to the three optional boxes, so their long labels
		// wrap inside the window instead of widening it.
		for (CheckBox cb : new CheckBox[] { cbSync, cbEmail, cbCrash }) {
			cb.setStyle("-fx-font-size:12px;");
			cb.setWrapText(true);
		}

		// Child order is display order: the required box sits between separators, above the
		// optional header and its three choices.
		final VBox consentBox = new VBox(8, new Separator(), cbAccept, new Separator(), optHeader, cbSync, cbEmail, cbCrash);
		consentBox.setPadding(new Insets(8, 24, 12, 24));

		// ── Buttons ─────────────────────────────────────────────────────────
		final Button btnQuit = new Button(i18n.get("consent.quit", "Quit"));
		btnQuit.setStyle("-fx-background-color:#ecf0f1;-fx-text-fill:#7f8c8d;"
				+ "-fx-padding:8 22;-fx-background-radius:6;-fx-cursor:hand;");
		// Nothing is persisted on Quit. The flag is set to false explicitly, so the dialog reports
		// a refusal.
		btnQuit.setOnAction(e -> {
			accepted = false;
			stage.close();
		});

		final Button btnContinue = new Button(i18n.get("consent.continue", "Continue"));
		btnContinue.setDefaultButton(true);
		btnContinue.setStyle("-fx-background-color:#27ae60;-fx-text-fill:white;"
				+ "-fx-padding:8 22;-fx-background-radius:6;-fx-cursor:hand;-fx-font-weight:bold;");
		// Starts disabled, and only the listener on cbAccept enables it.
		btnContinue.setDisable(true);

		// recordAcceptance runs before the flag is set and the stage closes. If it throws, the
		// handler stops there, the flag stays false and the window stays open.
		btnContinue.setOnAction(e -> {
			ConsentManager.getInstance().recordAcceptance(
					cbSync.isSelected(), cbEmail.isSelected(), cbCrash.isSelected());
			accepted = true;
			stage.close();
		});

		// Keeps the button's disabled state the opposite of the checkbox, so unticking the box
		// disables Continue again.
		cbAccept.selectedProperty().addListener((obs, oldV, newV) ->
				btnContinue.setDisable(!newV));

		// An empty region that grows horizontally and pushes the two buttons to the right edge of
		// the footer.
		final javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
		HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);

		final HBox footer = new HBox(10, spacer, btnQuit, btnContinue);
		footer.setAlignment(Pos.CENTER_RIGHT);
		footer.setPadding(new Insets(12, 24, 20, 24));

		// ── Layout ──────────────────────────────────────────────────────────
		final VBox root = new VBox(header, licenseBox, consentBox, footer);
		root.setStyle("-fx-background-color:white;");
		// Opens at 720 by 640. The minimum size set below (600 by 500) still leaves room for the
		// footer buttons.
		final Scene scene = new Scene(root, 720, 640);
		stage.setScene(scene);
		stage.setTitle(i18n.get("consent.window.title", "BillKaro — Terms & Privacy"));
		// APPLICATION_MODAL blocks input to the application's other windows while this one is
		// open.
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setResizable(true);
		stage.setMinWidth(600);
		stage.setMinHeight(500);

		// Cancel via X button = no acceptance
		stage.setOnCloseRequest(e -> accepted = false);
	}

	/**
	 * Shows the dialog modally and returns whether the user accepted the
	 * terms.
	 */
	public boolean showAndWait() {
		// Blocks until the stage closes by any route, then returns whatever the last handler left
		// in the flag.
		stage.showAndWait();
		return accepted;
	}
}
