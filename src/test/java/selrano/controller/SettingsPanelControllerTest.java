/*
 * Tests the settings controller of the started program. It checks that time-stamp services and
 * PKCS#11 drivers written at exit are read back by a new controller, and that services can be
 * edited, reordered and removed in the settings window. It also checks the prompt when a time
 * stamp is wanted with no service set, and the help links on two settings pages. The controller
 * and its live service list are fetched once for the class; each test copies that list into
 * servicesBefore, and leaveAsFound puts it back and closes the settings and service dialogs after
 * every test.
 */
package selrano.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static selrano.ProgramTestSupport.onFx;
import static selrano.controller.TimestampServicePanelControllerTest.DIALOG_TITLE;
import static selrano.controller.TimestampServicePanelControllerTest.showing;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXTextField;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import selrano.Main;
import selrano.ProgramTestSupport;
import selrano.TestDocuments;
import selrano.controller.SettingsPanelController.Settings;
import selrano.model.TimestampService;
import selrano.pkcs11.Pkcs11Driver;
import selrano.smartcard.edoc.model.CardType;

/** Settings > Časové pečiatky and Ovládače, as the program opens them. */
public class SettingsPanelControllerTest {

	private static final String SETTINGS_TITLE = "Nastavenia";

	private static DocumentPanelController main;
	private static SettingsPanelController settings;
	private static ObservableList<TimestampService> services;
	/**
	 * An instance field, so it starts empty for every test, as JUnit makes a new instance for each
	 * test method.
	 */
	private final List<TimestampService> servicesBefore = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		main = ProgramTestSupport.startProgram();
		settings = Main.getApplicationContext().getBean(SettingsPanelController.class);
		services = settings.getTimestampServiceList();
	}

	@After
	public void leaveAsFound() throws Exception {
		onFx(() -> {
			services.setAll(servicesBefore);
			for (String title : Arrays.asList(DIALOG_TITLE, SETTINGS_TITLE)) {
				Window w = showing(title);
				if (w != null) {
					((Stage) w).close();
				}
			}
			return null;
		});
	}

	@Test
	public void servicesAndDriversWrittenAtExitAreReadBackAtStart() throws Exception {
		Pkcs11Driver driver = new Pkcs11Driver(CardType.UNKNOWN, new File("/usr/lib/softhsm/libsofthsm2.so"));
		SettingsPanelController next = onFx(() -> {
			servicesBefore.addAll(services);
			// One service of each kind describe tells apart: address only, name with password, and
			// certificate file with its password.
			services.addAll(new TimestampService("http://127.0.0.1:3180/"), new TimestampService("http://127.0.0.1:3181/", "tsa", "tsa-secret".toCharArray()),
					new TimestampService("http://127.0.0.1:3182/", new File("/tmp/client.p12"), "p12pass".toCharArray()));
			TableView<Pkcs11Driver> drivers = driversTable();
			drivers.getItems().add(driver);
			try {
				// The driver is in the table only while onDestroy writes; the finally takes it out
				// again even if writing throws.
				settings.onDestroy();
			} finally {
				drivers.getItems().remove(driver);
			}
			// A fresh controller whose postConstruct reads the files back, as the next start
			// would.
			SettingsPanelController started = new SettingsPanelController();
			started.postConstruct();
			return started;
		});
		try {
			// Compared as strings, since the passwords are char arrays, which equals compares by
			// identity.
			assertEquals(describe(services), describe(next.getTimestampServiceList()));
			assertTrue(next.getPkcs11Drivers(CardType.UNKNOWN).stream().map(Pkcs11Driver::getPath).collect(Collectors.toList())
					.contains(driver.getPath()));
		} finally {
			leaveAsFound();
			// leaveAsFound has put the old list back and the driver is out of the table, so this
			// write restores what was there before the test.
			settings.onDestroy(); // the files as they were
		}
	}

	@Test
	public void enterEditsTheSelectedServiceAndTheListIsReordered() throws Exception {
		TimestampServicePanelController dialog = Main.getApplicationContext().getBean(TimestampServicePanelController.class);
		onFx(() -> {
			servicesBefore.addAll(services);
			TimestampService a = new TimestampService("http://127.0.0.1:3180/");
			TimestampService b = new TimestampService("http://127.0.0.1:3181/", "tsa", "tsa-secret".toCharArray());
			services.setAll(a, b);
			settings.openSettings(main.getStage());
			TableView<?> table = (TableView<?>) showing(SETTINGS_TITLE).getScene().lookup("#tsServiceTableView");
			table.getSelectionModel().select(1);
			// Enter on row 1 opens the service dialog for editing b: its button reads "Uložiť" and
			// the name field holds b's name.
			Event.fireEvent(table, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));

			Scene edit = showing(DIALOG_TITLE).getScene();
			assertEquals("Uložiť", ((JFXButton) edit.lookup("#addTimestampServiceBtn")).getText());
			assertEquals("tsa", ((JFXTextField) edit.lookup("#tsAuthNameTxtField")).getText());
			((JFXTextField) edit.lookup("#tsUrlTxtField")).setText("http://localhost:3181/");
			// Replaces b at index 1 with the edited service instead of adding a third entry.
			dialog.addOrEditTimestampService();
			assertEquals(Arrays.asList("http://127.0.0.1:3180/", "http://localhost:3181/"),
					services.stream().map(TimestampService::getUrlAddress).collect(Collectors.toList()));

			TimestampService edited = services.get(1);
			table.getSelectionModel().select(1);
			// Trace: from [a, edited] with index 1 selected, down leaves the list as is and up
			// gives [edited, a]; then with index 0 selected, up does nothing and down gives [a,
			// edited] again.
			settings.moveTimestampServiceDown(); // the last stays
			settings.moveTimestampServiceUp();
			assertEquals(Arrays.asList(edited, a), services);
			table.getSelectionModel().select(0);
			settings.moveTimestampServiceUp(); // the first stays
			settings.moveTimestampServiceDown();
			assertEquals(Arrays.asList(a, edited), services);
			table.getSelectionModel().select(0);
			// After the moves index 0 is a, so only the edited service remains.
			settings.removeTimestampService();
			assertEquals(Arrays.asList(edited), services);
			return null;
		});
	}

	@Test
	public void tickingAddTimestampWithoutServiceAsksToSetOneUp() throws Exception {
		JFXCheckBox addTimestamp = Main.getApplicationContext().getBean(SignVerifyPanelController.class).getAddTimestampCheckBox();
		boolean wasSelected = onFx(() -> {
			servicesBefore.addAll(services);
			// With no service set, ticking the time-stamp box must ask for one.
			services.clear();
			boolean selected = addTimestamp.isSelected();
			addTimestamp.setSelected(false);
			return selected;
		});
		// Posted instead of run through onFx, so the test thread stays free to poll for the alert
		// while this call has not returned.
		Platform.runLater(() -> addTimestamp.setSelected(true)); // waits in the alert
		JFXButton setUp = null;
		// Up to 100 polls, 100 ms apart, about ten seconds in all.
		for (int i = 0; i < 100 && setUp == null; i++) {
			Thread.sleep(100);
			setUp = onFx(() -> button("NASTAVIŤ", "Pre pripojenie časovej pečiatky je potrebné nastaviť prístup k službe vyhotovenia časovej pečiatky."));
		}
		assertNotNull("no alert asking to set up a service", setUp);
		JFXButton pressed = setUp;
		onFx(() -> {
			pressed.fire();
			return null;
		});
		Stage settingsStage = null;
		for (int i = 0; i < 100 && settingsStage == null; i++) {
			Thread.sleep(100);
			settingsStage = onFx(() -> (Stage) showing(SETTINGS_TITLE));
		}
		assertNotNull("Settings did not open", settingsStage);
		Scene scene = settingsStage.getScene();
		onFx(() -> {
			assertTrue(scene.lookup("#timestampSettingsVBox").isVisible());
			assertTrue(addTimestamp.isSelected());
			// Saving while the list is still empty unticks the box that the alert's path left
			// ticked.
			settings.saveSettings();
			assertFalse(addTimestamp.isSelected());
			// Put back here as well, since this test sets both the list and the box by hand.
			services.setAll(servicesBefore);
			addTimestamp.setSelected(wasSelected);
			return null;
		});
	}

	@Test
	public void linksGoToTheDesktopAndTheWindowGoesOnAnswering() throws Exception {
		// Deleted first, so the wait sees only the addresses written by this test's clicks.
		Files.deleteIfExists(TestDocuments.desktopLog().toPath());
		onFx(() -> {
			servicesBefore.addAll(services);
			services.clear(); // the time-stamp page shows its link while no service is set
			// Each page is opened in turn and every hyperlink in it fired; the wait below needs
			// the addresses from both pages in the log.
			for (Settings page : new Settings[] { Settings.TIMESTAMP_SETTINGS, Settings.DRIVER_SETTINGS }) {
				settings.openSettings(main.getStage(), page);
				Stage shown = (Stage) showing(SETTINGS_TITLE);
				// the other page's link is disabled and does not fire
				shown.getScene().getRoot().lookupAll(".hyperlink").forEach(link -> ((Hyperlink) link).fire());
				shown.close();
			}
			return null;
		});
		TestDocuments.waitFor("both addresses on the desktop", () -> TestDocuments.desktopLog().exists()
				&& Files.readAllLines(TestDocuments.desktopLog().toPath()).containsAll(Arrays.asList("https://eidas.disig.sk/",
						"https://www.slovensko.sk/sk/na-stiahnutie")));
	}

	private static List<String> describe(List<TimestampService> list) {
		// One line per service with type, address, name, password, certificate and certificate
		// password; a null password becomes the text null.
		return list.stream().map(t -> t.getTimestampServiceType() + " " + t.getUrlAddress() + " " + t.getName() + " "
				+ (t.getPassword() == null ? null : new String(t.getPassword())) + " " + t.getCert() + " "
				+ (t.getCertPassword() == null ? null : new String(t.getCertPassword()))).collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	private TableView<Pkcs11Driver> driversTable() {
		settings.openSettings(main.getStage());
		return (TableView<Pkcs11Driver>) showing(SETTINGS_TITLE).getScene().lookup("#driversTable");
	}

	/** the button of that text in the showing window that also shows the message */
	private static JFXButton button(String text, String message) {
		// Searches only showing windows with a label whose text equals the message exactly, and
		// returns the first JFXButton with that text in the first such window.
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w.getScene() != null && w.getScene().getRoot().lookupAll(".label").stream()
					.anyMatch(n -> n instanceof Label && message.equals(((Label) n).getText()))) {
				for (Node n : w.getScene().getRoot().lookupAll(".button")) {
					if (n instanceof JFXButton && text.equals(((JFXButton) n).getText())) {
						return (JFXButton) n;
					}
				}
			}
		}
		return null;
	}
}
