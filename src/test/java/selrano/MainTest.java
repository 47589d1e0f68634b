/*
 * UI tests against the real program, started once through ProgramTestSupport before any test runs.
 * Each test does its UI work inside onFx, because JavaFX nodes must be touched on the FX thread;
 * the lambdas return null only to satisfy Callable. A failed assertion inside onFx comes back
 * through the FutureTask and fails the test.
 */
package selrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static selrano.ProgramTestSupport.onFx;

import com.jfoenix.controls.JFXDecorator;
import com.jfoenix.controls.JFXListView;

import java.util.Collections;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.BeforeClass;
import org.junit.Test;

import selrano.config.FXMLLoaderProvider;
import selrano.controller.DocumentPanelController;
import selrano.controller.SettingsPanelController;
import selrano.controller.TimestampTableViewController;

public class MainTest {

	/**
	 * Static, because the program is launched once per JVM and every test reuses its main window's
	 * controller.
	 */
	private static DocumentPanelController documentPanelController;

	@BeforeClass
	public static void start() throws Exception {
		documentPanelController = ProgramTestSupport.startProgram();
	}

	@Test
	public void mainWindowShowsDropZoneSignPanelAndMenu() throws Exception {
		onFx(() -> {
			Stage stage = documentPanelController.getStage();
			assertEquals("ClickSigner", stage.getTitle());
			assertTrue(stage.getScene().getRoot() instanceof JFXDecorator);
			Scene scene = stage.getScene();
			TabPane tabs = documentPanelController.getDocumentTabPane();
			// The tab pane keeps the template tab first and the add-tab last; new document tabs go
			// between them.
			assertEquals("newDocumentTabTemplate", tabs.getTabs().get(0).getId());
			assertEquals("addNewDocumentTab", tabs.getTabs().get(tabs.getTabs().size() - 1).getId());
			assertTrue(scene.lookup("#dropZone").isVisible());
			assertTrue(scene.lookup("#signDocumentButton").isVisible());
			MenuButton menu = documentPanelController.getMenuBtn();
			// The menu holds exactly two items, and the first must have an action wired.
			assertEquals(2, menu.getItems().size());
			assertNotNull(menu.getItems().get(0).getOnAction());
			return null;
		});
	}

	@Test
	public void settingsTimestampServiceAndTimestampTableLoadThroughTheirControllers() throws Exception {
		// The bean is fetched on the test thread; only the window work below needs the FX thread.
		SettingsPanelController settings = Main.getApplicationContext().getBean(SettingsPanelController.class);
		onFx(() -> {
			Stage owner = documentPanelController.getStage();
			settings.openSettings(owner);
			// The settings window is found by its title among the showing windows, not through the
			// controller.
			Stage settingsStage = openWindowTitled("Nastavenia");
			JFXListView<?> pages = (JFXListView<?>) settingsStage.getScene().lookup("#settingsListView");
			assertEquals(3, pages.getItems().size());

			// A new time-stamp service starts with no authentication selected, so the name field
			// is disabled while the URL field stays enabled.
			settings.configureNewTimestampService();
			Stage serviceStage = openWindowTitled("Nastavenie služby časovej pečiatky");
			Scene scene = serviceStage.getScene();
			assertTrue(((RadioButton) scene.lookup("#radioBtnNoAuth")).isSelected());
			assertTrue(scene.lookup("#tsAuthNameTxtField").isDisabled());
			assertFalse(scene.lookup("#tsUrlTxtField").isDisabled());
			serviceStage.close();
			settingsStage.close();

			// Loading through the program's loader provider gives the FXML the controller the
			// program would use; initData with an empty list checks that the table builds with no
			// time-stamps.
			FXMLLoader loader = Main.getApplicationContext().getBean(FXMLLoaderProvider.class).getLoader("/timestampTable.fxml");
			Node table = loader.load();
			((TimestampTableViewController) loader.getController()).initData(Collections.emptyList());
			assertNotNull(table.lookup("#tableView"));
			assertTrue(table.lookup("#tableView") instanceof TableView);
			assertTrue(table.lookup("#lastValidTimestampProductionTime") instanceof Label);
			return null;
		});
	}

	/** the newest showing window with the title */
	private static Stage openWindowTitled(String title) {
		// The loop keeps the last match, so with several windows of one title the one latest in
		// Window.getWindows() wins; the main window is skipped and a null title matches any
		// window.
		Stage found = null;
		for (Window w : Window.getWindows()) {
			if (w instanceof Stage && w != documentPanelController.getStage() && w.isShowing()
					&& (title == null || title.equals(((Stage) w).getTitle()))) {
				found = (Stage) w;
			}
		}
		assertNotNull("window " + title, found);
		return found;
	}
}
