/*
 * Runs a modal dialog where the user enters a timestamp service URL and picks one of three
 * authentication modes: none, name and password, or a PKCS12 certificate file with its password.
 * The resulting TimestampService is appended to an observable list owned by the caller, or
 * replaces an entry in it. Either configureNewTimestampService or openEditTimestampService must
 * run first, because both go through openWindow, which shows the stage and stores the list and
 * stage that the submit and close handlers use later. The toggle group listener enables only the
 * fields of the chosen mode, and the submit handler reads only those fields. Edit mode is
 * recognised by the submit button text, and the edited entry is found through
 * currentTimestampService.
 */
package selrano.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDecorator;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.validation.RequiredFieldValidator;
import com.jfoenix.validation.base.ValidatorBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

import selrano.Main;
import selrano.config.FXMLLoaderProvider;
import selrano.model.TimestampService;
import selrano.model.TimestampService.TimestampServiceType;
import selrano.view.Icons;

@Component
public class TimestampServicePanelController {
	
	private static final Logger log = Logger.getLogger(TimestampServicePanelController.class);
	private static final String TS_SERVICE_PANEL_FXML = "/addTimestampServicePanel.fxml";
	private static final String TS_SERVICE_TITLE = "Nastavenie služby časovej pečiatky";
	
    @FXML private JFXRadioButton radioBtnNoAuth;
    @FXML private JFXRadioButton radioBtnNamePassAuth;
    @FXML private JFXRadioButton radioBtnCertAuth;
    @FXML private JFXTextField tsUrlTxtField;
    @FXML private JFXButton addTimestampServiceBtn;
    @FXML private JFXTextField tsAuthNameTxtField;
    @FXML private JFXPasswordField tsAuthPassField;
    @FXML private JFXTextField tsAuthCertPathTxtField;
    @FXML private JFXPasswordField tsAuthCertPassField;
    @FXML private JFXButton certFileChooseBtn;
    @FXML private ToggleGroup toggleGroupAuth;
	
    /**
     * Error state read by the certificate path validator; it is set when the chosen file cannot be
     * opened and cleared at the start of each certificate submission, so typing in the path keeps
     * showing the error until the next submit.
     */
    private boolean tsAuthCertPathTxtFieldhasError = false;
	private Stage stage;
	private ObservableList<TimestampService> timestampServiceList;
	/**
	 * Entry being edited; it is set only by openEditTimestampService and used to find the slot to
	 * overwrite in timestampServiceList.
	 */
	private TimestampService currentTimestampService;
	
	
	/**
	 * Opens the dialog in add mode; if the FXML cannot be loaded, the error is only logged and no
	 * window appears.
	 */
	public void configureNewTimestampService(Stage ownerStage, ObservableList<TimestampService> timestampServiceList) {
		try {
			openWindow(ownerStage, timestampServiceList);
			this.timestampServiceList = timestampServiceList;
			
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Opens the dialog in edit mode and pre-fills it from the given service according to its type,
	 * leaving the fields of the other modes empty. The button label set here is what
	 * addOrEditTimestampService checks to decide whether to replace an entry instead of appending
	 * one.
	 */
	public void openEditTimestampService(Stage ownerStage, ObservableList<TimestampService> timestampServiceList,
			TimestampService timestampService) {
		try {
			openWindow(ownerStage, timestampServiceList);
			addTimestampServiceBtn.setText("Uložiť");
			
			tsUrlTxtField.setText(timestampService.getUrlAddress());
			
			if (timestampService.getTimestampServiceType().equals(TimestampServiceType.TS_NO_AUTH)) {
				disableAuthFields(true, true);
				// The toggle listener fires only when the selection changes, so the direct
				// disableAuthFields call keeps the field state right even if this toggle is
				// already selected.
				toggleGroupAuth.selectToggle(radioBtnNoAuth);
				
			} else if (timestampService.getTimestampServiceType().equals(TimestampServiceType.TS_NAME_PASSWORD_AUTH)) {
				disableAuthFields(false, true);
				
				tsAuthNameTxtField.setText(timestampService.getName());
				tsAuthPassField.setText(new String(timestampService.getPassword()));
				
				toggleGroupAuth.selectToggle(radioBtnNamePassAuth);
				
			} else if (timestampService.getTimestampServiceType().equals(TimestampServiceType.TS_CERT_AUTH)) {
	            disableAuthFields(true, false);
	           
	            tsAuthCertPassField.setText(new String(timestampService.getCertPassword()));
	            tsAuthCertPathTxtField.setText(timestampService.getCert().getAbsolutePath());
	            
	            toggleGroupAuth.selectToggle(radioBtnCertAuth);
			}
			
			currentTimestampService = timestampService;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}
	
	
	
	
	/**
	 * Loads the panel through the FXMLLoaderProvider bean and wraps it in a JFXDecorator with the
	 * fullscreen, maximize and minimize buttons turned off. It shows the panel as a window-modal
	 * child of ownerStage, which blocks the owner until the dialog closes, and keeps the stage and
	 * list for the handlers that run later.
	 */
	protected void openWindow(Stage ownerStage, ObservableList<TimestampService> timestampServiceList)
			throws IOException {
		
		FXMLLoader loader = Main.getApplicationContext().getBean(FXMLLoaderProvider.class)
						.getLoader(TS_SERVICE_PANEL_FXML);
		
		BorderPane rootNode = loader.load();
		
		Stage stage = new Stage();
		stage.initOwner(ownerStage);
		stage.initModality(Modality.WINDOW_MODAL);
		stage.getIcons().add(Icons.getImage("/icons/PODPISOVAC_ikonka_FINAL.svg", 100, 100));
		stage.setTitle(TS_SERVICE_TITLE);
		
		JFXDecorator decorator = new JFXDecorator(stage, rootNode, false, false, false);

		Scene scene = new Scene(decorator);
		String uri = getClass().getResource("/window-jfxdecorator.css").toExternalForm();
		scene.getStylesheets().add(uri);

		stage.setScene(scene);
		stage.setMinWidth(500);
		stage.setMinHeight(350);
		stage.show();
		
		this.timestampServiceList = timestampServiceList;
		this.stage = stage;
	}

	
	
	
	
	/**
	 * Connects the mode toggle to disableAuthFields and attaches validators; the URL and name must
	 * be non-empty and are checked when focus leaves the field and on every edit.
	 */
	@FXML
	public void initialize() {
		// observable.getValue() is the newly selected toggle; for example, picking
		// radioBtnNamePassAuth calls disableAuthFields(false, true), which enables name and
		// password and disables the certificate fields.
		toggleGroupAuth.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			if (observable.getValue().equals(radioBtnNoAuth)) {
				disableAuthFields(true, true);
    
			} else if (observable.getValue().equals(radioBtnNamePassAuth)) {
				disableAuthFields(false, true);
    
			} else if (observable.getValue().equals(radioBtnCertAuth)){
				disableAuthFields(true, false);
			}
		});
		
		
		// timestamp service URL
		tsUrlTxtField
				.getValidators()
				.add(new RequiredFieldValidator("URL adresa musí byť vyplnená"));
		tsUrlTxtField.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				tsUrlTxtField.validate();
			}
        });
		tsUrlTxtField.textProperty().addListener((observable, oldValue, newValue) -> {
			tsUrlTxtField.validate();
		});

		
		// authentication name (in name-password authentication)
		tsAuthNameTxtField.getValidators().add(new RequiredFieldValidator("Meno musí byť vyplnené"));
		tsAuthNameTxtField.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				tsAuthNameTxtField.validate();
			}
		});
		tsAuthNameTxtField.textProperty().addListener((observable, oldValue, newValue) -> {
			tsAuthNameTxtField.validate();
		});
		
		
		
		// certificate path text field
		tsAuthCertPathTxtField.getValidators().add(new ValidatorBase("Umiestnenie certifikátu musí byť vyplnené a platné") {
			
			@Override
			protected void eval() {
				this.hasErrors.set(tsAuthCertPathTxtFieldhasError);
			}
		});
		
		tsAuthCertPathTxtField.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				tsAuthCertPathTxtField.validate();
			}
		});
		tsAuthCertPathTxtField.textProperty().addListener((observable, oldValue, newValue) -> {
			tsAuthCertPathTxtField.validate();
		});
		
		
		
		// certificate password field
		tsAuthCertPassField.getValidators().add(new ValidatorBase("Nesprávne heslo") {
			
			@Override
			protected void eval() {
				this.hasErrors.set(true);
			}
		});
		
	}
	
	
	/**
	 * Validates the fields of the selected mode and builds a new TimestampService from them. It
	 * then overwrites the slot of currentTimestampService when in edit mode, or appends otherwise,
	 * and closes the dialog. On any validation failure the dialog stays open with the error
	 * messages shown.
	 */
	@FXML
	public void addOrEditTimestampService() throws NoSuchAlgorithmException, CertificateException, FileNotFoundException {
		RadioButton selectedRadioBtn = (RadioButton) toggleGroupAuth.getSelectedToggle();
		
		if (selectedRadioBtn.equals(radioBtnNoAuth)) {
			if (tsUrlTxtField.validate()) {
				TimestampService newTsService = new TimestampService(tsUrlTxtField.getText().trim());
				
				if (addTimestampServiceBtn.getText().equals("Uložiť")) {
					timestampServiceList.set(timestampServiceList.indexOf(currentTimestampService), newTsService);
					
				} else {
					timestampServiceList.add(newTsService);
				}
				stage.close();
			}
			
		} else if (selectedRadioBtn.equals(radioBtnNamePassAuth)) {
			// Each field is validated on its own first because the && below stops at the first
			// failure, which would leave the name field's error hidden.
			tsUrlTxtField.validate();
			tsAuthNameTxtField.validate();
			if (tsUrlTxtField.validate() && tsAuthNameTxtField.validate()) {
		
				TimestampService newTsService = new TimestampService(tsUrlTxtField.getText().trim(), tsAuthNameTxtField.getText().trim(), tsAuthPassField.getText().toCharArray());
				
				if (addTimestampServiceBtn.getText().equals("Uložiť")) {
					timestampServiceList.set(timestampServiceList.indexOf(currentTimestampService), newTsService);
					
				} else {
					timestampServiceList.add(newTsService);
				}

				stage.close();
			}
			
		} else if (selectedRadioBtn.equals(radioBtnCertAuth)) {
			tsUrlTxtField.validate();
			
			// Clearing the flag and revalidating removes an error left from an earlier failed
			// attempt before the file is tried again.
			tsAuthCertPathTxtFieldhasError = false;
			tsAuthCertPathTxtField.validate();
			
			if (tsUrlTxtField.validate() && tsAuthCertPathTxtField.validate()) {
				
				// The certificate is accepted only if it loads as a PKCS12 key store with the
				// entered password. A path that cannot be opened marks the path field, any other
				// load failure marks the password field, and both cases return without touching
				// the list. FileNotFoundException is an IOException, so it must be caught before
				// the broader clause to be told apart.
				try (FileInputStream certStream = new FileInputStream(tsAuthCertPathTxtField.getText())) {
					KeyStore ks = KeyStore.getInstance("PKCS12");
					ks.load(certStream, tsAuthCertPassField.getText().toCharArray());
				
				} catch(FileNotFoundException e) {
					tsAuthCertPathTxtFieldhasError = true;
					tsAuthCertPathTxtField.validate();
					return;
				
				} catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
					tsAuthCertPassField.validate();
					return;
				} 
				
				tsAuthCertPathTxtFieldhasError = false;
				
				TimestampService newTsService = new TimestampService(tsUrlTxtField.getText().trim(), new File(tsAuthCertPathTxtField.getText()), tsAuthCertPassField.getText().toCharArray());

				if (addTimestampServiceBtn.getText().equals("Uložiť")) {
					timestampServiceList.set(timestampServiceList.indexOf(currentTimestampService), newTsService);
					
				} else {
					timestampServiceList.add(newTsService);
				}
				
				stage.close();
			}
			
		}
	}
	
	
	@FXML
	public void chooseCertFile() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Výber certifikátu");
		fileChooser.getExtensionFilters()
				.addAll(
						new ExtensionFilter("Úložisko certifikátov", "*.p12", "*.pfx"),
						new ExtensionFilter("Všetky súbory", "*.*"));
			
		File cert = fileChooser.showOpenDialog(stage);
			
		if (cert != null) {
			tsAuthCertPathTxtField.setText(cert.getAbsolutePath());
		}
		
	}
	
	
	@FXML
	public void closeWindow() {
		stage.close();
	}
	
	/**
	 * Each argument disables its group when true: the first covers name and password, the second
	 * covers the certificate path, its password and the chooser button. Validation marks on the
	 * name and certificate fields are cleared first so that errors from a previously selected mode
	 * do not linger.
	 */
	private void disableAuthFields(boolean showAuthNamePass, boolean showAuthCert) {
		tsAuthNameTxtField.resetValidation();
		tsAuthCertPathTxtField.resetValidation();
		tsAuthCertPassField.resetValidation();
		
		tsAuthNameTxtField.setDisable(showAuthNamePass);
		tsAuthPassField.setDisable(showAuthNamePass);
		tsAuthCertPathTxtField.setDisable(showAuthCert);
		tsAuthCertPassField.setDisable(showAuthCert);
		certFileChooseBtn.setDisable(showAuthCert);
	}
	
}
