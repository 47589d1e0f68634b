/*
 * Drives the started program's document panel through its controller and scene. It covers opening
 * PDFs into tabs, zooming, the page field, password dialogs, failure alerts and the signature tree
 * of a signed PDF. One controller is started once for the class and shared by every test. After
 * each test all documents are closed and the test waits for the drop zone, so the next test starts
 * from an empty panel. Scene changes go inside onFx, then waitFor polls until tabs, pages, dialogs
 * or tree nodes appear, and the private helpers read titles, page views, tree items and cells
 * straight from the scene.
 */
package selrano.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static selrano.ProgramTestSupport.onFx;
import static selrano.TestDocuments.waitFor;
import static selrano.TestDocuments.windowWithText;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import selrano.Main;
import selrano.ProgramTestSupport;
import selrano.TestDocuments;
import selrano.model.document.DocumentTab;

public class DocumentPanelControllerTest {

	/**
	 * One folder serves the whole class, so file names must differ across tests:
	 * TemporaryFolder.newFile fails when the name already exists, which is also why protectedPdf
	 * writes its unprotected source under an "open-" prefix.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static DocumentPanelController documentPanelController;

	@BeforeClass
	public static void start() throws Exception {
		documentPanelController = ProgramTestSupport.startProgram();
	}

	@After
	public void closeDocuments() throws Exception {
		onFx(() -> {
			documentPanelController.closeAllDocuments();
			return null;
		});
		// The drop zone is only in the scene while no document is open, as the assertNull after
		// opening checks, so its return shows that closing has finished.
		waitFor("the drop zone", () -> documentPanelController.getStage().getScene().lookup("#dropZone") != null);
	}

	@Test
	public void pdfsOpenEachInItsTabWithTheirPagesAndZoom() throws Exception {
		// Three pages against two, so the page count alone tells which document is shown.
		File first = TestDocuments.pdf(folder.newFile("first.pdf"), 3);
		File second = TestDocuments.pdf(folder.newFile("second.pdf"), 2);
		open(first, second);
		// The last file given becomes the selected tab, while the first keeps a tab of its own.
		waitFor("the tabs", () -> selectedTab().equals("second.pdf") && pages().size() == 2 && tabs().contains("first.pdf"));
		onFx(() -> {
			assertNull(documentPanelController.getStage().getScene().lookup("#dropZone"));
			assertTrue(((ImageView) pages().get(0)).getImage().getWidth() > 0);
			double width = ((ImageView) pages().get(0)).getFitWidth();
			((Button) documentPanelController.getHboxViewButtons().lookup("#viewActionPlus")).fire();
			// The plus button widens the first page's fit width by 200: a width of 600 becomes
			// 800, checked to within 0.1.
			assertEquals(width + 200, ((ImageView) pages().get(0)).getFitWidth(), 0.1);
			// Selecting the first tab swaps the shown pages, which the wait below sees as the
			// count going from 2 to 3.
			documentPanelController.getDocumentTabPane().getSelectionModel().select(0);
			return null;
		});
		waitFor("the first document's pages", () -> pages().size() == 3);
		onFx(() -> {
			// the page field keeps to the pages of the document shown now, not of the one shown before
			TextField page = (TextField) documentPanelController.getHboxViewButtons().lookup(".text-field");
			page.setText("3");
			assertEquals("3", page.getText());
			page.setText("4");
			assertEquals("3", page.getText());
			return null;
		});
	}

	@Test
	public void pdfsOpenedTogetherHaveTheirSignaturesReadWhileTheLastShows() throws Exception {
		open(TestDocuments.pdf(folder.newFile("one.pdf"), 1), TestDocuments.pdf(folder.newFile("two.pdf"), 1));
		// Tab 0 is one.pdf, which must become verified while two.pdf, the last opened, stays
		// selected, so reading signatures does not wait for a document to be shown.
		waitFor("the first document's signatures read", () -> selectedTab().equals("two.pdf")
				&& ((DocumentTab) documentPanelController.getDocumentTabPane().getTabs().get(0)).isVerified());
	}

	@Test
	public void passwordProtectedPdfOpensWithTheRightPassword() throws Exception {
		// Only the user password set in protectedPdf opens the file; the loop gives a wrong one
		// first, so the dialog must come back a second time, each time owned by the main stage.
		File file = protectedPdf("protected.pdf");
		open(file);
		for (String password : new String[] { "zle", "tajne" }) {
			waitFor("the password dialog", () -> windowWithText("Prosím zadajte heslo") != null);
			Window dialog = onFx(() -> windowWithText("Prosím zadajte heslo"));
			assertEquals(documentPanelController.getStage(), ((Stage) dialog).getOwner());
			onFx(() -> {
				((TextField) dialog.getScene().getRoot().lookup(".jfx-password-field")).setText(password);
				((Button) dialog.getScene().getRoot().lookup(".jfx-button")).fire();
				return null;
			});
			// Waiting for this dialog to close keeps the next round's lookup from finding the same
			// window again.
			waitFor("the password dialog closed", () -> !dialog.isShowing());
		}
		waitFor("the protected document's page", () -> selectedTab().equals("protected.pdf") && pages().size() == 1);
	}

	@Test
	public void protectedPdfNotOpenedClosesItsTabAndTheOpenDocumentShowsAgain() throws Exception {
		open(TestDocuments.pdf(folder.newFile("three.pdf"), 3));
		waitFor("the first document", () -> pages().size() == 3);
		File locked = protectedPdf("locked.pdf");
		// as "Otvoriť dokument" with a document open
		onFx(() -> {
			// The selected tab is passed here, where open passes null.
			documentPanelController.loadDocuments(Arrays.asList(locked), documentPanelController.getDocumentTabPane().getSelectionModel().getSelectedItem());
			return null;
		});
		waitFor("the password dialog", () -> windowWithText("Prosím zadajte heslo") != null);
		// Closing the password dialog without a password leads to the failure alert; once it is
		// dismissed only three.pdf may remain, selected, with its three pages and no drop zone.
		onFx(() -> {
			((Button) windowWithText("Prosím zadajte heslo").getScene().getRoot().lookupAll(".jfx-button").stream()
					.filter(b -> "ZAVRIEŤ".equals(((Button) b).getText())).findFirst().get()).fire();
			return null;
		});
		waitFor("the alert", () -> windowWithText("Dokument sa nepodarilo otvoriť") != null);
		onFx(() -> {
			((Button) windowWithText("Dokument sa nepodarilo otvoriť").getScene().getRoot().lookup(".jfx-button")).fire();
			return null;
		});
		waitFor("the first document shown again", () -> tabs().equals(Arrays.asList("three.pdf")) && selectedTab().equals("three.pdf")
				&& pages().size() == 3 && documentPanelController.getStage().getScene().lookup("#dropZone") == null);
	}

	@Test
	public void unsupportedBrokenAndNonEFormFilesGiveAnAlertAndOpenNothing() throws Exception {
		// An unsupported extension, a file that starts like a PDF but has nothing valid after the
		// header, and XML that is not an eForm.
		File text = Files.write(folder.newFile("notes.txt").toPath(), "text".getBytes()).toFile();
		File broken = Files.write(folder.newFile("broken.pdf").toPath(), "%PDF-1.4 broken".getBytes()).toFile();
		File xml = Files.write(folder.newFile("note.xml").toPath(), "<note>no eForm</note>".getBytes()).toFile();
		for (File file : new File[] { text, broken, xml }) {
			open(file);
			// Only the unsupported extension gets the alert naming the file; the other two share
			// the general alert.
			String alert = file == text ? "Nepodporovaný formát dokumentu - notes.txt" : "Dokument sa nepodarilo otvoriť";
			waitFor("alert " + alert, () -> windowWithText(alert) != null);
			onFx(() -> {
				((Button) windowWithText(alert).getScene().getRoot().lookup(".jfx-button")).fire();
				return null;
			});
			// Both conditions are awaited before the next file, so its alert is not mistaken for
			// this one's.
			waitFor("the alert closed and nothing open", () -> windowWithText(alert) == null && tabs().isEmpty());
		}
	}

	@Test
	public void signedPdfShowsItsSignaturesTimeStampAndOpensARevisionOnEnter() throws Exception {
		// twice.pdf is once.pdf signed a second time, so the tree root gets one child per
		// signature; child 0 lists the time stamp and "Rev. 2", child 1 "Rev. 1".
		File once = TestDocuments.signedPdf(TestDocuments.pdf(folder.newFile("zmluva.pdf"), 1), folder.newFile("once.pdf"), false);
		TreeView<String> tree = Main.getApplicationContext().getBean(SignVerifyPanelController.class).getAuthInfoTree();
		open(TestDocuments.signedPdf(once, folder.newFile("twice.pdf"), true));
		// The tree must be in a scene, since its cells are looked up below.
		waitFor("the signature tree", () -> tree.getScene() != null && tree.getRoot().getChildren().size() == 2);
		onFx(() -> {
			TreeItem<String> newest = tree.getRoot().getChildren().get(0);
			assertEquals("Ján Tester", newest.getValue());
			// item matches by prefix, so lines holding a signing time are checked only up to their
			// label, as with "Čas podpisu: ".
			for (String text : new String[] { "Platnosť podpisu: Neurčitý výsledok overenia", "Čas podpisu: ", "Meno: Ján",
					"Priezvisko: Tester", "Časová pečiatka (Nekvalifikovaná)", "Platnosť: Neurčitý", "Rev. 2 twice.pdf" }) {
				assertNotNull(text, item(newest, text));
			}
			// Expanding creates the rows, and cell finds only cells the tree has made for shown
			// rows.
			newest.setExpanded(true);
			item(newest, "Podpísané dokumenty").setExpanded(true);
			return null;
		});
		// the time-stamp's "Zobraziť podrobnosti" opens the time-stamp table
		waitFor("the cells", () -> cell(tree, "Časová pečiatka (Nekvalifikovaná)") != null && cell(tree, "Rev. 2 twice.pdf") != null);
		onFx(() -> {
			// The first context menu item of the time-stamp cell.
			cell(tree, "Časová pečiatka (Nekvalifikovaná)").getContextMenu().getItems().get(0).fire();
			return null;
		});
		waitFor("the time-stamp table", () -> windowWithText("Posledná platná časová pečiatka") != null);
		onFx(() -> {
			Window table = windowWithText("Posledná platná časová pečiatka");
			assertEquals(1, ((TableView<?>) table.getScene().getRoot().lookup("#tableView")).getItems().size());
			table.hide();
			// the signer's certificate goes to the desktop, and the window goes on answering
			Files.deleteIfExists(TestDocuments.desktopLog().toPath());
			cell(tree, "Ján Tester").getContextMenu().getItems().get(0).fire();
			return null;
		});
		waitFor("the certificate on the desktop", () -> TestDocuments.desktopLog().exists()
				&& Files.readAllLines(TestDocuments.desktopLog().toPath()).stream().anyMatch(f -> f.endsWith(".cer")));
		onFx(() -> {
			// a cell that showed a signed document, reused for a signature, opens no document on a double click
			TreeCell<String> reused = cell(tree, "Rev. 2 twice.pdf");
			// updateIndex moves the cell onto the second signature's row, as the tree does when it
			// reuses cells; its click handler must then be gone.
			reused.updateIndex(tree.getRow(tree.getRoot().getChildren().get(1)));
			assertNull(reused.getOnMouseClicked());
			// Enter on the first signature's signed document opens that revision, unsigned, in its own tab
			tree.getSelectionModel().select(item(tree.getRoot().getChildren().get(1), "Rev. 1 twice.pdf"));
			Event.fireEvent(tree, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			return null;
		});
		waitFor("the unsigned revision", () -> selectedTab().equals("Rev. 1 twice.pdf") && windowWithText("Nepodpísaný dokument") != null);
	}

	/**
	 * Writes a one-page PDF under "open-" plus the name, then saves an encrypted copy under the
	 * name itself; the password test types its user password second, and the owner password is
	 * never typed.
	 */
	private static File protectedPdf(String name) throws Exception {
		File file = folder.newFile(name);
		try (PDDocument document = PDDocument.load(TestDocuments.pdf(folder.newFile("open-" + name), 1))) {
			document.protect(new StandardProtectionPolicy("owner", "tajne", new AccessPermission()));
			document.save(file);
		}
		return file;
	}

	/**
	 * Opens the files with null as the second argument, as when no document is selected.
	 */
	private static void open(File... files) throws Exception {
		onFx(() -> {
			documentPanelController.loadDocuments(Arrays.asList(files), null);
			return null;
		});
	}

	private static String selectedTab() {
		return documentPanelController.getDocumentTabPane().getSelectionModel().getSelectedItem().getText();
	}

	/**
	 * Titles of tabs without an id, in tab order; a tab given an id is left out of every check
	 * that uses this list.
	 */
	private static List<String> tabs() {
		return documentPanelController.getDocumentTabPane().getTabs().stream().filter(t -> t.getId() == null).map(Tab::getText)
				.collect(Collectors.toList());
	}

	/** the page views of the PDF shown */
	private static List<Node> pages() {
		// While a PDF shows, the first child of documentVBox is a ScrollPane whose VBox holds the
		// page views; any other first child, or none, gives an empty list instead of failing.
		List<Node> shown = ((VBox) documentPanelController.getStage().getScene().lookup("#documentVBox")).getChildren();
		return !shown.isEmpty() && shown.get(0) instanceof ScrollPane
				? ((VBox) ((ScrollPane) shown.get(0)).getContent()).getChildren() : Collections.emptyList();
	}

	/**
	 * Depth-first: each child is tested before its own subtree, and a child's whole subtree before
	 * its next sibling; the first value starting with the prefix wins, and null comes back when
	 * none does.
	 */
	private static TreeItem<String> item(TreeItem<String> parent, String prefix) {
		for (TreeItem<String> child : parent.getChildren()) {
			TreeItem<String> found = child.getValue().startsWith(prefix) ? child : item(child, prefix);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static TreeCell<String> cell(TreeView<String> tree, String text) {
		return (TreeCell<String>) tree.lookupAll(".tree-cell").stream().filter(c -> text.equals(((TreeCell<?>) c).getText()))
				.findFirst().orElse(null);
	}
}
