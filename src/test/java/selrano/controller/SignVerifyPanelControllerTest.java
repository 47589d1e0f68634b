/*
 * Drives the card and signing flow of the started program against a virtual card reached through
 * PKCS#11. It covers the unknown-device alert, a closed PIN dialog, signing with no card or an
 * expired certificate, and signing as ASiC-E then saving. Tests run in name order:
 * cardWithoutDriverLeadsToDriverSettings, pinDialogClosedSubmitsNoPinToTheCard,
 * signingAsASiCEAndSavingKeepsTheDocumentOpen, then
 * signingWithoutCardOrWithExpiredCertificateSaysWhy. Calls that open a modal alert are posted with
 * Platform.runLater, and the test thread then polls the open windows with answerAlert or
 * waitUntil.
 */
package selrano.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static selrano.ProgramTestSupport.onFx;

import com.jfoenix.controls.JFXListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FilenameUtils;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import selrano.Main;
import selrano.ProgramTestSupport;
import selrano.SigningTestSupport;
import selrano.TestDocuments;
import selrano.model.DocumentType;
import selrano.model.certificate.Pkcs11Certificate;
import selrano.pkcs11.Pkcs11Driver;
import selrano.smartcard.edoc.model.CardType;
import selrano.utils.CardDiscoveryManager;
import selrano.utils.PropertyProvider;
import selrano.utils.RetentionFileChooser;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * The card flow from the started program. In CI the virtual eID card is in the reader when the program starts and no
 * driver is set, so the program shows "Neznáme zariadenie" (blurring the main window) while the other tests run:
 * {@link #cardWithoutDriverLeadsToDriverSettings()} answers that alert (other tests must leave it to this one, and
 * signing waits for it: the card's and the signing's tasks share one thread).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignVerifyPanelControllerTest {

	private static final String UNKNOWN_DEVICE = "Neznáme zariadenie, prajete si nastaviť cestu k ovládaču tohto zariadenia?";

	private static DocumentPanelController documents;
	private static SignVerifyPanelController signing;

	@BeforeClass
	public static void start() throws Exception {
		documents = ProgramTestSupport.startProgram();
		signing = Main.getApplicationContext().getBean(SignVerifyPanelController.class);
	}

	@Test
	public void cardWithoutDriverLeadsToDriverSettings() throws Exception {
		// Up to 60 seconds, since this alert follows the card found at start.
		answerAlert(UNKNOWN_DEVICE, "NASTAVIŤ", 60);
		Predicate<Window> settingsWindow = w -> w instanceof Stage && "Nastavenia".equals(((Stage) w).getTitle());
		waitUntil("Settings open", () -> showingWindow(settingsWindow) != null);
		Stage settings = onFx(() -> (Stage) showingWindow(settingsWindow));
		onFx(() -> {
			assertTrue(settings.getScene().lookup("#driverSettingsVBox").isVisible());
			assertEquals("Ovládače", ((JFXListView<?>) settings.getScene().lookup("#settingsListView")).getSelectionModel().getSelectedItem());
			Main.getApplicationContext().getBean(SettingsPanelController.class).saveSettings();
			return null;
		});
		// The root pane ignores the mouse while the main window is blocked; this wait ends once it
		// takes clicks again.
		waitUntil("the main window takes clicks again", () -> !documents.getRootBorderPane().isMouseTransparent());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pinDialogClosedSubmitsNoPinToTheCard() throws Throwable {
		CardDiscoveryManager discovery = new CardDiscoveryManager();
		// The first slot the test library reports for an EID card.
		long slot = discovery.detectPkcs11Slots(SigningTestSupport.library(), CardType.EID).get(0).getSlotId();
		PKCS11 p11 = discovery.instantiatePKCS11();
		long session = p11.C_OpenSession(slot, PKCS11Constants.CKF_SERIAL_SESSION, null, null);
		// Logging out throws when the session is not logged in; that case is ignored.
		try {
			p11.C_Logout(session); // what other tests logged in
		} catch (PKCS11Exception notLoggedIn) {
		}
		p11.C_Login(session, PKCS11Constants.CKU_USER, SigningTestSupport.pin().toCharArray()); // the right PIN: "PIN count low" off
		p11.C_Logout(session); // the program asks for the PIN
		p11.C_CloseSession(session);
		SettingsPanelController settings = Main.getApplicationContext().getBean(SettingsPanelController.class);
		// Registered under CardType.UNKNOWN with the test library, added to the program's driver
		// table and saved; the finally takes it out of that list.
		Pkcs11Driver driver = new Pkcs11Driver(CardType.UNKNOWN, new File(SigningTestSupport.library()));
		List<Pkcs11Driver> drivers = onFx(() -> {
			settings.openSettings(documents.getStage());
			Window window = showingWindow(w -> w instanceof Stage && "Nastavenia".equals(((Stage) w).getTitle()));
			List<Pkcs11Driver> items = ((TableView<Pkcs11Driver>) window.getScene().lookup("#driversTable")).getItems();
			items.add(driver);
			settings.saveSettings();
			return items;
		});
		try {
			// Loads from the first inspected card, after which the program asks for the PIN.
			signing.loadCertificates(documents.getInspectionManager().getInspectedCards().get(0));
			signing.setCardType(CardType.EID);
			answerAlert("Prosím zadajte váš PIN", "ZAVRIEŤ", 30);
			waitUntil("the loading ended", () -> !documents.getRootBorderPane().isMouseTransparent());
			// In PKCS#11 the token sets PIN count low after a wrong user PIN, and the right login
			// above cleared it, so zero here shows that closing the dialog sent no PIN.
			assertEquals(0, discovery.instantiatePKCS11().C_GetTokenInfo(slot).flags & PKCS11Constants.CKF_USER_PIN_COUNT_LOW);
			// With no login, no certificate may be listed.
			assertTrue(onFx(() -> signing.getCertificateListView().getItems().isEmpty()));
		} finally {
			onFx(() -> drivers.remove(driver));
		}
	}

	@Test
	public void signingWithoutCardOrWithExpiredCertificateSaysWhy() throws Throwable {
		// The list is empty at this point, so signing stops at the empty-list alert.
		Platform.runLater(signing::signDocumentAction);
		answerAlert(SignVerifyPanelController.CERT_LIST_VIEW_EMPTY_LABEL, "OK", 30);

		Pkcs11Certificate cert = SigningTestSupport.signingCertificate();
		// Valid until one second ago, so the otherwise usable test certificate counts as expired.
		cert.setValidTo(new Date(System.currentTimeMillis() - 1000));
		onFx(() -> signing.getCertificateListView().getItems().add(cert));
		try {
			Platform.runLater(() -> {
				signing.getCertificateListView().getSelectionModel().select(cert);
				signing.signDocumentAction();
			});
			answerAlert("Zvolený certifikát je neplatný. Použite platný certifikát.", "OK", 30);
		} finally {
			onFx(() -> signing.getCertificateListView().getItems().remove(cert));
		}
	}

	@Test
	public void signingAsASiCEAndSavingKeepsTheDocumentOpen() throws Throwable {
		// the save dialog opens in the folder used last, which the program keeps for its next start: one that stays
		File pdf = TestDocuments.pdf(File.createTempFile("zmluva", ".pdf"), 1);
		// The name the program offers: base name, "-podpis", today's date as yyyyMMdd and .asice;
		// zmluva123.pdf gives zmluva123-podpis followed by eight date digits and .asice.
		File saved = new File(pdf.getParent(), FilenameUtils.getBaseName(pdf.getName()) + "-podpis"
				+ new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".asice");
		pdf.deleteOnExit();
		saved.deleteOnExit();
		// Points the save dialog at the temporary folder where the signed file is expected.
		PropertyProvider.getConfigProperties().setProperty("last.known.file.directory", pdf.getParent());
		RetentionFileChooser.initializeLastKnowDirectoryProperty();
		onFx(() -> {
			documents.loadDocuments(Arrays.asList(pdf), null);
			return null;
		});
		// Waits for the tab to be selected and at least one page image to show.
		waitUntil("the document", () -> documents.getDocumentTabPane().getSelectionModel().getSelectedItem().getText().equals(pdf.getName())
				&& documents.getStage().getScene().lookup("#documentVBox").lookup(".image-view") != null);
		Pkcs11Certificate cert = SigningTestSupport.signingCertificate();
		try {
			// One posted block, so the certificate is selected and ASiC-E chosen before signing
			// starts.
			Platform.runLater(() -> {
				signing.getCertificateListView().getItems().add(cert);
				signing.getCertificateListView().getSelectionModel().select(cert);
				signing.getDocumentOutputTypeComboBox().getSelectionModel().select(DocumentType.ASICE);
				signing.signDocumentAction();
			});
			answerAlert("Dokument bol úspešne podpísaný", "ULOŽIŤ", 60);
			// Enter in the (native) save dialog saves under the offered name
			for (long deadline = System.currentTimeMillis() + 30_000; !saved.exists();) {
				assertFalse("the signed document saved", System.currentTimeMillis() > deadline);
				Platform.runLater(() -> {
					Robot robot = new Robot();
					robot.keyPress(KeyCode.ENTER);
					robot.keyRelease(KeyCode.ENTER);
				});
				Thread.sleep(500);
			}
			onFx(() -> {
				// The PDF itself, not the signed file, stays open and selected.
				assertTrue(documents.getDocuments().contains(pdf));
				assertEquals(pdf.getName(), documents.getDocumentTabPane().getSelectionModel().getSelectedItem().getText());
				assertNull(TestDocuments.windowWithText("Nepodporovaný formát dokumentu"));
				documents.closeAllDocuments();
				return null;
			});
		} finally {
			onFx(() -> signing.getCertificateListView().getItems().remove(cert));
		}
	}

	/** Waits for the program's alert with the text and presses its button. */
	private static void answerAlert(String text, String button, int seconds) throws Exception {
		// Polls every 200 ms until the deadline; seen keeps the labels of the last poll for the
		// failure message.
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		List<String> seen = new ArrayList<>();
		while (System.currentTimeMillis() < deadline) {
			Button found = onFx(() -> {
				// Cleared each round, so the failure message lists only what the final check saw.
				seen.clear();
				Window alert = showingWindow(w -> labels(w, seen).contains(text));
				if (alert == null) {
					return null;
				}
				for (Node n : alert.getScene().getRoot().lookupAll(".button")) {
					if (n instanceof Button && button.equals(((Button) n).getText())) {
						return (Button) n;
					}
				}
				return null;
			});
			if (found != null) {
				// The fire is posted, not awaited, since the button may open a further modal
				// dialog, such as the save dialog, that does not return until the test answers it.
				Platform.runLater(found::fire);
				ProgramTestSupport.waitForFx();
				return;
			}
			Thread.sleep(200);
		}
		fail("no alert \"" + text + "\" with " + button + "; showing: " + seen);
	}

	private static List<String> labels(Window w, List<String> seen) {
		List<String> texts = new ArrayList<>();
		// The main stage is skipped, so its own labels never match an alert text.
		if (w.getScene() != null && w != documents.getStage()) {
			w.getScene().getRoot().lookupAll(".label").stream().filter(n -> n instanceof Label).forEach(n -> texts.add(((Label) n).getText()));
		}
		seen.addAll(texts);
		return texts;
	}

	private static Window showingWindow(Predicate<Window> test) {
		// Iterates over a copy, so windows opening or closing meanwhile do not disturb the loop.
		for (Window w : new ArrayList<>(Window.getWindows())) {
			if (w.isShowing() && test.test(w)) {
				return w;
			}
		}
		return null;
	}

	private static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		// The condition is checked through onFx every 200 ms, failing with the given text after 30
		// seconds.
		long deadline = System.currentTimeMillis() + 30_000;
		while (!onFx(condition)) {
			assertFalse(what, System.currentTimeMillis() > deadline);
			Thread.sleep(200);
		}
	}
}
