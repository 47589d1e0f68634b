package selrano.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static selrano.ProgramTestSupport.onFx;

import com.jfoenix.controls.JFXListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.BeforeClass;
import org.junit.Test;

import selrano.Main;
import selrano.ProgramTestSupport;
import selrano.SigningTestSupport;
import selrano.model.certificate.Pkcs11Certificate;

/**
 * The card flow from the started program. In CI the virtual eID card is in the reader when the program starts and no
 * driver is set, so the program shows "Neznáme zariadenie" (blurring the main window) while the other tests run:
 * {@link #cardWithoutDriverLeadsToDriverSettings()} answers that alert (other tests must leave it to this one).
 */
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
		waitUntil("the main window takes clicks again", () -> !documents.getRootBorderPane().isMouseTransparent());
	}

	@Test
	public void signingWithoutCardOrWithExpiredCertificateSaysWhy() throws Throwable {
		Platform.runLater(signing::signDocumentAction);
		answerAlert(SignVerifyPanelController.CERT_LIST_VIEW_EMPTY_LABEL, "OK", 30);

		Pkcs11Certificate cert = SigningTestSupport.signingCertificate();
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

	/** Waits for the program's alert with the text and presses its button. */
	private static void answerAlert(String text, String button, int seconds) throws Exception {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		List<String> seen = new ArrayList<>();
		while (System.currentTimeMillis() < deadline) {
			Button found = onFx(() -> {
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
		if (w.getScene() != null && w != documents.getStage()) {
			w.getScene().getRoot().lookupAll(".label").stream().filter(n -> n instanceof Label).forEach(n -> texts.add(((Label) n).getText()));
		}
		seen.addAll(texts);
		return texts;
	}

	private static Window showingWindow(Predicate<Window> test) {
		for (Window w : new ArrayList<>(Window.getWindows())) {
			if (w.isShowing() && test.test(w)) {
				return w;
			}
		}
		return null;
	}

	private static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 30_000;
		while (!onFx(condition)) {
			assertFalse(what, System.currentTimeMillis() > deadline);
			Thread.sleep(200);
		}
	}
}
