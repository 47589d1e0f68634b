/*
 * Runs the main document window: a tab pane holds one tab per opened PDF or XML file, plus a "+"
 * tab kept last and a placeholder tab shown while nothing is open. Files come from the file
 * chooser, drag and drop or startup arguments, and go through loadDocuments. That method checks
 * extensions on a single daemon worker thread, registers each new file in the opened-documents set
 * and reads signatures or form data. It then shows the tabs on the FX thread through PdfViewer or
 * EFormViewer. Alerts dim and lock the window while shown, and on Windows an update check can
 * download and launch an installer before smart-card monitoring starts.
 */
package selrano.controller;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXSpinner;

import eu.europa.esig.dss.DSSDocument;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

import selrano.Main;
import selrano.model.DocumentType;
import selrano.model.document.DocumentTab;
import selrano.model.document.DocumentValidator;
import selrano.smartcard.edoc.InspectionManager;
import selrano.update.Updater;
import selrano.utils.RetentionFileChooser;
import selrano.utils.ThreadUtils;
import selrano.utils.Utils;
import selrano.view.CustomAlert;
import selrano.view.DownloadProgressForm;
import selrano.view.EFormViewer;
import selrano.view.Icons;
import selrano.view.PdfPasswordDialog;
import selrano.view.PdfViewer;
import selrano.view.SceneNavigation;
import selrano.view.UpdateAlert;
import selrano.view.ViewNavigation;

@Component
public class DocumentPanelController extends Observable {

	/**
	 * Loads of documents and the update download all go through this one worker, so they run one
	 * after another.
	 */
	private static final Logger log = Logger.getLogger(DocumentPanelController.class);

	/**
	 * Tab ids compared against getId() to tell the "+" tab and the placeholder tab from document
	 * tabs.
	 */
	private static final String ADD_NEW_DOCUMENT_TAB = "addNewDocumentTab";
	private static final String NEW_DOCUMENT_TAB_TEMPLATE = "newDocumentTabTemplate";
	private static final String DOCUMENT_CANNOT_BE_OPENED = "Dokument sa nepodarilo otvoriť";

	@FXML
	private BorderPane rootBorderPane;
	@FXML
	private SplitPane mainSplitPane;
	@FXML
	private Button addDocumentBtn;
	@FXML
	private VBox documentVBox;
	@FXML
	private Label dropDocumentsLabel;
	@FXML
	private VBox certTreeStructureVBox;
	@FXML
	private HBox hboxViewButtons;
	@FXML
	private GridPane documentGridPane;
	@FXML
	private Tab addNewDocumentTab;
	@FXML
	private Tab newDocumentTabTemplate;
	@FXML
	private TabPane documentTabPane;
	@FXML
	private MenuButton menuBtn;
	@FXML
	private StackPane documentStackPane;
	@FXML
	private VBox dropZone;
	@FXML
	private ImageView uploadFileIcon;

	@Autowired
	private SignVerifyPanelController signVerifyPanelController;
	@Autowired
	private SettingsPanelController settingsPanelController;
	@Autowired
	private PdfViewer pdfViewer;
	@Autowired
	private SceneNavigation sceneNavigation;
	@Autowired
	private DocumentValidator documentValidator;
	@Autowired
	private Updater updater;
	@Autowired
	private EFormViewer eFormViewer;
	/**
	 * Viewer whose buttons and ctrl+wheel zoom are active; null until the first document is shown.
	 */
	private ViewNavigation currentViewer;
	private JFXSpinner spinner;
	/**
	 * Single daemon thread, so a pending load or download does not keep the JVM alive.
	 */
	private ExecutorService execService;
	private InspectionManager inspectionManager;
	private Stage stage;
	/**
	 * Files that have a tab or are being loaded; the key for duplicate detection, compared with
	 * File.equals, so two different path strings for one file count as two entries.
	 */
	private Set<File> currentOpenedDocuments = new HashSet<>();
	/**
	 * Alerts currently shown; removeBlurFromWindow keeps the window dimmed while this is
	 * non-empty.
	 */
	private Set<JFXAlert<JFXButton>> alerts = new HashSet<>();
	/**
	 * Progress window of a running update download; null when none is shown.
	 */
	private DownloadProgressForm dpf = null;
	/**
	 * Kept so the previous filter can be removed before another viewer's filter is added.
	 */
	private EventHandler<ActionEvent> viewNavigationEventHandler;

	/**
	 * Must be called after initialize, since it uses inspectionManager and the FXML nodes.
	 * Monitoring starts here unless an update download was started, in which case the download's
	 * failure or cancel handler starts it.
	 */
	public void setStage(Stage stage) {
		this.stage = stage;
		this.signVerifyPanelController.setStage(stage);
		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			public void handle(WindowEvent event) {
				exitApplication();
			}
		});
		// Binding makes the split pane follow window resizes.
		this.mainSplitPane.prefWidthProperty().bind(stage.widthProperty());
		stage.setMinWidth(850);
		this.sceneNavigation.initNavigationTraversal(stage.getScene().getRoot());
		if (!Utils.OperatingSystem.WIN.equals(Utils.getOperatingSystem())) {
			this.inspectionManager.startMonitoring();
		} else if (!checkForUpdates()) {
			this.inspectionManager.startMonitoring();
		}
	}

	@FXML
	public void initialize() {
		// Threads are daemons so exiting the FX platform is not held back by an idle or busy
		// worker.
		this.execService = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
				return t;
			});

		// Clicking the document area takes focus, so keyboard and scroll events reach it.
		this.documentStackPane.setOnMousePressed(e -> this.documentStackPane.requestFocus());
		setOnCtrlWheelScrollListener();
		this.spinner = new JFXSpinner();
		this.spinner.setPrefSize(100.0, 100.0);
		this.spinner.setMaxHeight(100.0);
		this.uploadFileIcon.setImage(Icons.getImage(Icons.UPLOAD_FILE_ICON, 80, 80));

		this.documentGridPane.setBackground(
				new Background(new BackgroundFill(Color.WHITESMOKE, CornerRadii.EMPTY, Insets.EMPTY)));

		// disable arrow key navigation on documentTabPane
		this.documentTabPane.addEventFilter(KeyEvent.ANY, e -> {
			// Arrow keys would otherwise switch tabs, which would fire the selection listener and
			// load documents.
			if (e.getCode().equals(KeyCode.DOWN) || e.getCode().equals(KeyCode.LEFT) || e.getCode().equals(KeyCode.RIGHT)
					|| e.getCode().equals(KeyCode.UP)) {
				e.consume();
			}
		});

		// show the first TAB
		this.documentTabPane.getSelectionModel().select(0);
		// Drives what the panel shows when the selected tab changes; loads triggered from "+" or
		// the placeholder show their document themselves, so those transitions are skipped here.
		this.documentTabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
			@Override
			public void changed(ObservableValue<? extends Tab> observable,
					Tab oldValue, Tab newValue) {
				if (newValue == null) {
					return;
				}

				// Selecting "+" either restores the empty state, when it is the only tab, or opens
				// the file chooser.
				if (ADD_NEW_DOCUMENT_TAB.equals(newValue.getId())) {
					// SHOW INFO PANEL FOR ADDING NEW DOCUMENTS
					if (documentTabPane.getTabs().size() == 1) {
						documentGridPane.setBackground(new Background(
								new BackgroundFill(Color.WHITESMOKE, CornerRadii.EMPTY, Insets.EMPTY)));
						documentVBox.getChildren().clear();
						hboxViewButtons.getChildren().clear();
						documentVBox.getChildren().addAll(dropZone);
						// Reinserting the placeholder at index 0 and selecting it fires this
						// listener again with "+" as old value, which returns at the check below.
						documentTabPane.getTabs().add(0, newDocumentTabTemplate);
						documentTabPane.getSelectionModel().selectFirst();
						signVerifyPanelController.showNoOpenedDocumentAuthPanel();
					} else {
						try {
							// SHOW A FILE CHOOSER TO SELECT NEW DOCUMENTS
							loadDocuments(null, oldValue);
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					}

				} else {
					if (ADD_NEW_DOCUMENT_TAB.equals(oldValue.getId())
							|| NEW_DOCUMENT_TAB_TEMPLATE.equals(oldValue.getId())) {
						return;
					}
					// SHOW SELECTED DOCUMENT
					try {
						// Closes the PDF held by the viewer when moving to another tab, so only
						// the displayed PDF stays open in the viewer.
						if ((pdfViewer.getDocument() != null)
								&& !pdfViewer.getDocumentTab().equals(newValue)) {
							pdfViewer.getDocument().close();
						}
						showDocument((DocumentTab) newValue, null);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		});

		this.dropDocumentsLabel.setWrapText(true);
		this.dropDocumentsLabel.setTextAlignment(TextAlignment.CENTER);

		ImageView icon = new ImageView(Icons.getImage(Icons.MENU_ICON, 18, 18));
		this.menuBtn.setGraphic(icon);

		this.inspectionManager = new InspectionManager(this.signVerifyPanelController);

		this.documentTabPane.getSelectionModel().selectFirst();

		// Files given on the command line are loaded as soon as the view is ready.
		if (!ObjectUtils.isEmpty(Main.getStartupFilesArgs()))
			loadDocuments(Main.getStartupFilesArgs(), null);
	}

	/**
	 * Failures are logged, not thrown, so startup continues without update data.
	 */
	public void getUpdateJson() {
		try {
			this.updater.getUpdateJson();
		} catch (JSONException | IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns true only when a download task was submitted; every other path returns false so
	 * setStage starts monitoring itself.
	 */
	private boolean checkForUpdates() {
		if (this.updater.isNewVersion()) {
			applyBlurToWindow();
			UpdateAlert updateAlert = new UpdateAlert(getStage(), this.updater.isMandatoryUpdate());
			Optional<Boolean> result = updateAlert.showAndWait();
			// The alert's Boolean result is read directly: false means the user declined, and a
			// mandatory update then ends the application.
			if (!result.get()) {
				if (this.updater.isMandatoryUpdate()) {
					exitApplication();
				}
				removeBlurFromWindow();
				return false;
			}

			final Task<Void> downloadUpdateTask = this.updater.createSetupFileDownloadTask();
			// A null task means no download could be prepared; any progress window left over is
			// hidden before the warning.
			if (downloadUpdateTask == null) {
				if (this.dpf != null) {
					this.dpf.getProgressFormStage().hide();
					this.dpf = null;
				}
				showAlert(AlertType.WARNING, "Aktualizácia neúspešná", null,
						"Aktualizáciu sa nepodarilo vykonať", false, true);
				return false;
			} else {
				// Shows the progress window once the task starts. Size shown in whole MiB by
				// integer division, e.g. 52,428,800 bytes / 1024 / 1024 = 50, and anything under 1
				// MiB shows 0.
				downloadUpdateTask.setOnRunning(e -> Platform.runLater(() -> {
					this.dpf = new DownloadProgressForm(getStage(), downloadUpdateTask);
					this.dpf.setDownloadSizeLabel(Integer.toString(this.updater.getContentLength() / 1024 / 1024));
					this.dpf.getProgressFormStage().show();
					this.dpf.getPb().requestFocus();
				}));

				downloadUpdateTask.setOnSucceeded(e -> {
					this.dpf.setLabel("Čaká sa na dokončenie...");
					// The progress property is bound to the task, and a bound property cannot be
					// set, so it is unbound before switching to indeterminate.
					this.dpf.getPb().progressProperty().unbind();
					this.dpf.getPb().setProgress(ProgressBar.INDETERMINATE_PROGRESS);
					try {
						execUpdate();
					} catch (IOException ex) {
						log.error(ex.getMessage(), ex);
						// An unzip or launch failure is routed to the same handler as a failed
						// download.
						downloadUpdateTask.getOnFailed().handle(e);
					}
				});

				downloadUpdateTask.setOnFailed(e -> {
					this.dpf.getProgressFormStage().hide();
					this.dpf = null;
					// For a mandatory update the only button ends the application; otherwise the
					// button just closes the alert.
					if (this.updater.isMandatoryUpdate()) {
						JFXButton cancelButtonType = new JFXButton("UKONČIŤ APLIKÁCIU");
						cancelButtonType.setOnAction(e2 -> {
							exitApplication();
						});
						showAlert(AlertType.WARNING, "Aktualizácia", null, "Aktualizácia nebola úspešná", false, false,
								cancelButtonType);
					} else {
						JFXButton cancelButtonType = new JFXButton("ZRUŠIŤ");
						cancelButtonType.setOnAction(e2 -> {
						});
						showAlert(AlertType.WARNING, "Aktualizácia", null, "Aktualizácia nebola úspešná", false, true,
								cancelButtonType);
					}

						this.inspectionManager.startMonitoring();
					});

				// A cancelled download deletes its partial setup file; a mandatory update then
				// exits instead of returning to the window.
				downloadUpdateTask.setOnCancelled(e -> {
					this.updater.getTempSetupFile().delete();
					this.dpf.getPb().progressProperty().unbind();
					this.dpf.getPb().setProgress(ProgressBar.INDETERMINATE_PROGRESS);
					if (this.updater.isMandatoryUpdate()) {
						exitApplication();
					}
					this.dpf.getProgressFormStage().hide();
					this.dpf = null;
					removeBlurFromWindow();
						this.inspectionManager.startMonitoring();
					});

				// Queued on the shared worker, so the download waits behind any document load
				// already running.
				Platform.runLater(() -> this.execService.execute(downloadUpdateTask));
				return true;
			}
		}

		return false;
	}

	/**
	 * Unzips the downloaded setup next to the temp file, launches the installer from that folder
	 * through cmd, then exits so the installer is not blocked by the running application.
	 */
	private void execUpdate() throws IOException {
		Utils.unzipFile(this.updater.getTempSetupFile());
		// start reads a first quoted argument as the window title: an empty one, so that the path, quoted for its spaces, is run
		Runtime.getRuntime()
				.exec(new String[] { "cmd", "/c", "start", "",
						this.updater.getTempSetupFile().getParentFile().getAbsolutePath()
								+ "/" + Updater.CLICKSIGNER_SETUP_EXE_NAME });

		exitApplication();
	}

	@FXML
	private void handleDragOver(DragEvent e) {
		// Drops are only accepted while no document is open, which is when the drop zone is
		// visible.
		if (this.currentOpenedDocuments.isEmpty() && e.getDragboard().hasFiles()) {
			e.acceptTransferModes(TransferMode.ANY);
		}
	}

	@FXML
	private void handleDrop(DragEvent e) throws Exception {
		// All dropped files go through the same path as chooser selections, including extension
		// checks.
		List<File> files = e.getDragboard().getFiles();

		loadDocuments(files, null);
	}

	@FXML
	private void handleAddDocument(Event e) throws Exception {
		// With documents open the current tab is passed so it can be reselected if nothing is
		// chosen; with none open, null makes the drop zone reappear.
		loadDocuments(null, (this.currentOpenedDocuments.isEmpty() ? null : this.documentTabPane.getSelectionModel().getSelectedItem()));
		e.consume();
	}

	@FXML
	private void openSettings() {
		this.settingsPanelController.openSettings(this.stage);
	}

	@FXML
	private void exitApplication() {
		// System.exit ends the JVM even if non-daemon threads, such as the signature-reading
		// thread, are still running.
		Platform.exit();
		System.exit(0);
	}

	/**
	 * Entry point for opening files; files null means "ask with the file chooser". oldTab is the
	 * tab to return to if nothing gets loaded. Work runs on execService, and every UI change
	 * inside it is posted to the FX thread.
	 */
	public void loadDocuments(final List<File> files, final Tab oldTab) {
		// The spinner replaces the content only when no document is being displayed (placeholder
		// shown or no previous tab).
		if ((oldTab == null) || NEW_DOCUMENT_TAB_TEMPLATE.equals(oldTab.getId())) {
			this.documentVBox.getChildren().clear();
			this.documentStackPane.getChildren().addAll(this.spinner);
		}

		this.rootBorderPane.setCursor(Cursor.WAIT);
		this.rootBorderPane.setOnMousePressed(e -> this.rootBorderPane.requestFocus());
		// Executor that posts to the FX thread; all scene-graph changes from the task go through
		// it.
		final Executor exec = Platform::runLater;

		Task<Boolean> backgroundTask = new Task<Boolean>() {
			@Override
			protected Boolean call() throws Exception {
				exec.execute(() -> rootBorderPane.setCursor(Cursor.WAIT));

				List<File> tmpFiles = new ArrayList<>();

				if (files == null) {
					// The chooser must run on the FX thread, so it is wrapped in a FutureTask and
					// posted; get() blocks this worker until the user answers.
					FutureTask<List<File>> getFilesTask = new FutureTask<>(() -> {
						return getFiles();
					});
					exec.execute(getFilesTask);
					tmpFiles = getFilesTask.get();

					// Nothing chosen: remove the spinner and return to the placeholder at index 0
					// with its drop zone, to the previous tab, or to the drop zone.
					if (ObjectUtils.isEmpty(tmpFiles)) {
						exec.execute(() -> {
							documentStackPane.getChildren().remove(spinner);

						if (oldTab != null) {
							if (NEW_DOCUMENT_TAB_TEMPLATE.equals(oldTab.getId())) {
								documentTabPane.getSelectionModel().select(0);
								documentVBox.getChildren().addAll(dropZone);
							} else {
								documentTabPane.getSelectionModel().select(oldTab);
							}
						} else {
							documentVBox.getChildren().addAll(dropZone);
						}
						});

						return false;
					}
				} else
					tmpFiles.addAll(files);

				// Null when any file has an unsupported extension; empty when every file was
				// already open.
				List<DocumentTab> tabs = processDocumentsToLoad(tmpFiles);

				if (ObjectUtils.isEmpty(tabs)) {
					exec.execute(() -> {
						documentStackPane.getChildren().remove(spinner);

						if (oldTab != null) {
							if (addNewDocumentTab.equals(documentTabPane.getSelectionModel().getSelectedItem()))
								documentTabPane.getSelectionModel().select(oldTab);
							else if (!oldTab.equals(documentTabPane.getSelectionModel().getSelectedItem())) {
								// a file already open: its tab was selected while "+" was, which the tab listener does not show
								try {
									showDocument((DocumentTab) documentTabPane.getSelectionModel().getSelectedItem(), null);
								} catch (Exception e) {
									log.error(e.getMessage(), e);
								}
							}
						} else
							documentVBox.getChildren().addAll(dropZone);
					});

					return false;
				}

				try {
					// Only the last file is read here, since it is the one shown first; reading
					// failures abort the whole batch.
					if (tabs.get(tabs.size() - 1).getFileType().equals(DocumentTab.FileType.PDF))
						tabs.get(tabs.size() - 1).setSignatures(documentValidator
								.retrieveDocumentSignatures(tabs.get(tabs.size() - 1).getDocument()));
					else if (tabs.get(tabs.size() - 1).getFileType().equals(DocumentTab.FileType.XML))
						eFormViewer.loadDocument(tabs.get(tabs.size() - 1));
				} catch (Throwable e) {
					log.error(e.getMessage(), e);
					exec.execute(() -> {
						showAlert(AlertType.ERROR, "Chyba", null, DOCUMENT_CANNOT_BE_OPENED, true);
						// The batch's tabs were registered as opened but never added to the pane,
						// so they are unregistered to allow reopening.
						tabs.forEach(t -> removeOpenedDocument(t));
						documentStackPane.getChildren().remove(spinner);
						if (oldTab != null)
							documentTabPane.getSelectionModel().select(oldTab);
						else
							documentVBox.getChildren().addAll(dropZone);
					});

					return false;
				}

				// loading others async
				if (tabs.size() > 1) {
					// Remaining PDFs get their signatures on a separate plain thread so the last
					// document can be shown without waiting. It skips non-PDFs, the last tab
					// (already read above) and tabs already verified.
					new Thread(() -> {
						for (DocumentTab tab : tabs) {
							if (!tab.getFileType().equals(DocumentTab.FileType.PDF) || tabs.indexOf(tab) == tabs.size() - 1 || tab.isVerified())
								continue;

							try {
								tab.setSignatures(documentValidator
										.retrieveDocumentSignatures(tab.getDocument()));
							} catch (Throwable e1) {
								log.error(e1.getMessage(), e1);
							}
						}
					}).start();
				}

				// Posted without waiting for completion, so the task ends and the cursor resets
				// possibly before the tabs appear.
				FutureTask<Void> showDocumentTabsTask = new FutureTask<>(() -> {
					return showDocumentTabs(tabs);
				});
				exec.execute(showDocumentTabsTask);
				return true;
			}
		};

		backgroundTask.setOnSucceeded(e -> this.rootBorderPane.setCursor(Cursor.DEFAULT));
		backgroundTask.setOnFailed(e -> this.rootBorderPane.setCursor(Cursor.DEFAULT));
		this.execService.execute(backgroundTask);
	}

	/**
	 * Runs on the FX thread. It inserts the new tabs before "+", removes the placeholder and shows
	 * the last inserted tab. Skipped when no document is registered, e.g. after closeAllDocuments
	 * ran during the load; the spinner is removed either way.
	 */
	private Void showDocumentTabs(List<DocumentTab> tabs) throws Exception {
		if (!ObjectUtils.isEmpty(this.currentOpenedDocuments)) {

			for (DocumentTab t : tabs) {
				t.setOnCloseRequest(e -> {
					removeOpenedDocument(t);
				});

				t.setOnClosed(e -> {
					documentTabPane.autosize();
					documentTabPane.requestLayout();
				});

				// Inserting at size - 1 keeps "+" as the last tab; e.g. with tabs [A, +], adding B
				// gives [A, B, +].
				this.documentTabPane.getTabs().add(this.documentTabPane.getTabs().size() - 1, t);
			}

			this.documentVBox.getChildren().clear();
			this.documentTabPane.getTabs().remove(this.newDocumentTabTemplate);
			// After the placeholder is removed, size - 2 is the last inserted tab. It is shown
			// directly because selection changes coming from "+" or the placeholder are ignored by
			// the listener.
			showDocument((DocumentTab) this.documentTabPane.getTabs().get(this.documentTabPane.getTabs().size() - 2), null);
			showLastDocument();
			// the last document did not open and its tab closed: the tab listener does not show the one selected now
			if (!this.documentTabPane.getTabs().contains(tabs.get(tabs.size() - 1)) && !this.currentOpenedDocuments.isEmpty())
				showDocument((DocumentTab) this.documentTabPane.getSelectionModel().getSelectedItem(), null);
		}

		this.documentStackPane.getChildren().remove(this.spinner);

		return null;
	}

	private List<File> getFiles() {
		return RetentionFileChooser.showOpenMultipleDialog("Načítať dokument", this.stage.getScene().getWindow(), RetentionFileChooser.FilterMode.values());
	}

	/**
	 * Rejects the whole batch if any one extension does not match a valid file type; the match is
	 * exact string equality, so case matters. The alert is posted because this runs on the worker
	 * thread.
	 */
	private List<DocumentTab> processDocumentsToLoad(List<File> files) throws Exception {
		if ((files == null) || files.isEmpty()) {
			return null;
		}

		List<String> validExtensions = new ArrayList<>();

		for (DocumentTab.FileType ft : DocumentTab.FileType.getValidFileTypes()){
			validExtensions.add(ft.toString());
		}

		for (File f : files) {
			if (!validExtensions.contains(FilenameUtils.getExtension(f.getName()))) {
				Platform.runLater(() -> {
					showAlert(AlertType.ERROR, "Chyba", null, "Nepodporovaný formát dokumentu - " + f.getName(),
							true);
				});
				return null;
			}
		}

		return addDocuments(files);
	}

	/**
	 * Every alert built here is tracked in alerts while shown, dims the window on showing and
	 * leaves the set on hiding. The wrong-PIN alert leaves the dimming in place when it hides.
	 */
	public CustomAlert createAlert(AlertType type, String title, String headerText, String alertText,
			boolean hideOnEsc, boolean setBtnActions, JFXButton... buttons) {
		CustomAlert alert = new CustomAlert(type, this.stage, title, headerText, alertText, hideOnEsc, setBtnActions,
				buttons);
		this.alerts.add(alert);
		alert.setOnHiding(e -> {
			if (!SignVerifyPanelController.WRONG_PIN_PLEASE_TRY_AGAIN.equals(alertText)) {
				removeBlurFromWindow();
			}
			this.alerts.remove(alert);
			// Hiding the empty certificate list alert also clears the to-sign indicator in the
			// sign panel.
			if (SignVerifyPanelController.CERT_LIST_VIEW_EMPTY_LABEL.equals(alertText)) {
				this.signVerifyPanelController.setToSignDocumentIndicator(false);
			}
		});
		alert.setOnShowing(e -> applyBlurToWindow());
		return alert;
	}

	/**
	 * Same as the overload below with hideOnEsc true; both block until the alert is closed.
	 */
	public Optional<JFXButton> showAlert(AlertType type, String title, String headerText, String alertText, boolean setBtnActions,
			JFXButton... buttons) {
		return createAlert(type, title, headerText, alertText, true, setBtnActions, buttons).showAndWait();
	}

	public Optional<JFXButton> showAlert(AlertType type, String title, String headerText, String alertText,
			boolean hideOnEsc, boolean setBtnActions, JFXButton... buttons) {
		return createAlert(type, title, headerText, alertText, hideOnEsc, setBtnActions, buttons).showAndWait();
	}

	/**
	 * Displays a tab in the PDF or form viewer chosen by the document's extension, updates the
	 * sign panel and rewires the navigation buttons. Any failure closes the tab and shows an
	 * error, instead of throwing.
	 */
	public void showDocument(DocumentTab docTab, Set<DSSDocument> revisions) throws Exception {
		String extension = FilenameUtils.getExtension(docTab.getDocument().getName());
		// Set here as well as in showDocumentTabs, so tabs shown by this method alone also
		// unregister their file on close.
		docTab.setOnCloseRequest(e -> {
			removeOpenedDocument(docTab);
		});

		try {
			if (DocumentTab.FileType.PDF.toString().equals(extension)) {
				if (this.pdfViewer.loadDocument(docTab) == null)
					throw new RuntimeException("Document not loaded: " + docTab.getDocument().getName());

				try {
					this.signVerifyPanelController.showDocumentAuthInfo(docTab, revisions);
					this.pdfViewer.show(this.documentVBox, docTab.getDocument(), this.stage);
					// The previous viewer is passed before currentViewer is updated.
					this.pdfViewer.initButtons(this.documentGridPane, this.hboxViewButtons, this.currentViewer);
					setNavigationButtons(this.hboxViewButtons, this.pdfViewer);
					this.signVerifyPanelController.setPrefferedDocumentOutputType(DocumentType.PADES);
					this.currentViewer = pdfViewer;
				} catch (Throwable t) {
					// A tab count of at most one means only "+" remains, so the empty drop zone
					// comes back.
					if (this.documentTabPane.getTabs().size() <= 1) {
						this.documentStackPane.getChildren().remove(this.spinner);
						this.documentVBox.getChildren().addAll(this.dropZone);
					}
					closeDocument(docTab);
					showAlert(AlertType.ERROR, "Chyba", null, DOCUMENT_CANNOT_BE_OPENED, true);
				}
			} else if (DocumentTab.FileType.XML.toString().equals(extension)) {
				this.signVerifyPanelController.showDocumentAuthInfo(docTab, revisions);
				this.eFormViewer.show(this.documentVBox, docTab, this.stage);
				this.eFormViewer.initButtons(this.documentGridPane, this.hboxViewButtons, this.currentViewer);
				setNavigationButtons(this.hboxViewButtons, this.eFormViewer);
				this.signVerifyPanelController.setPrefferedDocumentOutputType(DocumentType.ASICE);
				this.currentViewer = this.eFormViewer;
			} else
				throw new RuntimeException("Unsupported file type: " + docTab.getDocument().getName());

		} catch (Throwable e) {
			this.documentStackPane.getChildren().remove(this.spinner);
			if (this.documentTabPane.getTabs().size() <= 1)
				this.documentVBox.getChildren().addAll(this.dropZone);
			closeDocument(docTab);
			showAlert(AlertType.ERROR, "Chyba", null, DOCUMENT_CANNOT_BE_OPENED, true);
		}
	}

	/**
	 * Creates a tab only for files not already registered; duplicates are skipped and, through
	 * openDocument, their existing tab is selected.
	 */
	private List<DocumentTab> addDocuments(List<File> files) {
		List<DocumentTab> tabs = new ArrayList<>();

		for (File f : files) {
			if (openDocument(f, true)) {
				String extension = FilenameUtils.getExtension(f.getName());
				if (extension.equals(DocumentTab.FileType.PDF.toString()))
					tabs.add(new DocumentTab(f, DocumentTab.FileType.PDF));
				else if (extension.equals(DocumentTab.FileType.XML.toString()))
					tabs.add(new DocumentTab(f, DocumentTab.FileType.XML));
			}
		}

		return tabs;
	}

	/**
	 * Returns true and registers the file if it was not open. For an already open file it returns
	 * false and, when showTab is set, selects its tab on the FX thread, since callers may run on
	 * the worker.
	 */
	public boolean openDocument(File f, boolean showTab) {
		if (this.currentOpenedDocuments.contains(f)) {
			if (showTab) {
				for (Tab tab : this.documentTabPane.getTabs()) {
					if (tab instanceof DocumentTab) {
						if (((DocumentTab) tab).getDocument().equals(f)) {
							ThreadUtils.runInFx(() -> this.documentTabPane.getSelectionModel().select(tab));
							break;
						}
					}
				}
			}
			return false;
		} else {
			addOpenedDocument(f);
			return true;
		}
	}

	/**
	 * Checked before removing: when the last registered document goes, the sign panel's default
	 * buttons are switched off. The tab's RandomAccessFile is closed here; returns whether the
	 * file was registered.
	 */
	protected boolean removeOpenedDocument(DocumentTab docTab) {
		if (this.currentOpenedDocuments.size() == 1)
			ThreadUtils.runInFx(() -> this.signVerifyPanelController.switchDefaultButtons(false));
			if (docTab.getRandomAccessFile() != null) {
				try {
					docTab.getRandomAccessFile().close();
			} catch (IOException e) {
					log.error(e.getMessage(), e);
			}
		}

		return this.currentOpenedDocuments.remove(docTab.getDocument());
	}

	/**
	 * The first registered document switches the sign panel's default buttons on.
	 */
	protected boolean addOpenedDocument(File f) {
		if (this.currentOpenedDocuments.size() == 0) {
			ThreadUtils.runInFx(() -> this.signVerifyPanelController.switchDefaultButtons(true));
		}
		return this.currentOpenedDocuments.add(f);
	}

	/**
	 * Only unregisters the file and removes its first matching tab; unlike the DocumentTab
	 * overload it neither closes the tab's RandomAccessFile nor switches buttons.
	 */
	public void closeDocument(File f) {
		this.currentOpenedDocuments.remove(f);
		for (Tab tab : this.documentTabPane.getTabs()) {
			if (tab instanceof DocumentTab) {
				if (((DocumentTab) tab).getDocument().equals(f)) {
					this.documentTabPane.getTabs().remove(tab);
					break;
				}
			}
		}
	}

	public void closeDocument(DocumentTab tab) {
		removeOpenedDocument(tab);
		this.documentTabPane.getTabs().remove(tab);
	}

	/**
	 * Keeps the last tab, taken to be "+", and drops every other tab, including the placeholder.
	 */
	public void closeAllDocuments() {
		ThreadUtils.runInFx(() -> this.signVerifyPanelController.switchDefaultButtons(false));
		this.currentOpenedDocuments.clear();
		Tab addNewTab = this.documentTabPane.getTabs().get(this.documentTabPane.getTabs().size() - 1);
		this.documentTabPane.getTabs().clear();
		this.documentTabPane.getTabs().add(addNewTab);
	}

	public void applyBlurToWindow() {
		// Brightness -0.6 darkens the whole scene; making the root mouse-transparent blocks clicks
		// under an open dialog.
		ColorAdjust adj = new ColorAdjust(0, 0, -0.6, 0);
		getStage().getScene().getRoot().setEffect(adj);
		getRootBorderPane().setMouseTransparent(true);
	}

	public void removeBlurFromWindow() {
		// The window stays dimmed while any tracked alert is still shown.
		if (this.alerts.isEmpty()) {
			getStage().getScene().getRoot().setEffect(null);
			getRootBorderPane().setMouseTransparent(false);
		}
	}

	/**
	 * Selects the tab just before "+", which is the most recently added document.
	 */
	public void showLastDocument() {
		this.documentTabPane.getSelectionModel().select(this.documentTabPane.getTabs().size() - 2);
	}

	/**
	 * Returns null when the dialog is cancelled; the window is dimmed only while the dialog is
	 * open.
	 */
	public char[] getDocumentPassword(String fileName) {
		PdfPasswordDialog passwordDialog = new PdfPasswordDialog(getStage(), fileName);
		applyBlurToWindow();
		Optional<String> result = passwordDialog.showAndWait();
		removeBlurFromWindow();
		if (result.isPresent() && result.get() instanceof String) {
			return result.get().toCharArray();
		}
		return null;
	}

	public void hideAllAlerts() {
		for (JFXAlert<JFXButton> alert : this.alerts) {
			if (SignVerifyPanelController.CERT_LIST_VIEW_EMPTY_LABEL.equals(alert.getContentText())) {
				this.signVerifyPanelController.setToSignDocumentIndicator(false);
			}
			// The hiding handler is cleared first: it removes the alert from alerts, which would
			// break this loop over the same set.
			alert.setOnHiding(null);
			alert.hide();
		}

		this.alerts.clear();
	}

	/**
	 * The id becomes the action id that the viewer event handler switches on.
	 */
	public Button createActionBtn(String iconName, String actionId, String tooltip, boolean disabled) {
		Button btn = new Button();
		btn.setId(actionId);
		ImageView icon = new ImageView(Icons.getImage(iconName, 22, 22));
		icon.setPickOnBounds(true);
		btn.setGraphic(icon);
		btn.setTooltip(new Tooltip(tooltip));
		btn.getStyleClass().add("view-action-button");
		btn.setDisable(disabled);
		return btn;
	}

	/**
	 * Dispatches a navigation button press by the id of the clicked button. Errors from the
	 * viewer, including a button without an id, are logged instead of propagated.
	 */
	private EventHandler<ActionEvent> createViewerEventHandler(ViewNavigation viewer) {
		return new EventHandler<ActionEvent>() {

					@Override
					public void handle(ActionEvent e) {
						if (e.getTarget() instanceof Button) {
							try {
								String actionId = ((Button) e.getTarget()).getId();
								switch (actionId) {
								case ViewNavigation.VIEW_ACTION_DOWN:
									viewer.nextPage();
									break;
								case ViewNavigation.VIEW_ACTION_UP:
									viewer.previousPage();
									break;
								case ViewNavigation.VIEW_ACTION_MINUS:
									viewer.zoomOut();
									break;
								case ViewNavigation.VIEW_ACTION_PLUS:
									viewer.zoomIn();
									break;
								case ViewNavigation.VIEW_ACTION_FIT_PAGE:
									viewer.fitPage();
									break;
								case ViewNavigation.VIEW_ACTION_FIT_WIDTH:
									viewer.fitWidth();
									break;
								default:
									break;
								}
							} catch (Exception ex) {
								log.error(ex.getMessage(), ex);
						}
					}
				}
			};
	}

	/**
	 * An event filter sees the scroll before the viewer does, so ctrl+wheel zooms instead of
	 * scrolling. Negative deltaY zooms out, positive zooms in, zero does nothing.
	 */
	private void setOnCtrlWheelScrollListener() {
		this.documentStackPane.addEventFilter(ScrollEvent.SCROLL, new EventHandler<ScrollEvent>() {
			public void handle(ScrollEvent event) {
				if ((currentViewer != null) && (event.isControlDown() && (event.getDeltaY() < 0.0D))) {
					event.consume();
					currentViewer.zoomOut();
				} else if ((currentViewer != null) && (event.isControlDown() && (event.getDeltaY() > 0.0D))) {
					event.consume();
					currentViewer.zoomIn();
				}
			}
		});
	}

	/**
	 * Only one viewer's filter is attached at a time, so the shared buttons act on the viewer now
	 * shown.
	 */
	private void setNavigationButtons(HBox hboxViewButtons, ViewNavigation viewer) {
		// remove previous event filter
		if (this.viewNavigationEventHandler != null) {
			hboxViewButtons.removeEventFilter(ActionEvent.ACTION, this.viewNavigationEventHandler);
		}
		// set up new event filter
		this.viewNavigationEventHandler = createViewerEventHandler(viewer);
		hboxViewButtons.addEventFilter(ActionEvent.ACTION, this.viewNavigationEventHandler);
	}

	/**
	 * Returns the live set; changes by callers affect duplicate detection and button state.
	 */
	public Set<File> getDocuments() {
		return this.currentOpenedDocuments;
	}

	public Stage getStage() {
		return this.stage;
	}

	public BorderPane getRootBorderPane() {
		return this.rootBorderPane;
	}

	public TabPane getDocumentTabPane() {
		return this.documentTabPane;
	}

	public PdfViewer getPdfViewer() {
		return this.pdfViewer;
	}

	public void setPdfViewer(PdfViewer pdfViewer) {
		this.pdfViewer = pdfViewer;
	}

	public InspectionManager getInspectionManager() {
		return this.inspectionManager;
	}

	public Button getAddDocumentBtn() {
		return this.addDocumentBtn;
	}

	public HBox getHboxViewButtons() {
		return this.hboxViewButtons;
	}

	public MenuButton getMenuBtn() {
		return this.menuBtn;
	}
}
