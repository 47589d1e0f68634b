/*
 * Keeps the signer's settings window: the list of timestamp services, the list of PKCS#11 drivers
 * and an about pane, all bound to tables in a window-modal stage. When Spring creates the bean,
 * saved lists are read from the app data folder and drivers found at fixed OS-specific paths are
 * appended. When the FXML is loaded, initialize binds the tables and listeners to those lists.
 * openSettings builds the window, and closing it runs saveSettings. onDestroy writes both lists
 * back to disk. Other controllers read the live lists through getTimestampServiceList and
 * getPkcs11Drivers.
 */
package selrano.controller;

import com.jfoenix.controls.JFXDecorator;
import com.jfoenix.controls.JFXListCell;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.svg.SVGGlyph;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import selrano.Main;
import selrano.config.FXMLLoaderProvider;
import selrano.model.TimestampService;
import selrano.pkcs11.Pkcs11Driver;
import selrano.smartcard.edoc.InspectedCard;
import selrano.smartcard.edoc.model.CardType;
import selrano.smartcard.errorhandling.EDocException;
import selrano.utils.AppDataFileManager;
import selrano.utils.PropertyProvider;
import selrano.utils.Utils;
import selrano.view.Icons;

@Component
public class SettingsPanelController {

    /**
     * File names of the serialized timestamp service and driver lists, resolved against the app
     * data folder, or against the working directory when that folder is null.
     */
    private static final String TIMESERVICE_LIST_SER_FILE = "tsl.ser";
    private static final String DRIVER_LIST_SER_FILE = "drs.ser";
    private static final Logger log = Logger.getLogger(SettingsPanelController.class);

    private static final String SETTINGS_PANEL_FXML = "/settingsPanel.fxml";
    private static final String TIMESTAMPS_LABEL = "Časové pečiatky";
    private static final String DRIVERS_LABEL = "Ovládače";
    private static final String APP_INFO_LABEL = "O aplikácii";
    private static final String SETTINGS_TITLE = "Nastavenia";

    @FXML
    private JFXListView<String> settingsListView;
    @FXML
    private VBox timestampSettingsVBox;
    @FXML
    private VBox driverSettingsVBox;
    @FXML
    private VBox appInfoSettingsVBox;
    @FXML
    private AnchorPane settingsMainPanel;
    @FXML
    private TableView<Pkcs11Driver> driversTable;
    @FXML
    private TableColumn<Pkcs11Driver, String> pathCol;
    @FXML
    private TableView<TimestampService> tsServiceTableView;
    @FXML
    private Hyperlink eidasDisigTsHyperlink;
    @FXML
    private Hyperlink eidClientHyperlink;
    @FXML
    private TableColumn<TimestampService, String> tsServiceUrlCol;
    @FXML
    private VBox eidasDisigTsLinkVBox;
    @FXML
    private VBox eidClientLinkVBox;
    @FXML
    private AnchorPane appInfoSettingsAnchorPane;

    @Autowired
    private DocumentPanelController documentPanelController;

    @Autowired
    private SignVerifyPanelController signVerifyPanelController;

    @Autowired
    private TimestampServicePanelController timestampServicePanelController;

    /**
     * Both lists are replaced, not refilled, by deserializeAppData, so anything that binds to them
     * must do so after postConstruct has run.
     */
    private ObservableList<Pkcs11Driver> drivers = FXCollections.observableArrayList();
    private ObservableList<TimestampService> timestampServiceList = FXCollections.observableArrayList();

    /**
     * Set by openSettings and used as the owner of child dialogs and by saveSettings; saveSettings
     * needs it to be non-null.
     */
    private Stage stage;
    /**
     * Drivers the user added in the current window session; reset in initialize, and a non-empty
     * list makes saveSettings reload certificates for unprocessed cards.
     */
    private List<Pkcs11Driver> newDrivers;
    private Properties configProperties = new Properties();

    /**
     * Runs once after injection, so the lists are restored and OS drivers appended before
     * initialize binds them to the tables.
     */
    @PostConstruct
    public void postConstruct() {
        this.configProperties = PropertyProvider.getConfigProperties();

        // Saved drivers are loaded first so the duplicate-path checks below can skip drivers that
        // were already persisted.
        deserializeAppData();

        //add OS specific PKCS11 drivers
        if (Utils.OperatingSystem.WIN.equals(Utils.getOperatingSystem())) {

            // The login card driver is added without a duplicate check; serializeAppData drops the
            // first LOGINCARD driver before writing, so it is not stored and re-added twice.
            File pkcs11LoginCard = new File(configProperties.getProperty("pkcs11.dll.path"));
            if (pkcs11LoginCard.exists()) {
                drivers.add(new Pkcs11Driver(CardType.LOGINCARD, pkcs11LoginCard));
                // The driver's folder goes on the library path before the two native libraries are
                // loaded by name, so their lookup can reach that folder.
                Utils.addToLibraryPath(Paths.get(pkcs11LoginCard.getAbsolutePath()).getParent().toString());
                System.loadLibrary("QtCore_mw_x86_4");
                System.loadLibrary("QtGui_mw_x86_4");
            }

            File pkcs11x86EID = new File(System.getenv("ProgramFiles(x86)") + "\\EAC MW klient\\pkcs11_x86.dll");
            if (pkcs11x86EID.exists()) {
                // Paths are compared as absolute-path strings, so a saved entry with the same path
                // keeps its stored card type and is not added again.
                if (!drivers.stream().anyMatch(x -> x.getPath().equals(pkcs11x86EID.getAbsolutePath()))) {
                    drivers.add(new Pkcs11Driver(CardType.EID, pkcs11x86EID));
                    Utils.addToLibraryPath(pkcs11x86EID.getParent());
                }
            }
        } else if (Utils.OperatingSystem.MAC.equals(Utils.getOperatingSystem())) {
            File pkcs11EID = new File("/Applications/Aplikacia_pre_eID.app/Contents/pkcs11/libPkcs11.dylib");
            if (pkcs11EID.exists()) {
                if (!drivers.stream().anyMatch(x -> x.getPath().equals(pkcs11EID.getAbsolutePath()))) {
                    drivers.add(new Pkcs11Driver(CardType.EID, pkcs11EID));
                    Utils.addToLibraryPath(pkcs11EID.getParent());
                }
            }
        }
    }

    /**
     * Persists both lists; any write failure is only logged, so shutdown continues.
     */
    public void onDestroy() throws IOException {
        serializeAppData();
    }

    /**
     * Called by FXMLLoader after the fx:id fields are injected; the three init calls rely on those
     * fields being set.
     */
    @FXML
    public void initialize() {
        this.initSettingsList();
        this.initDriversTable();
        this.initAppInfoPane();

        this.newDrivers = new ArrayList<>();

        this.tsServiceTableView.setItems(timestampServiceList);
        this.tsServiceUrlCol.setCellValueFactory(new PropertyValueFactory<TimestampService, String>("urlAddress"));

        // Each row opens the editor on a double click, but only if it holds an item, so clicks
        // below the last service do nothing.
        this.tsServiceTableView.setRowFactory(tv -> {
            TableRow<TimestampService> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    this.editTimestampService();
                }
            });
            return row;
        });
        // ENTER edits the currently selected service; editTimestampService ignores it when nothing
        // is selected.
        this.tsServiceTableView.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                this.editTimestampService();
            }
        });

        // The timestamp link box is shown exactly while the service list is empty, and it is
        // re-evaluated on every add, remove or swap.
        this.timestampServiceList.addListener(new ListChangeListener<TimestampService>() {

            @Override
            public void onChanged(ListChangeListener.Change<? extends TimestampService> c) {
                showEidasDisigTsLinkVBox(timestampServiceList.isEmpty());
            }
        });

        // The listener only fires on later changes, so the current state has to be applied once
        // here.
        if (!timestampServiceList.isEmpty()) {
            this.showEidasDisigTsLinkVBox(false);
        }
    }

    private void initAppInfoPane() {

        VBox vbox = new VBox();
        vbox.setAlignment(Pos.BOTTOM_LEFT);
        vbox.setPadding(new Insets(0, 0, 0, 12));

        Label appNamelbl = new Label("ClickSigner");
        appNamelbl.setTextFill(Color.rgb(110, 110, 110));
        appNamelbl.setFont(Font.font(50));
        appNamelbl.setPadding(new Insets(0, 0, 18, 0));

        Label appVersionlbl = new Label("Verzia: 1.0.0.1");
        appVersionlbl.setTextFill(Color.rgb(110, 110, 110));
        appVersionlbl.setFont(Font.font(13));

        Label copyrightLbl = new Label("Copyright \u00A9 2019 Example Vendor s.r.o. All rights reserved.");
        copyrightLbl.setTextFill(Color.rgb(110, 110, 110));
        copyrightLbl.setFont(Font.font(13));

        vbox.getChildren().addAll(appNamelbl, appVersionlbl, copyrightLbl);

        this.appInfoSettingsAnchorPane.getChildren().clear();
        this.appInfoSettingsAnchorPane.getChildren().add(vbox);
    }

    @FXML
    public void openEidasDisigTsUrl() {
        browse(eidasDisigTsHyperlink.getText());
    }

    @FXML
    public void openEidClientUrl() {
        browse(eidClientHyperlink.getText());
    }

    /**
     * Opens the given text as a URI in the system browser; a malformed URI or browser failure is
     * only logged.
     */
    private void browse(String url) {
        new Thread(() -> { // off the JavaFX thread, as in CertificateUtils.showCertificateDetail
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (IOException | URISyntaxException e) {
                log.error(e.getMessage(), e);
            }
        }).start();
    }

    @FXML
    public void configureNewTimestampService() {
        // The other controller receives the live list and this window as owner, so a service it
        // adds shows up in the table at once.
        this.timestampServicePanelController.configureNewTimestampService(stage, timestampServiceList);
    }

    @FXML
    public void removeTimestampService() {
        // With no selection the selected item is null, and removing null leaves the list
        // unchanged.
        timestampServiceList.remove(tsServiceTableView.getSelectionModel().getSelectedItem());
    }

    @FXML
    public void editTimestampService() {
        if (tsServiceTableView.getSelectionModel().getSelectedItem() != null) {
            timestampServicePanelController.openEditTimestampService(stage, timestampServiceList, tsServiceTableView.getSelectionModel().getSelectedItem());
        }
    }

    @FXML
    public void moveTimestampServiceDown() {
        // Swaps the selected service with the next one. For example, with 3 services and index 1
        // selected, entries 1 and 2 swap; at index 2 the check 3 < 3 fails, and with no selection
        // the index is -1, so nothing moves.
        if (tsServiceTableView.getSelectionModel().getSelectedIndex() >= 0
                && tsServiceTableView.getSelectionModel().getSelectedIndex() + 1 < timestampServiceList.size()) {
            if (timestampServiceList.size() > 1) {
                Collections.swap(timestampServiceList, tsServiceTableView.getSelectionModel().getSelectedIndex(), tsServiceTableView.getSelectionModel().getSelectedIndex() + 1);
            }
        }
    }

    @FXML
    public void moveTimestampServiceUp() {
        // Swaps with the previous entry only when the index is at least 1; index 0 gives -1 and no
        // selection gives -2, both rejected.
        if (tsServiceTableView.getSelectionModel().getSelectedIndex() - 1 >= 0) {
            if (timestampServiceList.size() > 1) {
                Collections.swap(timestampServiceList, tsServiceTableView.getSelectionModel().getSelectedIndex(), tsServiceTableView.getSelectionModel().getSelectedIndex() - 1);
            }
        }
    }

    /**
     * Binds the driver table to the live list and hides the client link at first; after that,
     * every change to the list re-checks the link with enabled set to true.
     */
    private void initDriversTable() {
        this.pathCol.setCellValueFactory(new PropertyValueFactory<Pkcs11Driver, String>("path"));
        this.driversTable.setItems(drivers);

        this.showEidClientLinkVBox(false);
        this.drivers.addListener(new ListChangeListener<Pkcs11Driver>() {

            @Override
            public void onChanged(ListChangeListener.Change<? extends Pkcs11Driver> c) {
                showEidClientLinkVBox(true);
            }
        });
    }

    /**
     * The order of these three items must match the indices in the Settings enum, since the switch
     * methods select rows by those indices.
     */
    private void initSettingsList() {
        settingsListView.getItems().addAll(TIMESTAMPS_LABEL);
        settingsListView.getItems().addAll(DRIVERS_LABEL);
        settingsListView.getItems().addAll(APP_INFO_LABEL);
        settingsListView.getSelectionModel().selectFirst();

        // Each cell shows an icon and label for its item and gets a click handler that switches to
        // the matching panel; empty cells are cleared so recycled cells show nothing.
        settingsListView.setCellFactory(listView -> new JFXListCell<String>() {

            private SVGGlyph icon;

            @Override
            public void updateItem(String name, boolean empty) {
                super.updateItem(name, empty);
                if (name != null && !empty) {
                    if (name.equals(TIMESTAMPS_LABEL)) {
                        icon = Icons.getIcon(Icons.TIMESTAMP);
                        setOnMouseClicked(event -> switchToTimestampSettings());
                    } else if (name.equals(DRIVERS_LABEL)) {
                        icon = Icons.getIcon(Icons.DRIVER);
                        setOnMouseClicked(event -> switchToDriverSettings());
                    } else if (name.equals(APP_INFO_LABEL)) {
                        icon = Icons.getIcon(Icons.INFO_ICON);
                        setOnMouseClicked(event -> switchToAppInfo());
                    }
                    icon.setSize(17);
                    GridPane grid = new GridPane();
                    grid.setHgap(5);
                    // A fixed 20px first column keeps the labels aligned whatever the icon width.
                    ColumnConstraints c = new ColumnConstraints(20);
                    grid.getColumnConstraints().add(c);
                    GridPane.setValignment(icon, VPos.CENTER);
                    GridPane.setHalignment(icon, HPos.CENTER);
                    Label text = new Label(name);
                    text.setFont(Font.font("Roboto", 14));
                    text.setTextOverrun(OverrunStyle.ELLIPSIS);
                    grid.add(icon, 0, 0);
                    grid.add(text, 1, 0);
                    setText(null);
                    setGraphic(grid);
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        });
    }

    /**
     * Opens the window and then jumps to a panel. APP_INFO falls to default, leaving the panel and
     * selection as the FXML load and initSettingsList left them.
     */
    public void openSettings(Stage ownerStage, Settings settings) {
        this.openSettings(ownerStage);
        switch (settings) {
            case DRIVER_SETTINGS:
                this.switchToDriverSettings();
                break;
            case TIMESTAMP_SETTINGS:
                this.switchToTimestampSettings();
                break;
            default:
                break;
        }
    }

    /**
     * Each switch shows one panel, sets both link boxes for it and syncs the list selection, which
     * matters when the switch comes from openSettings rather than a click.
     */
    private void switchToDriverSettings() {
        this.switchSettingsPanel(driverSettingsVBox);
        this.showEidasDisigTsLinkVBox(false);
        this.showEidClientLinkVBox(true);
        this.settingsListView.getSelectionModel().select(Settings.DRIVER_SETTINGS.getIndex());
    }

    private void switchToTimestampSettings() {
        this.switchSettingsPanel(timestampSettingsVBox);
        this.showEidasDisigTsLinkVBox(true);
        this.showEidClientLinkVBox(false);
        this.settingsListView.getSelectionModel().select(Settings.TIMESTAMP_SETTINGS.getIndex());
    }

    private void switchToAppInfo() {
        // The about pane is rebuilt on every visit; initAppInfoPane clears the old content first.
        this.initAppInfoPane();
        this.switchSettingsPanel(appInfoSettingsVBox);
        this.showEidasDisigTsLinkVBox(false);
        this.showEidClientLinkVBox(false);
        this.settingsListView.getSelectionModel().select(Settings.APP_INFO.getIndex());
    }

    /**
     * Each call loads the FXML afresh and opens a new stage that blocks only its owner window. IO
     * errors from loading are logged and no window appears.
     */
    public void openSettings(Stage ownerStage) {
        FXMLLoader loader = Main.getApplicationContext().getBean(FXMLLoaderProvider.class)
                .getLoader(SETTINGS_PANEL_FXML);
        try {
            BorderPane rootNode = loader.load();
            Stage stage = new Stage();
            stage.initOwner(ownerStage);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.getIcons().add(Icons.getImage("/icons/PODPISOVAC_ikonka_FINAL.svg", 100, 100));
            stage.setTitle(SETTINGS_TITLE);

            JFXDecorator decorator = new JFXDecorator(stage, rootNode, false, false, false);
            final String uri = getClass().getResource("/window-jfxdecorator.css").toExternalForm();
            Scene scene = new Scene(decorator);
            scene.getStylesheets().add(uri);
            stage.setScene(scene);
            stage.setMinWidth(650);
            stage.setMinHeight(400);
            stage.show();

            // Closing the window through its frame still runs saveSettings, so closing and saving
            // have the same effect.
            stage.setOnCloseRequest(event -> this.saveSettings());

            // Kept so addDriver and the timestamp dialogs use this window as owner, and so
            // saveSettings can close it.
            this.stage = stage;

        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    @FXML
    public void addDriver() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Vybrať ovládač");
        File driver = fileChooser.showOpenDialog(this.stage);
        if (driver != null && !drivers.stream().anyMatch(x -> x.getPath().equals(driver.getAbsolutePath()))) {
            Pkcs11Driver newDriver = new Pkcs11Driver(CardType.UNKNOWN, driver);
            newDrivers.add(newDriver);
            drivers.add(newDriver);
            Utils.addToLibraryPath(driver.getParent());
        }
    }

    /**
     * LOGINCARD drivers cannot be removed from the table; other selected drivers are removed from
     * the live list.
     */
    @FXML
    public void removeDriver() {
        Pkcs11Driver selectedDriver = driversTable.getSelectionModel().getSelectedItem();
        if (selectedDriver != null && !CardType.LOGINCARD.equals(selectedDriver.getCardType())) {
            drivers.remove(selectedDriver);
        }
    }

    /**
     * Closes the window, unticks the add-timestamp checkbox when no services remain, and, if
     * drivers were added, retries loading certificates for every inspected card not yet processed.
     * Each card failure is logged and the loop moves on to the next card.
     */
    @FXML
    public void saveSettings() {
        stage.close();
        if (timestampServiceList.isEmpty()) {
            this.signVerifyPanelController.setAddTimestampCheckBoxValue(false);
        }

        if (!newDrivers.isEmpty()) {
            for (InspectedCard card : documentPanelController.getInspectionManager().getInspectedCards()) {
                if (!card.isProcessed()) {
                    try {
                        this.signVerifyPanelController.loadCertificates(card);
                        CardType cardType = card.getCardType();
                        card.setCardType(cardType);
                    } catch (EDocException | URISyntaxException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Returns the first driver of the given type as a fixed-size one-element list. Otherwise, and
     * for UNKNOWN, it returns every UNKNOWN driver. For example, EID with an EID driver present
     * gives that one driver; LOGINCARD with none gives all user-added drivers, possibly an empty
     * list.
     */
    public List<Pkcs11Driver> getPkcs11Drivers(CardType cardType) {
        if (!cardType.equals(CardType.UNKNOWN)) {
            Optional<Pkcs11Driver> result = drivers.stream().filter(x -> x.getCardType().equals(cardType)).findFirst();
            if (result.isPresent()) {
                return Arrays.asList(result.get());
            }
        }
        return this.getAllUnknownDrivers();
    }

    private List<Pkcs11Driver> getAllUnknownDrivers() {
        return this.drivers.stream()
                .filter(x -> x.getCardType().equals(CardType.UNKNOWN))
                .collect(Collectors.toList());
    }

    /**
     * Hides and disables every child of the main panel, then shows the given panel, so each
     * settings panel must be a direct child of settingsMainPanel.
     */
    private void switchSettingsPanel(VBox panel) {
        for (Node n : settingsMainPanel.getChildren()) {
            n.setVisible(false);
            n.setDisable(true);
        }
        panel.setVisible(true);
        panel.setDisable(false);
    }

    private void showEidasDisigTsLinkVBox(boolean enabled) {
        eidasDisigTsLinkVBox.setDisable(!enabled);
        eidasDisigTsLinkVBox.setVisible(enabled);
    }

    /**
     * With enabled false the client link is always hidden. With true it appears only when no EID
     * driver is listed; an EID driver hides it.
     */
    private void showEidClientLinkVBox(boolean enabled) {
        if (!enabled) {
            eidClientLinkVBox.setDisable(true);
            eidClientLinkVBox.setVisible(false);
        } else if (drivers.stream().filter(x -> x.getCardType().equals(CardType.EID)).findFirst().isPresent()) {
            eidClientLinkVBox.setDisable(enabled);
            eidClientLinkVBox.setVisible(!enabled);
        } else {
            eidClientLinkVBox.setDisable(!enabled);
            eidClientLinkVBox.setVisible(enabled);
        }
    }

    /**
     * Returns the live observable list, so callers see and make changes without copying.
     */
    public ObservableList<TimestampService> getTimestampServiceList() {
        return timestampServiceList;
    }

    /**
     * Each list is written to its own file in a separate try block, so a failure on one file still
     * lets the other be written.
     */
    private void serializeAppData() {
        File appDataFolder = AppDataFileManager.getAppDataFolder();
        String appDataFolderPath = appDataFolder == null ? "" : appDataFolder.getAbsolutePath() + "/";

        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(appDataFolderPath + TIMESERVICE_LIST_SER_FILE))) {
            // Copies into an ArrayList so the file holds a plain java.util list, which
            // deserializeAppData casts back to List.
            out.writeObject(new ArrayList<TimestampService>(timestampServiceList));
        } catch (IOException e) {
            log.warn(e.getMessage(), e);
        }

        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(appDataFolderPath + DRIVER_LIST_SER_FILE))) {
            // The first LOGINCARD driver is removed from the live list itself, not from a copy,
            // before the drivers are written, so it is left out of the saved file.
            Optional<Pkcs11Driver> driverResult = drivers.stream().filter(x -> x.getCardType().equals(CardType.LOGINCARD)).findFirst();
            if (driverResult.isPresent()) {
                drivers.remove(driverResult.get());
            }
            out.writeObject(new ArrayList<Pkcs11Driver>(drivers));

        } catch (IOException e) {
            log.warn(e.getMessage(), e);
        }
    }

    /**
     * A missing or unreadable file is only logged and leaves that list as the empty list created
     * at declaration, as on a first run.
     */
    private void deserializeAppData() {
        File appDataFolder = AppDataFileManager.getAppDataFolder();
        String appDataFolderPath = appDataFolder == null ? "" : appDataFolder.getAbsolutePath() + "/";

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(appDataFolderPath + TIMESERVICE_LIST_SER_FILE))) {
            // The cast is unchecked; a file that holds some other kind of object would fail only
            // when the elements are used.
            timestampServiceList = FXCollections.observableArrayList((List<TimestampService>) in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            log.warn(e.getMessage(), e);
        }

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(appDataFolderPath + DRIVER_LIST_SER_FILE))) {
            drivers = FXCollections.observableArrayList((List<Pkcs11Driver>) in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            log.warn(e.getMessage(), e);
        }

    }

    /**
     * Maps each settings panel to its row index in settingsListView; the numbers must follow the
     * order used in initSettingsList.
     */
    enum Settings {
        TIMESTAMP_SETTINGS(0), DRIVER_SETTINGS(1), APP_INFO(2);

        private final int index;

        private Settings(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

}
