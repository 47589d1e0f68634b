/*
 * Renders the cells of a signature tree and attaches row actions based on what a SignatureTreeItem
 * holds. A signer certificate gets a certificate-detail menu, and a timestamp list gets a menu
 * that opens a timestamp table window. A signed document can be opened by double-click, by Enter
 * or from its menu. Opening writes the document to a temporary file, hands it to
 * DocumentPanelController and adds a DocumentTab built from DocumentValidator's signature results.
 * The opened document is passed along with every signed document found by climbing to the tree's
 * root and walking back down.
 */
package selrano.view;

import com.jfoenix.controls.JFXDecorator;
import com.jfoenix.controls.JFXTreeCell;

import eu.europa.esig.dss.DSSDocument;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.springframework.util.ObjectUtils;

import selrano.Main;
import selrano.config.FXMLLoaderProvider;
import selrano.controller.DocumentPanelController;
import selrano.controller.SignVerifyPanelController;
import selrano.controller.TimestampTableViewController;
import selrano.model.Signature;
import selrano.model.SignatureTreeItem;
import selrano.model.Timestamp;
import selrano.model.document.DocumentTab;
import selrano.model.document.DocumentValidator;
import selrano.utils.CertificateUtils;
import selrano.utils.Utils;

public class SignatureTreeCell extends JFXTreeCell<String> {

	private static final String DOCUMENT_CANNOT_BE_OPENED = "Dokument sa nepodarilo otvoriť";

	private static final String WARNING_LABEL = "Upozornenie";

	private static final Logger log = Logger.getLogger(SignatureTreeCell.class);

	private static final String TIMESTAMP_TABLE_FXML = "/timestampTable.fxml";

	private static final String TIMESTAMPS_LABEL = "Časové pečiatky";

	private static final String OPEN_DOCUMENT_LABEL = "Otvoriť dokument";

	private static final String SHOW_DETAILS_LABEL = "Zobraziť podrobnosti";

	private DocumentPanelController documentPanelController;

	private DocumentValidator documentValidator;

	public SignatureTreeCell(DocumentPanelController documentPanelController, DocumentValidator documentValidator) {
		this.documentPanelController = documentPanelController;
		this.documentValidator = documentValidator;
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		// a reused cell drops the handler and menu of the item it showed before
		setOnMouseClicked(null);
		setContextMenu(null);
		if (item != null && !empty) {
			if(getTreeItem() instanceof SignatureTreeItem) {
				setFocusTraversable(true);
				SignatureTreeItem treeItem = (SignatureTreeItem) getTreeItem();
				// The branches are tested in order and only the first match applies. For example,
				// an item with a signature, a document and timestamps takes the timestamp branch.
				if (treeItem.getSignature() != null && treeItem.getDocument() == null) {
					Signature signature = treeItem.getSignature();
					setContextMenu(createContextMenuCertDetail(signature.getX509Certificate()));
					// The stylesheet is added to the whole scene, not only to this cell.
					getScene().getStylesheets().add("/auth-info-context-menu.css");
				} else if (!ObjectUtils.isEmpty(treeItem.getTimestamps())) {
					setContextMenu(createContextMenuTimestamps(treeItem.getTimestamps()));
					// The icon is set on the tree item itself, so the setGraphic call below copies
					// it into this cell and into any cell that later shows the item.
					ImageView icon = new ImageView(Icons.getImage(Icons.TIMESTAMP_ICON, 22, 22));
					getTreeItem().setGraphic(icon);
				} else if (treeItem.getDocument() != null) {
					// The set is computed at update time and captured by the click handler and the
					// menu, so both use the set as it stood then.
					Set<DSSDocument> allSignedDocuments = getAllSignedDocumentsInHierarchy(treeItem);
					setOnMouseClicked(e -> {
						if (e.getButton().equals(MouseButton.PRIMARY)) {
							if (e.getClickCount() == 2) {
								openFile(treeItem.getDocument(), allSignedDocuments);
							}
						}
					});
					// the keys go to the focused tree view, never to its cells
					getTreeView().setOnKeyPressed(e -> {
						// The handler reads the current selection rather than this cell's item, so
						// whichever document cell installed it last, Enter opens the selected row
						// with a set recomputed for that row.
						TreeItem<String> selected = getTreeView().getSelectionModel().getSelectedItem();
						if (e.getCode().equals(KeyCode.ENTER) && selected instanceof SignatureTreeItem && ((SignatureTreeItem) selected).getDocument() != null) {
							openFile(((SignatureTreeItem) selected).getDocument(), getAllSignedDocumentsInHierarchy(selected));
						}
					});
					setContextMenu(createContextMenuDocument(treeItem.getDocument(), allSignedDocuments));
				} else {
					setContextMenu(null);
				}
			}
			// This runs for every non-empty item, SignatureTreeItem or not, so plain TreeItems
			// still show their own graphic.
			setGraphic(getTreeItem().getGraphic());
			setText(item);
		} else {
			// Empty cells are cleared so that a reused cell shows no stale text or graphic.
			setText(null);
			setGraphic(null);
		}

	}

	private ContextMenu createContextMenuDocument(DSSDocument document, Set<DSSDocument> signedDocuments) {
		ContextMenu contextMenu = new ContextMenu();
		contextMenu.setAutoFix(true);
		contextMenu.setHideOnEscape(true);
		contextMenu.setAutoHide(true);
		MenuItem certDetail = new MenuItem(OPEN_DOCUMENT_LABEL);
		certDetail.setOnAction(e -> openFile(document, signedDocuments));
		contextMenu.getItems().addAll(certDetail);
		return contextMenu;
	}

	private void openFile(DSSDocument document, Set<DSSDocument> signedDocuments) {
		// Declared outside the try so the catch block can delete the temporary file if it was
		// already created.
		File f = null;
		try {
			f = Utils.createTempFileFromDSSDocument(document);
			// openDocument decides whether the file is shown; when it returns false, the temporary
			// file is deleted and no tab is added.
			if (documentPanelController.openDocument(f, true)) {
				DocumentTab docTab = new DocumentTab(f, documentValidator.retrieveDocumentSignatures(f), true);
				// The new tab goes before the current last tab and becomes second-to-last: tabs
				// [A, B] turn into [A, new, B], and get(size - 2) then returns the new tab.
				documentPanelController.getDocumentTabPane().getTabs().add(documentPanelController.getDocumentTabPane().getTabs().size() - 1, docTab);
				documentPanelController.showDocument((DocumentTab) documentPanelController.getDocumentTabPane().getTabs().get(documentPanelController.getDocumentTabPane().getTabs().size() - 2),
						signedDocuments);
				documentPanelController.showLastDocument();
			} else {
				f.delete();
			}
		} catch (Throwable ex) {
			// Any Throwable is handled the same way: it is logged, the temporary file is removed,
			// the document is closed in the panel and an error alert is shown.
			log.error(ex.getMessage(), ex);
			if (f != null) {
				// delete loaded temp document
				f.delete();
			}
			documentPanelController.closeDocument(f);
			documentPanelController.showAlert(Alert.AlertType.ERROR, WARNING_LABEL, null, DOCUMENT_CANNOT_BE_OPENED, true);
		}
	}

	private ContextMenu createContextMenuCertDetail(X509Certificate cert) {
		ContextMenu contextMenu = new ContextMenu();
		contextMenu.setAutoFix(true);
		contextMenu.setHideOnEscape(true);
		contextMenu.setAutoHide(true);
		MenuItem certDetail = new MenuItem(SHOW_DETAILS_LABEL);
		// The menu is hidden in finally, whether the detail view opened or threw; failures are
		// only logged.
		certDetail.setOnAction(e -> {
			try {
				CertificateUtils.showCertificateDetail(cert);
			} catch (CertificateException | IOException e1) {
				log.error(e1.getMessage());
			} finally {
				contextMenu.hide();
			}
		});
		contextMenu.getItems().addAll(certDetail);
		return contextMenu;
	}

	private ContextMenu createContextMenuTimestamps(List<Timestamp> timestamps) {
		ContextMenu contextMenu = new ContextMenu();
		contextMenu.setAutoFix(true);
		contextMenu.setHideOnEscape(true);
		contextMenu.setAutoHide(true);
		MenuItem certDetail = new MenuItem(SHOW_DETAILS_LABEL);
		certDetail.setOnAction(e -> {
			showTimestampTable(timestamps);
		});
		contextMenu.getItems().addAll(certDetail);
		return contextMenu;
	}

	private void showTimestampTable(List<Timestamp> timestamps) {
		// The loader is fetched from the FXMLLoaderProvider bean in the application context each
		// time the table is shown.
		FXMLLoader loader = Main.getApplicationContext().getBean(FXMLLoaderProvider.class).getLoader(TIMESTAMP_TABLE_FXML);
		try {
			BorderPane rootNode = loader.load();
			Stage stage = new Stage();
			stage.getIcons().add(Icons.getImage("/icons/PODPISOVAC_ikonka_FINAL.svg", 100, 100));
			stage.setTitle(TIMESTAMPS_LABEL);
			stage.setMinHeight(150);
			stage.setMinWidth(400);
			// The loaded pane is wrapped in a JFXDecorator, which becomes the scene root and is
			// styled by the stylesheet added below.
			JFXDecorator decorator = new JFXDecorator(stage, rootNode, false, false, false);
			Scene scene = new Scene(decorator);
			String uri = getClass().getResource("/window-jfxdecorator.css").toExternalForm();
			scene.getStylesheets().add(uri);
			stage.setScene(scene);
			// The controller exists only after load() has run, so initData must come after the
			// load.
			TimestampTableViewController timestampTableViewController = loader.getController();
			timestampTableViewController.initData(timestamps);
			stage.show();
		} catch (IOException e1) {
			// A load failure is only logged, and no window appears.
			log.error(e1.getMessage(), e1);
		}
	}

	private Set<DSSDocument> getAllSignedDocumentsInHierarchy(TreeItem<String> treeItem) {
		// A set is used, so a document reachable under several signatures is collected once, by
		// its equals.
		Set<DSSDocument> documents = new HashSet<>();
		TreeItem<String> root = getRootItem(treeItem);
		// Expects a fixed depth: the root, then signature items, then a child whose value is
		// SIGNED_DOCUMENTS_LABEL, whose children are cast to SignatureTreeItem.
		for (TreeItem<String> signature : root.getChildren()) {
			for (TreeItem<String> item : signature.getChildren()) {
				if (item.getValue().equals(SignVerifyPanelController.SIGNED_DOCUMENTS_LABEL)) {
					for (TreeItem<String> docItem : item.getChildren()) {
						if (((SignatureTreeItem) docItem).getDocument() != null) {
							documents.add(((SignatureTreeItem) docItem).getDocument());
						}
					}
				}
			}
		}
		return documents;
	}

	private TreeItem<String> getRootItem(TreeItem<String> treeItem) {
		// Recurses up through the parents until it reaches an item without one, which is the
		// tree's root.
		if (treeItem.getParent() == null) {
			return treeItem;
		} else {
			return getRootItem(treeItem.getParent());
		}
	}

}
