/*
 * Runs the sign-and-verify side panel. It reacts to smart-card events received through
 * IEventCallback and loads certificates from PKCS#11 tokens on one background daemon thread,
 * listing them for the user to pick. It signs the selected document tab as PAdES or an ASiC-E
 * container, and it shows the signatures of an opened document as a tree. All background work goes
 * through one single-thread executor. The field progressForm holds the one progress dialog those
 * tasks share. cardTypeQueue passes the detected card type from setCardType to the polling loop in
 * loadCertificates, so a card type must be queued before certificate loading can move on.
 */
package selrano.controller;

import static selrano.utils.ThreadUtils.runAndWait;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import javafx.scene.control.skin.TreeCellSkin;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.PasswordInputCallback;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.smartcardio.CardTerminal;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

import selrano.model.DocumentType;
import selrano.model.Signature;
import selrano.model.SignatureTreeItem;
import selrano.model.Timestamp;
import selrano.model.TimestampResponseException;
import selrano.model.TimestampService;
import selrano.model.Validity;
import selrano.model.certificate.CertificateType;
import selrano.model.certificate.EIDCertificate;
import selrano.model.certificate.Pkcs11Certificate;
import selrano.model.document.ASiCWithXAdESContainer;
import selrano.model.document.AdESDocument;
import selrano.model.document.DocumentTab;
import selrano.model.document.DocumentValidator;
import selrano.model.document.EFormASiCWithXAdESContainer;
import selrano.model.document.PAdESDocument;
import selrano.pkcs11.Pkcs11Driver;
import selrano.smartcard.edoc.IEventCallback;
import selrano.smartcard.edoc.InspectedCard;
import selrano.smartcard.edoc.model.CardType;
import selrano.utils.CardDiscoveryManager;
import selrano.utils.CardSlot;
import selrano.utils.CertificateUtils;
import selrano.utils.RetentionFileChooser;
import selrano.view.CardPinDialog;
import selrano.view.CertificateListCell;
import selrano.view.CustomAlert;
import selrano.view.DocumentTypeComboBoxCell;
import selrano.view.Icons;
import selrano.view.ProgressForm;
import selrano.view.SignatureTreeCell;

/**
 * Spring-managed component that registers as the card event callback. Its mutable fields are
 * written both on the JavaFX application thread and on the executor thread, so changes must keep
 * the existing Platform.runLater hand-offs in place.
 */
@Component
public class SignVerifyPanelController implements IEventCallback {

	private static final Logger log = Logger.getLogger(SignVerifyPanelController.class);

	/**
	 * Pattern for signature and timestamp times in the tree: two-digit day, month, four-digit
	 * year, then 24-hour time with seconds.
	 */
	public static final String DD_MM_YYYY_HH_MM_SS_TIME_FORMAT = "dd.MM.yyyy HH:mm:ss";

	/**
	 * User-facing texts used as tree labels, alert titles and placeholders; the public ones are
	 * readable by other controllers.
	 */
	public static final String CERTIFICATE_OWNER_LABEL = "Držiteľ certifikátu";
	public static final String SIGNED_DOCUMENTS_LABEL = "Podpísané dokumenty";
	public static final String CERT_LIST_VIEW_EMPTY_LABEL = "Vložte občiansky preukaz alebo iné zariadenie na vyhotovenie elektronického podpisu.";
	public static final String WRONG_PIN_PLEASE_TRY_AGAIN = "Zadali ste nesprávny PIN, zadajte PIN znova";
	/**
	 * Style classes that switchDefaultButtons swaps on the sign and add-signature buttons; one is
	 * always removed before the other is added, so a button carries only one of them.
	 */
	public static final String ORANGE_DEFAULT_BUTTON = "orange-default-button";
	public static final String GREY_DEFAULT_BUTTON = "grey-default-button";

	private static final String TIMESTAMP_VALIDITY_LABEL = "Platnosť: ";
	private static final String TIMESTAMP_TIME_LABEL = "Čas pripojenia: ";
	private static final String TIMESTAMP_TYPE_LABEL = "Typ: ";
	private static final String SERIAL_NUMBER_LABEL = "Identifikačné číslo: ";
	private static final String ORGANIZATION_LABEL = "Organizácia: ";
	private static final String STREET_LABEL = "Ulica: ";
	private static final String CITY_LABEL = "Mesto: ";
	private static final String COUNTRY_LABEL = "Krajina: ";
	private static final String SURNAME_LABEL = "Priezvisko: ";
	private static final String NAME_LABEL = "Meno: ";
	private static final String SIGNATURE_TYPE_LABEL = "Typ podpisu: ";
	private static final String SIGNATURE_TIME_LABEL = "Čas podpisu: ";
	private static final String SIGNATURE_VALIDITY_LABEL = "Platnosť podpisu: ";
	private static final String NO_SIGNATURES_LABEL = "Nepodpísaný dokument";
	private static final String NOT_OPENED_DOCUMENT = "Neotvorený dokument";
	private static final String INVALID_CERTIFICATE = "Neplatný certifikát";

	private static final String WARNING_LABEL = "Upozornenie";
	private static final String ERROR_LABEL = "Chyba";
	private static final String NOT_OPENED_DOCUMENT_LABEL = "Najprv otvorte dokument potiahnutím na vyznačenú plochu alebo tlačidlom Otvoriť dokument";
	private static final String CERT_INVALID_LABEL = "Zvolený certifikát je neplatný. Použite platný certifikát.";
	private static final String TIMESTAMP_CONFIG_LABEL = "Konfigurácia časovej pečiatky";
	private static final String TIMESTAMP_CONFIG_QUESTION = "Pre pripojenie časovej pečiatky je potrebné nastaviť prístup k službe vyhotovenia časovej pečiatky.";

	private static final String UNRESPONSIVE_CARD_LABEL = "Čipová karta neodpovedá. Skontrolujte, či je karta vložená v čítačke a otočená správnym smerom.";
	private static final String UNKNOWN_CARD_DEVICE = "Neznáme zariadenie, prajete si nastaviť cestu k ovládaču tohto zariadenia?";
	private static final String NO_CARD_READERS_AVAILABLE = "Pripojte čítačku čipových kariet alebo iné zariadenie na vyhotovenie elektronického podpisu.";
	private static final String DOCUMENT_SUCCESSFULLY_SIGNED = "Dokument bol úspešne podpísaný";
	private static final String DOC_WITH_PASS_VERIFICATION_NOT_SUPPORTED = "Nie je podporované overenie podpisov dokumentu chráneného heslom";
	/**
	 * CSS id given to the placeholder label of every list view built by createEmptyListView.
	 */
	private static final String AUTH_INFO_EMPTY_LABEL = "authInfoEmptyLabel";

	/**
	 * Style classes that showAuthInfoTab and addSignatureAction swap between the two tab buttons.
	 */
	private static final String SELECTED_BUTTON_TAB_CSS = "selected-button-tab";
	private static final String UNSELECTED_BUTTON_TAB_CSS = "unselected-button-tab";

	@FXML
	private AnchorPane rootAnchorPane;

	@FXML
	private Button reloadCertificatesBtn;

	@FXML
	private GridPane rightSignGridPane;

	@FXML
	private Button authInfoTab;

	@FXML
	private Button signDocumentTab;

	@FXML
	private VBox rightSignBottomVBox;

	@FXML
	private VBox addSignatureVBox;

	@FXML
	private TreeView<String> authInfoTree;

	@FXML
	private VBox rightSignVBox;

	@FXML
	private BorderPane authInfoBorderPane;

	@FXML
	private VBox authInfoVBox;

	@FXML
	private ListView<Pkcs11Certificate> certificateListView;

	@FXML
	private VBox advancedSettingsVBox;

	@FXML
	private ComboBox<DocumentType> documentOutputTypeComboBox;

	@FXML
	private JFXCheckBox addTimestampCheckBox;

	@FXML
	private Hyperlink advancedOptionsHyperlink;

	@FXML
	private JFXButton addSignatureBtn;

	@FXML
	private JFXButton signDocumentButton;

	/**
	 * Injected collaborators: documentPanelController owns the stage, alerts, window blur and open
	 * documents; settingsPanelController supplies timestamp services and PKCS#11 drivers.
	 */
	@Autowired
	private CardDiscoveryManager cardDiscoveryManager;

	@Autowired
	private DocumentPanelController documentPanelController;

	@Autowired
	private SettingsPanelController settingsPanelController;

	@Autowired
	private DocumentValidator documentValidator;

	/**
	 * Single daemon worker, so certificate loading and signing tasks run one after another, never
	 * at the same time; a sign task submitted during a load waits for it.
	 */
	private ExecutorService execService;
	/**
	 * The one progress dialog shared by all tasks. It is created on the FX thread inside a task
	 * and set back to null by success handlers; loadCertificates waits until it is null before
	 * making its own.
	 */
	private ProgressForm progressForm;
	/**
	 * Backing list of certificates shown in certificateListView; loadCertificates replaces this
	 * reference with a new sorted list, so listViewProp must be set again after each replacement.
	 */
	private ObservableList<Pkcs11Certificate> certItems;
	private ListProperty<Pkcs11Certificate> listViewProp = new SimpleListProperty<>();
	/**
	 * Card types reported through setCardType, polled by the loop in loadCertificates on the
	 * executor thread; a concurrent queue lets the two sides run on different threads.
	 */
	private Queue<CardType> cardTypeQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Slots whose keys have already been read; a slot found again is skipped, so its certificates
	 * are not listed twice.
	 */
	private Set<CardSlot> usedCardSlots = new HashSet<>();
	/**
	 * True while the signing view is shown; the two tab methods only act when this flag says the
	 * other view is visible, so repeated clicks do nothing.
	 */
	private boolean isAuthInfoTabHidden = true;
	private Stage stage;
	private CardPinDialog pinDialog;
	/**
	 * Set by cardUnresponsive and read by the loadCertificates loop while no card type is queued;
	 * cardUnresponsiveHideLoading clears it.
	 */
	private boolean isCardUnresponsive = false;
	private ImageView settingsIcon;
	private ImageView settingsXIcon;
	/**
	 * Set when the user tries to sign with an empty certificate list; after the next certificate
	 * load, showProgressBar resumes signing if exactly one certificate is present, then clears the
	 * flag.
	 */
	private boolean toSignDocumentIndicator = false;
	/**
	 * Last reader count from numOfTerminalsChanged; while it is zero signDocumentAction stops at
	 * its first check.
	 */
	private int numOfTerminals = 0;

	@FXML
	public void initialize() {
		// Daemon threads keep a pending task from holding the JVM open on exit; single-threaded
		// means the tasks are serialized.
		execService = Executors.newSingleThreadExecutor((r) -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});
		// Clicking empty panel space moves focus to the root, taking it away from inputs.
		rootAnchorPane.setOnMousePressed((e) -> {
			rootAnchorPane.requestFocus();
		});
		// The verification pane starts with a placeholder until a document is opened.
		showNoOpenedDocumentAuthPanel();

		certificateListView.setCellFactory((lv) -> {
			return new CertificateListCell();
		});
		certItems = FXCollections.observableArrayList();

		// Binding the items to listViewProp lets a newly built list be swapped in by setting the
		// property instead of rebinding the view.
		certificateListView.itemsProperty().bind(listViewProp);
		listViewProp.set(certItems);
		certificateListView.setFocusTraversable(false);
		// An empty list is removed from keyboard traversal so Tab skips it; any non-empty state
		// makes it focusable again.
		listViewProp.addListener((observable, oldValue, newValue) -> {
			if (listViewProp.isEmpty()) {
				certificateListView.setFocusTraversable(false);
			} else {
				certificateListView.setFocusTraversable(true);
			}
		});

		// Only PADES and ASICE are offered, and PADES is preselected by selectFirst.
		documentOutputTypeComboBox.setItems(FXCollections.observableArrayList(DocumentType.PADES, DocumentType.ASICE));
		documentOutputTypeComboBox.getSelectionModel().selectFirst();
		documentOutputTypeComboBox.setCellFactory((lv) -> {
			return new DocumentTypeComboBoxCell();
		});

		// On checking with no timestamp service configured, the user may open the timestamp
		// settings; declining unchecks the box, which calls this listener again with false, and
		// that does nothing.
		addTimestampCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					if (settingsPanelController.getTimestampServiceList().isEmpty()) {
						JFXButton okButtonType = new JFXButton("NASTAVIŤ");
						JFXButton cancelButtonType = new JFXButton("ZRUŠIŤ");
						Optional<JFXButton> result = documentPanelController.showAlert(AlertType.NONE, TIMESTAMP_CONFIG_LABEL, null,
								TIMESTAMP_CONFIG_QUESTION, true, okButtonType, cancelButtonType);
						if (result.orElse(cancelButtonType) == okButtonType) {
							settingsPanelController.openSettings(stage, SettingsPanelController.Settings.TIMESTAMP_SETTINGS);
						} else {
							addTimestampCheckBox.setSelected(false);
						}
					}
				}
			}
		});

		// Prechecks the box when services exist. The listener is already registered, but with a
		// non-empty service list it shows no dialog.
		if (!settingsPanelController.getTimestampServiceList().isEmpty()) {
			addTimestampCheckBox.setSelected(true);
		}

		settingsIcon = new ImageView(Icons.getImage(Icons.SETTINGS_ICON, 22f, 22f));
		settingsXIcon = new ImageView(Icons.getImage(Icons.SETTINGS_X_ICON, 22f, 22f));
		advancedOptionsHyperlink.setGraphic(settingsIcon);

		// Loads the panel stylesheet and registers the tree with treeViewTextWidthFix before any
		// rows exist.
		authInfoTree.getStylesheets().add("/styles.css");
		treeViewTextWidthFix(authInfoTree);
		// When the tree gains focus, row 0 is selected, so keyboard navigation starts at the top.
		authInfoTree.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				authInfoTree.getSelectionModel().select(0);
			}
		});

	}

	/**
	 * Shows or hides the advanced settings box and swaps the hyperlink icon. Visibility and
	 * disable are flipped separately, so the box stays usable only while its starting state has
	 * visible and disable opposite, e.g. hidden and disabled.
	 */
	@FXML
	public void advancedOptionsClickAction(Event e) {
		documentPanelController.getRootBorderPane().requestFocus();
		advancedSettingsVBox.setVisible(!advancedSettingsVBox.isVisible());
		advancedSettingsVBox.setDisable(!advancedSettingsVBox.isDisable());
		if (advancedSettingsVBox.isVisible()) {
			advancedOptionsHyperlink.setGraphic(settingsXIcon);
		} else {
			advancedOptionsHyperlink.setGraphic(settingsIcon);
		}
	}

	@FXML
	private void showAuthInfoTab() {
		if (isAuthInfoTabHidden) {
			isAuthInfoTabHidden = false;
			authInfoTab.getStyleClass().remove(UNSELECTED_BUTTON_TAB_CSS);
			authInfoTab.getStyleClass().add(SELECTED_BUTTON_TAB_CSS);
			signDocumentTab.getStyleClass().remove(SELECTED_BUTTON_TAB_CSS);
			signDocumentTab.getStyleClass().add(UNSELECTED_BUTTON_TAB_CSS);
			addSignatureVBox.setVisible(true);
			addSignatureVBox.setDisable(false);
			rightSignBottomVBox.setVisible(false);
			rightSignBottomVBox.setDisable(true);
			rightSignVBox.setVisible(false);
			rightSignVBox.setDisable(true);
			authInfoVBox.setDisable(false);
			authInfoVBox.setVisible(true);
		}
	}

	@FXML
	private void addSignatureAction() {
		if (!isAuthInfoTabHidden) {
			isAuthInfoTabHidden = true;
			signDocumentTab.getStyleClass().remove(UNSELECTED_BUTTON_TAB_CSS);
			signDocumentTab.getStyleClass().add(SELECTED_BUTTON_TAB_CSS);
			authInfoTab.getStyleClass().remove(SELECTED_BUTTON_TAB_CSS);
			authInfoTab.getStyleClass().add(UNSELECTED_BUTTON_TAB_CSS);
			rightSignBottomVBox.setVisible(true);
			rightSignBottomVBox.setDisable(false);
			addSignatureVBox.setVisible(false);
			addSignatureVBox.setDisable(true);
			rightSignVBox.setVisible(true);
			rightSignVBox.setDisable(false);
			authInfoVBox.setDisable(true);
			authInfoVBox.setVisible(false);
		}
	}

	@FXML
	public void signDocumentAction() {
		if (numOfTerminals == 0) {
			this.documentPanelController.showAlert(AlertType.ERROR, WARNING_LABEL, null, NO_CARD_READERS_AVAILABLE, true);
			return;
		}
		if (certificateListView.getItems().isEmpty()) {
			// Remembers the attempt so that, once a card is inserted and exactly one certificate
			// loads, showProgressBar calls this method again.
			toSignDocumentIndicator = true;
			this.documentPanelController.showAlert(AlertType.ERROR, WARNING_LABEL, null, CERT_LIST_VIEW_EMPTY_LABEL, true);
			return;
		} else {
			Pkcs11Certificate selectedCert = certificateListView.getSelectionModel().getSelectedItem();
			if (!selectedCert.isValid()) {
				this.documentPanelController.showAlert(AlertType.ERROR, INVALID_CERTIFICATE, null, CERT_INVALID_LABEL, true);
				return;
			}
			if (ObjectUtils.isEmpty(documentPanelController.getDocuments())) {
				this.documentPanelController.showAlert(AlertType.ERROR, NOT_OPENED_DOCUMENT, null, NOT_OPENED_DOCUMENT_LABEL, true);
				return;
			}
			// The selected tab of the document tab pane is cast to DocumentTab, so that pane must
			// hold only DocumentTab instances.
			DocumentTab currentDocTab = (DocumentTab) documentPanelController.getDocumentTabPane().getSelectionModel().getSelectedItem();
			if (currentDocTab.isPasswordProtected()) {
				this.documentPanelController.showAlert(AlertType.ERROR, WARNING_LABEL, null, "Nie je podporované podpísanie dokumentu chráneného heslom.", true);
				return;
			} else if (currentDocTab.isRevision()) {
				JFXButton okButtonType = new JFXButton("OK");
				JFXButton cancelButtonType = new JFXButton("ZRUŠIŤ");
				Optional<JFXButton> result = documentPanelController.showAlert(AlertType.WARNING, WARNING_LABEL, null,
						"Zvolená záložka neobsahuje najnovšiu verziu dokumentu. Prajete si podpísať verziu v záložke?", true, okButtonType, cancelButtonType);
				if (result.orElse(cancelButtonType) != okButtonType) {
					return;
				}
			}
			AdESDocument document;
			DocumentType selectedDocumentType = documentOutputTypeComboBox.getSelectionModel().getSelectedItem();
			// A null list tells the document classes to add no timestamp; the unchecked box yields
			// null, not an empty list.
			List<TimestampService> currentTsList = addTimestampCheckBox.isSelected() ? settingsPanelController.getTimestampServiceList() : null;

			if (selectedDocumentType.equals(DocumentType.PADES)) {
				if (!currentDocTab.getFileType().equals(DocumentTab.FileType.PDF)) {
					this.documentPanelController.showAlert(AlertType.ERROR, WARNING_LABEL, null,
							"Podpis vo formáte PAdES je povolený len pre súbory vo formáte PDF.", true);
					return;
				} else {
					document = new PAdESDocument(currentDocTab, selectedCert, currentTsList);
				}
			} else if (selectedDocumentType.equals(DocumentType.ASICE)) {
				// Tabs carrying an e-form view model get the e-form container variant; other
				// ASiC-E signing uses the plain container.
				if (currentDocTab.getEFormViewModel() != null) {
					document = new EFormASiCWithXAdESContainer(currentDocTab, selectedCert, currentTsList);
				} else {
					document = new ASiCWithXAdESContainer(currentDocTab, selectedCert, currentTsList);
				}
			} else {
				this.documentPanelController.showAlert(AlertType.ERROR, WARNING_LABEL, null, "Nepodporovaný formát dokumentu alebo podpisu.", true);
				return;
			}

			// Runs on the executor thread. applyBlurToWindow is called directly from here, while
			// the progress form is built on the FX thread through runLater, so signFile may
			// already be running when the dialog appears.
			Task<Void> signDocTask = new Task<Void>() {
				@Override
				protected Void call() throws Exception {
					try {
						documentPanelController.applyBlurToWindow();
						Platform.runLater(() -> {
							progressForm = new ProgressForm(documentPanelController.getStage(), this);
							progressForm.setLabelText("Podpisovanie dokumentu");
							progressForm.getDialogStage().show();
						});

						document.signFile();

						// Post-signing dialog runs on the FX thread. The suggested name is the
						// original base name plus "-podpis", the yyyyMMdd date and the output
						// type, e.g. base "zmluva" gives "zmluva-podpis" followed by eight date
						// digits, a dot and the type text.
						Platform.runLater(() -> {
							JFXButton saveBtnType = new JFXButton("ULOŽIŤ");
							saveBtnType.setDefaultButton(true);
							JFXButton cancelBtnType = new JFXButton("ZRUŠIŤ");
							CustomAlert alert = documentPanelController.createAlert(AlertType.NONE, DOCUMENT_SUCCESSFULLY_SIGNED, null, null, true, true,
									saveBtnType, cancelBtnType);
							ImageView icon = new ImageView(Icons.getImage(Icons.VALID_SIGN_ICON, 50f, 50f));
							alert.setIcon(icon);
							Optional<JFXButton> result = alert.showAndWait();
							if (result.orElse(cancelBtnType) == saveBtnType) {
								Date currentDate = new Date();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
								File fileToSave = RetentionFileChooser.showSaveDialog("Uložiť dokument",
										FilenameUtils.getBaseName(document.getOriginalFile().getName()) + "-podpis" + sdf.format(currentDate) + "."
												+ document.getDocumentOutputFileType().toString(),
										documentPanelController.getStage().getScene().getWindow(), document.getDocumentOutputFilterMode());
								if (fileToSave != null) {
									try {
										document.getFileDocument().save(fileToSave.getAbsolutePath());
										// Only output types that the document pane can open are
										// reloaded; all open tabs are closed first, so the saved
										// file replaces them.
										if (DocumentTab.FileType.getValidFileTypes().contains(document.getDocumentOutputFileType())) {
											documentPanelController.closeAllDocuments();
											documentPanelController.loadDocuments(Arrays.asList(fileToSave), null);
										}
									} catch (IOException e) {
										runAndWait(() -> {
											documentPanelController.showAlert(AlertType.ERROR, ERROR_LABEL, null, "Dokument sa nepodarilo uložiť.", true);
										});
										log.error(e.getMessage(), e);
									}
								}
							}
						});

					} catch (Exception e) {
						// Every exception from signing lands here: the progress form is hidden and
						// a TimestampResponseException gets its own message apart from other
						// failures.
						runAndWait(() -> {
							progressForm.getDialogStage().hide();
							if (e instanceof TimestampResponseException) {
								documentPanelController.showAlert(AlertType.ERROR, ERROR_LABEL, null,
										"K dokumentu sa nepodarilo pripojiť časovú pečiatku. Skontrolujte nastavenie a dostupnosť služby vyhotovenia časovej pečiatky.", true);
							} else {
								documentPanelController.showAlert(AlertType.ERROR, ERROR_LABEL, null, "Dokument sa nepodarilo podpísať.", true);
							}
						});
						log.error(e.getMessage(), e);
					} finally {
						// Runs in finally so progress reaches completion whether signing worked or
						// not.
						this.updateProgress(1, 1);
					}
					return null;
				}
			};
			// call catches its own exceptions, so this handler runs on the FX thread after both
			// success and failure and hides the form if it is still set.
			signDocTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
				@Override
				public void handle(WorkerStateEvent event) {
					try {
						if (progressForm != null) {
							progressForm.getDialogStage().hide();
							progressForm = null;
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			});
			// Submission goes through runLater, so the task is queued after the FX events already
			// pending.
			Platform.runLater(() -> {
				execService.submit(signDocTask);
			});
		}
	}

	@Override
	public void cardInserted(InspectedCard inspectedCard) {
		try {
			loadCertificates(inspectedCard);
		} catch (URISyntaxException e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void cardRemoved(InspectedCard inspectedCard) {
		Platform.runLater(() -> {
			if (progressForm != null && progressForm.getDialogStage().isShowing()) {
				progressForm.getDialogStage().hide();
			}
			if (pinDialog != null) {
				pinDialog.close();
			}
			documentPanelController.removeBlurFromWindow();
			certItems.removeIf((x) -> x.getInspectedCard().equals(inspectedCard));
			listViewProp.set(certItems);
			certificateListView.getSelectionModel().selectFirst();
		});
	}

	@Override
	public void setCardType(CardType cardType) {
		cardTypeQueue.add(cardType);
	}

	@Override
	public void cardUnresponsive(InspectedCard inspectedCard) {
		isCardUnresponsive = true;
	}

	@Override
	public void numOfTerminalsChanged(int numOfTerminals) {
		this.numOfTerminals = numOfTerminals;
	}

	@Override
	public void cardReaderConnected(CardTerminal terminal) {

	}

	@Override
	public void cardReaderDisconnected(CardTerminal terminal) {
		Platform.runLater(()->{
			List<Pkcs11Certificate> toRemoveCerts = new ArrayList<>();
			for (Pkcs11Certificate cert : certItems) {
				if (cert.getInspectedCard().getsCardReader().getTerminal().equals(terminal)) {
					toRemoveCerts.add(cert);
				}
			}
			certItems.removeAll(toRemoveCerts);
		});
	}

	/**
	 * Tears down the loading state on the FX thread. The nested runLater shows the warning in a
	 * later FX pass, after the hide and unblur, and the flag is cleared so a later load is not
	 * stopped at once.
	 */
	private void cardUnresponsiveHideLoading(InspectedCard inspectedCard) {
		Platform.runLater(() -> {
			if (progressForm != null) {
				progressForm.getDialogStage().hide();
				progressForm = null;
			}
			documentPanelController.removeBlurFromWindow();
			Platform.runLater(() -> {
				documentPanelController.showAlert(AlertType.WARNING, inspectedCard.getsCardReader().getTerminal().getName(), null, UNRESPONSIVE_CARD_LABEL,
						true);
			});
			isCardUnresponsive = false;
		});
	}

	/**
	 * Attaches the post-load handler, then queues the task on the shared executor. The handler
	 * hides the form, removes the blur and may resume signing through toSignDocumentIndicator.
	 */
	public void showProgressBar(Task<Void> task) {
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent event) {
				try {
					if (progressForm != null) {
						progressForm.getDialogStage().hide();
						progressForm = null;
					}
					documentPanelController.removeBlurFromWindow();
					// Example: signing with no certificates sets the indicator; when the next load
					// leaves exactly one certificate, signDocumentAction runs again. With two or
					// more the user must choose, and the indicator is cleared either way.
					if (certItems.size() == 1 && toSignDocumentIndicator) {
						signDocumentAction();
					}
					toSignDocumentIndicator = false;
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		});
		execService.submit(task);
	}

	/**
	 * XML tabs and password-protected tabs get a placeholder. Otherwise signatures are read
	 * through documentValidator only while the tab is not verified and are stored on the tab, so a
	 * later call reuses them. An empty or null list also shows the placeholder.
	 */
	public void showDocumentAuthInfo(DocumentTab docTab, Set<DSSDocument> revisions) throws Throwable {
		if (docTab.getFileType().equals(DocumentTab.FileType.XML)) {
			authInfoBorderPane.setCenter(createEmptyListView(NO_SIGNATURES_LABEL));
		} else if (docTab.isPasswordProtected()) {
			authInfoBorderPane.setCenter(createEmptyListView(DOC_WITH_PASS_VERIFICATION_NOT_SUPPORTED));
		} else {
			if (!docTab.isVerified()) {
				docTab.setSignatures(documentValidator.retrieveDocumentSignatures(docTab.getDocument()));
			}
			List<Signature> signatures = docTab.getSignatures();
			if (ObjectUtils.isEmpty(signatures)) {
				authInfoBorderPane.setCenter(createEmptyListView(NO_SIGNATURES_LABEL));
			} else {
				showSignatureTree(signatures, docTab.getDocument(), revisions);
			}
		}
	}

	/**
	 * Switches to the verification view and rebuilds the tree from a fresh root. Each signature
	 * gets validity, time and type rows, a holder node, an optional timestamp node and a
	 * signed-documents node. revisionNo counts down from the number of signatures for documents
	 * named "original.pdf" that match no revision, e.g. three such documents become "Rev. 3",
	 * "Rev. 2" and "Rev. 1" before the signed file's name.
	 */
	public void showSignatureTree(List<Signature> signatures, File signedFile, Set<DSSDocument> revisions) {
		showAuthInfoTab();
		authInfoBorderPane.setCenter(authInfoTree);
		TreeItem<String> root = new TreeItem<>();
		authInfoTree.setRoot(root);

		authInfoTree.setCellFactory(new Callback<TreeView<String>, TreeCell<String>>() {
			@Override
			public TreeCell<String> call(TreeView<String> param) {
				return new SignatureTreeCell(documentPanelController, documentValidator);
			}
		});

		SimpleDateFormat sdf = new SimpleDateFormat(DD_MM_YYYY_HH_MM_SS_TIME_FORMAT);
		int revisionNo = signatures.size();
		for (Signature s : signatures) {
			SignatureTreeItem signatureItem = new SignatureTreeItem(s, getValidityGraphic(s.getSignatureValidity()));

			signatureItem.getChildren().add(new SignatureTreeItem(SIGNATURE_VALIDITY_LABEL + s.getSignatureValidity().toString()));
			signatureItem.getChildren().add(new SignatureTreeItem(SIGNATURE_TIME_LABEL + sdf.format(s.getSignatureDate())));
			signatureItem.getChildren().add(new SignatureTreeItem(SIGNATURE_TYPE_LABEL + s.getCertType().toString()));
			ImageView icon = getIcon(Icons.CERTIFICATE_OWNER_ICON);
			SignatureTreeItem subjectInfoItem = new SignatureTreeItem(s, CERTIFICATE_OWNER_LABEL, icon);

			signatureItem.getChildren().add(subjectInfoItem);
			addSubjectInfoItemIfNotEmpty(subjectInfoItem, NAME_LABEL, s.getGivenName());
			addSubjectInfoItemIfNotEmpty(subjectInfoItem, SURNAME_LABEL, s.getSurname());
			addSubjectInfoItemIfNotEmpty(subjectInfoItem, COUNTRY_LABEL, s.getCountry());
			addSubjectInfoItemIfNotEmpty(subjectInfoItem, CITY_LABEL, s.getCity());
			addSubjectInfoItemIfNotEmpty(subjectInfoItem, STREET_LABEL, s.getStreet());
			addSubjectInfoItemIfNotEmpty(subjectInfoItem, SERIAL_NUMBER_LABEL, s.getSerialNumber());
			addSubjectInfoItemIfNotEmpty(subjectInfoItem, ORGANIZATION_LABEL, s.getOrganization());
			// The holder-info rows appear only for non-empty values, so a signature without a city
			// or organization gets no row for it.
			addSubjectInfoItemIfNotEmpty(subjectInfoItem, SERIAL_NUMBER_LABEL, s.getOuSerialNumber());

			if (!ObjectUtils.isEmpty(s.getTimestampList())) {
				// The timestamp picked by getLastValidOrInvalidOrNATimestamp supplies the node's
				// title and detail rows; the full timestamp list is handed to the node as well.
				Timestamp ts = s.getLastValidOrInvalidOrNATimestamp();
				SignatureTreeItem timestampItem = new SignatureTreeItem(ts.getType().toString(), s.getTimestampList());
				timestampItem.getChildren().add(new SignatureTreeItem(TIMESTAMP_TIME_LABEL + sdf.format(ts.getProductionTime())));
				timestampItem.getChildren().add(new SignatureTreeItem(TIMESTAMP_VALIDITY_LABEL + ts.getValidity().toString()));
				timestampItem.getChildren().add(new SignatureTreeItem(TIMESTAMP_TYPE_LABEL + ts.getType().getType()));
				signatureItem.getChildren().add(timestampItem);
			}

			icon = getIcon(Icons.DOCUMENT_ICON);
			SignatureTreeItem signedDocuments = new SignatureTreeItem(SIGNED_DOCUMENTS_LABEL, icon);
			// Each signed document's bytes are compared with every revision's bytes, both read
			// fully into memory. The loop does not stop at a match, so the last matching revision
			// gives the name, and a read error only skips that pair.
			for (DSSDocument doc : s.getSignedDocuments()) {
				String docName = null;
				if (!ObjectUtils.isEmpty(revisions)) {
					for (DSSDocument rev : revisions) {
						try (InputStream revStream = rev.openStream(); InputStream docStream = doc.openStream()) {
							byte[] b1 = IOUtils.toByteArray(revStream);
							byte[] b2 = IOUtils.toByteArray(docStream);
							if (Arrays.equals(b1, b2)) {
								docName = rev.getName();
							}
						} catch (IOException e) {
							log.error(e.getMessage(), e);
						}
					}
				}
				if (ObjectUtils.isEmpty(docName)) {
					docName = doc.getName().equals("original.pdf") ? "Rev. " + (revisionNo--) + " " + signedFile.getName() : doc.getName();
				}
				// The DSSDocument itself is renamed, so later users of this document see the
				// display name instead of its earlier name.
				doc.setName(docName);
				signedDocuments.getChildren().add(new SignatureTreeItem(docName, doc, s));
			}
			signatureItem.getChildren().add(signedDocuments);
			root.getChildren().add(signatureItem);
		}
	}

	public void showNoOpenedDocumentAuthPanel() {
		this.authInfoBorderPane.setCenter(createEmptyListView(NOT_OPENED_DOCUMENT_LABEL));
	}

	/**
	 * Null and empty strings are skipped, since ObjectUtils.isEmpty treats both as empty.
	 */
	private void addSubjectInfoItemIfNotEmpty(SignatureTreeItem subjectInfoItem, String label, String value) {
		if (!ObjectUtils.isEmpty(value)) {
			subjectInfoItem.getChildren().add(new SignatureTreeItem(label + value));
		}
	}

	/**
	 * Builds a task that waits for any earlier progress form to go away, shows its own, then polls
	 * every 100 ms until a card type is queued or the card is flagged unresponsive. With a card
	 * type it picks the first driver that finds slots, reads each slot's keys through a
	 * PIN-protected token, and finally merges the new certificates into the sorted list on the FX
	 * thread. Each early return leaves the list unchanged.
	 */
	public void loadCertificates(InspectedCard inspectedCard) throws URISyntaxException {
		Task<Void> t = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				try {
					Platform.runLater(() -> {
						documentPanelController.hideAllAlerts();
					});
					// Busy-waits until the previous task's success handler has cleared
					// progressForm, so two loads never show two forms.
					while (progressForm != null) {
						Thread.sleep(100);
					}
					documentPanelController.applyBlurToWindow();
					Platform.runLater(() -> {
						progressForm = new ProgressForm(documentPanelController.getStage(), this);
						progressForm.getDialogStage().show();
					});
					while (true) {
						if (!cardTypeQueue.isEmpty()) {
							CardType cardType = cardTypeQueue.poll();
							// An unknown type or one with no configured drivers ends the load and
							// marks the card unprocessed, after offering the driver settings.
							if (cardType == null || cardType == CardType.UNKNOWN || settingsPanelController.getPkcs11Drivers(cardType) == null) {
								showUnknownPkcs11DriverAlert(inspectedCard);
								inspectedCard.setProcessed(false);
								return null;
							}
							List<Pkcs11Driver> drivers = settingsPanelController.getPkcs11Drivers(cardType);
							List<CardSlot> cardSlots = null;
							Pkcs11Driver selectedDriver = null;
							// Drivers are tried in the configured order, and the first one that
							// returns a non-empty slot list is kept. Any Throwable from detection
							// ends the whole load with a dependency warning instead of trying the
							// next driver.
							for (Pkcs11Driver d : drivers) {
								String pkcs11Location = d.getPath();
								try {
									cardSlots = cardDiscoveryManager.detectPkcs11Slots(pkcs11Location, cardType);
								} catch (Throwable e) {
									inspectedCard.setProcessed(false);
									runAndWait(() -> {
										progressForm.getDialogStage().hide();
										documentPanelController.showAlert(AlertType.WARNING, inspectedCard.getsCardReader().getTerminal().getName(), null,
												"Nepodarilo sa nájsť niektoré závislosti ovládača " + new File(pkcs11Location).getName()
														+ ". Pridajte adresár so závislosťami do systémovej premennej PATH a reštartujte aplikáciu",
												true);
									});
									return null;
								}
								if (!ObjectUtils.isEmpty(cardSlots)) {
									selectedDriver = d;
									break;
								}
							}
							if (selectedDriver == null) {
								showUnknownPkcs11DriverAlert(inspectedCard);
								inspectedCard.setProcessed(false);
								return null;
							}
							// Marked processed only once a driver with slots has been found; every
							// earlier exit marks it false.
							inspectedCard.setProcessed(true);
							Pkcs11SignatureToken signingToken = null;
							List<Pkcs11Certificate> certListTmp = new ArrayList<>();
							Platform.runLater(() -> {
								progressForm.setLabelText("Prebieha načítanie certifikátov" + cardType.progressFormText());
							});
							for (int i = 0; i < cardSlots.size(); i++) {
								CardSlot cardSlot = cardSlots.get(i);
								BooleanResult res = new BooleanResult(false);
								try {
									// res is passed into the PIN callback, which sets it when no
									// PIN is returned, so the catch block below can tell a
									// cancelled dialog from other failures.
									signingToken = getSigningToken(selectedDriver.getPath(), inspectedCard, (int) cardSlot.getSlotId(), res);
									if (signingToken == null) {
										return null;
									}
									List<DSSPrivateKeyEntry> certificates = signingToken.getKeys();

									// The slot is recorded only after getKeys succeeded; a wrong
									// PIN throws before this point, so the retry below is not
									// skipped as an already used slot.
									if (!usedCardSlots.contains(cardSlot)) {
										usedCardSlots.add(cardSlot);
										boolean accetableCertsFound = false;
										for (DSSPrivateKeyEntry entry : certificates) {
											CertificateType certType = CertificateUtils.getCertificateType(entry);
											// Only keys for which CertificateUtils returns a
											// certificate type are listed; if none qualify, the
											// user is warned but the slot stays recorded.
											if (certType != null) {
												certListTmp.add(createCertificateItem(entry, signingToken, certType, cardType, inspectedCard));
												accetableCertsFound = true;
											}
										}
										if (!accetableCertsFound) {
											runAndWait(() -> {
												progressForm.getDialogStage().hide();
												documentPanelController.showAlert(AlertType.WARNING, inspectedCard.getsCardReader().getTerminal().getName(),
														null, "Zariadenie neobsahuje žiadne certifikáty určené na elektronický podpis", true);
											});
										}
									}
								} catch (Exception e) {
									// Cancelled PIN entry ends the task quietly; certificates
									// collected from earlier slots are dropped because the merge
									// below is never reached.
									if (res.isResult()) {
										return null;
									}
									// A FailedLoginException two causes deep means a wrong PIN.
									// The warning is shown, the form comes back, and i-- makes the
									// loop retry the same slot, which prompts for the PIN again.
									if (e.getCause() != null && e.getCause().getCause() != null && e.getCause().getCause().getClass().equals(FailedLoginException.class)) {
										runAndWait(() -> {
											progressForm.getDialogStage().hide();
											documentPanelController.showAlert(AlertType.ERROR, inspectedCard.getsCardReader().getTerminal().getName(), null,
													WRONG_PIN_PLEASE_TRY_AGAIN, true);
											progressForm.getDialogStage().show();
										});
										i--;
									} else if (e.getCause() != null && e.getCause().getCause() != null && e.getCause().getCause().getCause() != null
											&& e.getCause().getCause().getClass().equals(LoginException.class)
											&& "CKR_PIN_LOCKED".equals(e.getCause().getCause().getCause().getMessage())) {

										runAndWait(() -> {
											progressForm.getDialogStage().hide();
											documentPanelController.showAlert(AlertType.ERROR, inspectedCard.getsCardReader().getTerminal().getName(), null,
													"Zariadenie je zablokované", true);
											progressForm.getDialogStage().show();
										});
									} else {
										// A NullPointerException as the direct cause ends the load
										// with a warning log; other exceptions are logged and the
										// next slot is tried.
										if (e.getCause() != null && e.getCause().getClass().equals(NullPointerException.class)) {
											log.warn(e.getMessage(), e);
											return null;
										} else {
											log.error(e.getMessage(), e);
										}
									}
								}
							}
							// Merged on the FX thread: the new entries are added, then the list is
							// rebuilt through a TreeSet ordered by toString. This sorts it and
							// also drops entries whose text equals another's, so two certificates
							// with the same text leave one row. The property is set again because
							// certItems is now a new list.
							Platform.runLater(() -> {
								certItems.addAll(FXCollections.observableArrayList(certListTmp));
								certItems = FXCollections.observableArrayList(certItems.stream()
										.collect(Collectors.toCollection(() -> new TreeSet<>((p1, p2) -> p1.toString().compareTo(p2.toString())))));
								listViewProp.set(certItems);
								certificateListView.getSelectionModel().selectFirst();
								addSignatureAction();
								signDocumentTab.requestFocus();
							});
							return null;

						} else if (isCardUnresponsive) {
							cardUnresponsiveHideLoading(inspectedCard);
							return null;
						}
						Thread.sleep(100);
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					return null;
				} finally {
					this.updateProgress(1, 1);
				}
			}
		};
		// showProgressBar is reached through runLater, so the handler is attached and the task
		// submitted from the FX thread.
		Platform.runLater(() -> {
			showProgressBar(t);
		});
	}

	/**
	 * Builds a DSS PKCS#11 token whose password callback asks for the PIN on the FX thread through
	 * a FutureTask, while the calling worker thread blocks on get. The dialog is kept in pinDialog
	 * so cardRemoved can close it. A cancelled dialog or a failed wait sets res and throws, which
	 * the caller reads as a cancelled PIN.
	 */
	private Pkcs11SignatureToken getSigningToken(String pkcs11Location, InspectedCard inspectedCard, int slot, BooleanResult res) throws Exception {
		return new Pkcs11SignatureToken(pkcs11Location, new PasswordInputCallback() {
			@Override
			public char[] getPassword() {
				FutureTask<String> query = new FutureTask<>(new Callable<String>() {
					public String call() throws Exception {
						pinDialog = new CardPinDialog(documentPanelController.getStage(), inspectedCard.getsCardReader().getTerminal().getName(), pkcs11Location, slot);
						progressForm.getDialogStage().hide();
						Optional<String> result = pinDialog.showAndWait();
						progressForm.getDialogStage().show();
						if (result.isPresent() && result.get() instanceof String) {
							return result.get();
						}
						return null;
					}
				});
				Platform.runLater(query);
				try {
					String result = query.get();
					if (result != null) {
						return result.toCharArray();
					}
				} catch (InterruptedException | ExecutionException e) {
					log.error(e.getMessage(), e);
				}
				res.setResult(true);
				throw new RuntimeException("PIN not entered");
			}
		}, slot);
	}

	/**
	 * EID cards get the EIDCertificate subclass; every other card type gets a plain
	 * Pkcs11Certificate with the same arguments.
	 */
	private Pkcs11Certificate createCertificateItem(DSSPrivateKeyEntry entry, Pkcs11SignatureToken signingToken, CertificateType certType, CardType cardType,
			InspectedCard inspectedCard) {
		switch (cardType) {
		case EID:
			return new EIDCertificate(entry, signingToken, certType, inspectedCard);
		default:
			return new Pkcs11Certificate(entry, signingToken, certType, inspectedCard);
		}
	}

	/**
	 * VALID and INVALID get their own icons; any other value, null included, falls through to the
	 * NA icon.
	 */
	private ImageView getValidityGraphic(Validity validity) {
		ImageView icon = null;
		if (Validity.VALID.equals(validity)) {
			icon = getIcon(Icons.VALID_SIGN_ICON);
		} else if (Validity.INVALID.equals(validity)) {
			icon = getIcon(Icons.INVALID_SIGN_ICON);
		} else {
			icon = getIcon(Icons.NA_SIGN_ICON);
		}
		return icon;
	}

	/**
	 * Every tree icon made here is 22 by 22 pixels.
	 */
	private ImageView getIcon(String iconName) {
		return new ImageView(Icons.getImage(iconName, 22f, 22f));
	}

	/**
	 * Builds an empty, borderless, non-focusable list view used only to show its wrapped, centered
	 * placeholder text in the verification pane.
	 */
	private ListView<Object> createEmptyListView(String text) {
		ListView<Object> lv = new ListView<>();
		lv.setStyle("-fx-border-width: 0; -fx-border-color:white;-fx-background-color: white;");
		Label l = new Label(text);
		l.setPadding(new Insets(20));
		l.setId(AUTH_INFO_EMPTY_LABEL);
		l.setTextAlignment(TextAlignment.CENTER);
		l.setWrapText(true);
		lv.setPlaceholder(l);
		lv.setFocusTraversable(false);
		return lv;
	}

	/**
	 * Runs through runAndWait: hides the progress form and offers the driver settings. Callers
	 * mark the card unprocessed after this returns.
	 */
	private void showUnknownPkcs11DriverAlert(InspectedCard inspectedCard) {
		runAndWait(() -> {
			progressForm.getDialogStage().hide();
			JFXButton okButtonType = new JFXButton("NASTAVIŤ");
			JFXButton cancelButtonType = new JFXButton("ZRUŠIŤ");
			Optional<JFXButton> result = documentPanelController.showAlert(AlertType.WARNING, inspectedCard.getsCardReader().getTerminal().getName(), null,
					UNKNOWN_CARD_DEVICE, true, okButtonType, cancelButtonType);
			if (result.orElse(cancelButtonType) == okButtonType) {
				settingsPanelController.openSettings(stage, SettingsPanelController.Settings.DRIVER_SETTINGS);
			}
		});
	}

	/**
	 * Lets other controllers set the timestamp box; checking it fires the same listener as a user
	 * click, including the settings prompt when no service exists.
	 */
	public void setAddTimestampCheckBoxValue(boolean value) {
		addTimestampCheckBox.setSelected(value);
	}

	public AnchorPane getRootAnchorPane() {
		return rootAnchorPane;
	}

	public Stage getStage() {
		return stage;
	}

	/**
	 * Stage passed to openSettings from the timestamp listener and showUnknownPkcs11DriverAlert;
	 * it stays null until set.
	 */
	public void setStage(Stage stage) {
		this.stage = stage;
	}

	/**
	 * Applies the orange style while a document is open and the grey one otherwise, to both the
	 * sign and the add-signature buttons.
	 */
	public void switchDefaultButtons(boolean isDocumentOpened) {
		if (isDocumentOpened) {
			signDocumentButton.getStyleClass().remove(GREY_DEFAULT_BUTTON);
			signDocumentButton.getStyleClass().add(ORANGE_DEFAULT_BUTTON);

			addSignatureBtn.getStyleClass().remove(GREY_DEFAULT_BUTTON);
			addSignatureBtn.getStyleClass().add(ORANGE_DEFAULT_BUTTON);
		} else {
			signDocumentButton.getStyleClass().remove(ORANGE_DEFAULT_BUTTON);
			signDocumentButton.getStyleClass().add(GREY_DEFAULT_BUTTON);

			addSignatureBtn.getStyleClass().remove(ORANGE_DEFAULT_BUTTON);
			addSignatureBtn.getStyleClass().add(GREY_DEFAULT_BUTTON);
		}
	}

	public JFXButton getSignDocumentButton() {
		return signDocumentButton;
	}

	public Button getAuthInfoTab() {
		return authInfoTab;
	}

	public Button getSignDocumentTab() {
		return signDocumentTab;
	}

	public ListView<Pkcs11Certificate> getCertificateListView() {
		return certificateListView;
	}

	public TreeView<String> getAuthInfoTree() {
		return authInfoTree;
	}

	public JFXButton getAddSignatureBtn() {
		return addSignatureBtn;
	}

	public ComboBox<DocumentType> getDocumentOutputTypeComboBox() {
		return documentOutputTypeComboBox;
	}

	/**
	 * Selects the given type in the output combo box, overriding the PADES default chosen in
	 * initialize.
	 */
	public void setPrefferedDocumentOutputType(DocumentType documentType) {
		documentOutputTypeComboBox.getSelectionModel().select(documentType);
	}

	public JFXCheckBox getAddTimestampCheckBox() {
		return addTimestampCheckBox;
	}

	public Hyperlink getAdvancedOptionsHyperlink() {
		return advancedOptionsHyperlink;
	}

	/**
	 * Lets other controllers ask that signing resume after the next certificate load; see
	 * showProgressBar.
	 */
	public void setToSignDocumentIndicator(boolean toSignDoc) {
		this.toSignDocumentIndicator = toSignDoc;
	}

	/**
	 * Uses reflection to read the static maxDisclosureWidthMap of TreeCellSkin and stores 27 for
	 * the given tree view. If the field is absent or cannot be read, the exception is swallowed
	 * and the tree keeps the default behaviour.
	 */
	public static void treeViewTextWidthFix(TreeView<?> treeView) {
		// get the backing Field from TreeCellSkin
		try {
			Field maxDisclosureWidthMapField = TreeCellSkin.class.getDeclaredField("maxDisclosureWidthMap");

			// we need to set the field accessible
			maxDisclosureWidthMapField.setAccessible(true);
			// get the map from the field
			@SuppressWarnings({ "unchecked" })
			Map<TreeView<?>, Double> maxDisclosureWidthMap = (Map<TreeView<?>, Double>) maxDisclosureWidthMapField.get(null);
			// and insert infos on the TreeView you want to correct
			maxDisclosureWidthMap.put(treeView, (27d));
		} catch (Exception e) {
			// ignore if the field can't be read
		}
	}

}
