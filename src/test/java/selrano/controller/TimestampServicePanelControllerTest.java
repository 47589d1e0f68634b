/*
 * Drives the time-stamp service dialog through the settings controller inside onFx. Each test
 * fills the dialog's fields by id and calls the add action on the dialog controller, then checks
 * the active validator messages, whether a window with the dialog title is still showing, and what
 * was appended to the settings' service list, which all tests share. Class setup starts the
 * program once and writes an empty PKCS12 keystore protected with a known password. After each
 * test, every service added since servicesBefore is removed and any dialog still open is closed.
 */
package selrano.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static selrano.ProgramTestSupport.onFx;

import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import selrano.Main;
import selrano.ProgramTestSupport;
import selrano.model.TimestampService;
import selrano.model.TimestampService.TimestampServiceType;

/** The time-stamp service dialog, opened from Settings > Časové pečiatky > Pridať as the program does. */
public class TimestampServicePanelControllerTest {

	/**
	 * showing() matches this against each stage title with equals, so it must be the dialog's
	 * exact title.
	 */
	static final String DIALOG_TITLE = "Nastavenie služby časovej pečiatky";

	private static SettingsPanelController settings;
	private static TimestampServicePanelController dialog;
	private static ObservableList<TimestampService> services;
	private static File p12;
	/**
	 * Each test sets this to the list size when it begins, and leaveAsFound trims the list back to
	 * that size.
	 */
	private int servicesBefore;

	@BeforeClass
	public static void start() throws Exception {
		ProgramTestSupport.startProgram();
		// The tests call addOrEditTimestampService on this bean while the dialog that settings
		// opened is showing.
		settings = Main.getApplicationContext().getBean(SettingsPanelController.class);
		dialog = Main.getApplicationContext().getBean(TimestampServicePanelController.class);
		services = settings.getTimestampServiceList();
		// KeyStore.load(null, null) creates an empty PKCS12 store and store() writes it under
		// "p12pass", so the dialog can open the file with that password and with no other.
		p12 = File.createTempFile("ts-client", ".p12");
		p12.deleteOnExit();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		try (FileOutputStream out = new FileOutputStream(p12)) {
			ks.store(out, "p12pass".toCharArray());
		}
	}

	@After
	public void leaveAsFound() throws Exception {
		onFx(() -> {
			// remove(from, to) drops every service appended since servicesBefore, so the next test
			// finds the list as it was.
			services.remove(servicesBefore, services.size());
			// A dialog left open by a refused entry or a failed assertion is closed here so that
			// openDialog cannot find a stale window.
			Window w = showing(DIALOG_TITLE);
			if (w != null) {
				((Stage) w).close();
			}
			return null;
		});
	}

	@Test
	public void refusesEmptyUrlOrNameAndAddsAServiceOfEachKind() throws Exception {
		onFx(() -> {
			servicesBefore = services.size();
			Scene s = openDialog();
			// With the URL empty, add is refused: the URL validator shows its message, the dialog
			// stays open and the list is unchanged.
			dialog.addOrEditTimestampService();
			assertEquals("URL adresa musí byť vyplnená", message(s, "#tsUrlTxtField"));
			assertTrue(showing(DIALOG_TITLE) != null);
			assertEquals(servicesBefore, services.size());
			// The surrounding spaces are trimmed, since the first added service is checked below
			// to have the bare URL.
			text(s, "#tsUrlTxtField", " http://127.0.0.1:3180/ ");
			dialog.addOrEditTimestampService();
			// A valid entry with no authentication closes the dialog and appends one service.
			assertEquals(null, showing(DIALOG_TITLE));

			// A name and password entry without a name is refused; the list still holds only the
			// service added above, so its size is servicesBefore + 1.
			s = openDialog();
			text(s, "#tsUrlTxtField", "http://127.0.0.1:3181/");
			((RadioButton) s.lookup("#radioBtnNamePassAuth")).setSelected(true);
			dialog.addOrEditTimestampService();
			assertEquals("Meno musí byť vyplnené", message(s, "#tsAuthNameTxtField"));
			assertEquals(servicesBefore + 1, services.size());
			text(s, "#tsAuthNameTxtField", "tsa");
			text(s, "#tsAuthPassField", "tsa-secret");
			// Both a name and a password are set, so this add succeeds and the next openDialog
			// opens a fresh dialog.
			dialog.addOrEditTimestampService();

			// The certificate kind uses the temporary keystore and its correct password.
			s = openDialog();
			text(s, "#tsUrlTxtField", "http://127.0.0.1:3182/");
			((RadioButton) s.lookup("#radioBtnCertAuth")).setSelected(true);
			text(s, "#tsAuthCertPathTxtField", p12.getAbsolutePath());
			text(s, "#tsAuthCertPassField", "p12pass");
			dialog.addOrEditTimestampService();
			assertEquals(null, showing(DIALOG_TITLE));
			return null;
		});

		// A subList view of what this test appended, in the order of adding: no authentication,
		// then name and password, then certificate.
		List<TimestampService> added = services.subList(servicesBefore, services.size());
		assertEquals(3, added.size());
		assertEquals("http://127.0.0.1:3180/", added.get(0).getUrlAddress());
		assertEquals(TimestampServiceType.TS_NO_AUTH, added.get(0).getTimestampServiceType());
		assertEquals(TimestampServiceType.TS_NAME_PASSWORD_AUTH, added.get(1).getTimestampServiceType());
		assertEquals("tsa", added.get(1).getName());
		// Passwords are kept as char arrays, so they are compared element by element.
		assertArrayEquals("tsa-secret".toCharArray(), added.get(1).getPassword());
		assertEquals(TimestampServiceType.TS_CERT_AUTH, added.get(2).getTimestampServiceType());
		// The stored certificate is a File equal to the absolute path typed into the field.
		assertEquals(p12, added.get(2).getCert());
		assertArrayEquals("p12pass".toCharArray(), added.get(2).getCertPassword());
	}

	/**
	 * The path must name an existing file and the keystore must open with the given password, or
	 * nothing is added.
	 */
	@Test
	public void certificateMustBeAnExistingFileOpenedWithItsPassword() throws Exception {
		onFx(() -> {
			servicesBefore = services.size();
			Scene s = openDialog();
			text(s, "#tsUrlTxtField", "http://127.0.0.1:3182/");
			((RadioButton) s.lookup("#radioBtnCertAuth")).setSelected(true);
			// A path ending in ".missing" names no file, so the path validator fires before the
			// password is tried.
			text(s, "#tsAuthCertPathTxtField", p12.getAbsolutePath() + ".missing");
			text(s, "#tsAuthCertPassField", "p12pass");
			dialog.addOrEditTimestampService();
			assertEquals("Umiestnenie certifikátu musí byť vyplnené a platné", message(s, "#tsAuthCertPathTxtField"));

			text(s, "#tsAuthCertPathTxtField", p12.getAbsolutePath());
			// An existing file with a wrong password clears the path validator and moves the error
			// to the password field, and the dialog stays open.
			text(s, "#tsAuthCertPassField", "wrong");
			dialog.addOrEditTimestampService();
			assertEquals(null, ((JFXTextField) s.lookup("#tsAuthCertPathTxtField")).getActiveValidator());
			assertEquals("Nesprávne heslo", ((JFXPasswordField) s.lookup("#tsAuthCertPassField")).getActiveValidator().getMessage());
			assertTrue(showing(DIALOG_TITLE) != null);
			assertEquals(servicesBefore, services.size());
			return null;
		});
	}

	/**
	 * Opens a new-service dialog through the settings controller and returns the scene of the
	 * showing window titled DIALOG_TITLE; if no such window shows, getScene throws
	 * NullPointerException.
	 */
	private static Scene openDialog() {
		settings.configureNewTimestampService();
		return showing(DIALOG_TITLE).getScene();
	}

	/**
	 * Looks the control up by CSS id in the scene; any TextInputControl works, password fields
	 * included.
	 */
	private static void text(Scene s, String id, String text) {
		((TextInputControl) s.lookup(id)).setText(text);
	}

	/**
	 * Returns the message of the validator currently active on the field, and throws
	 * NullPointerException if none is active.
	 */
	private static String message(Scene s, String id) {
		return ((JFXTextField) s.lookup(id)).getActiveValidator().getMessage();
	}

	/** the showing window with the title, or null */
	static Window showing(String title) {
		// Returns the first showing Stage whose title equals the argument, or null if none does.
		for (Window w : Window.getWindows()) {
			if (w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle())) {
				return w;
			}
		}
		return null;
	}
}
