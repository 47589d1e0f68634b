/*
 * Shows a read-only table of Timestamp objects, with their issuer, production time, validity and
 * type, plus a label holding the production time of a valid timestamp. initialize sets up the
 * column and row factories when the FXML is loaded, and initData must then be called to fill the
 * table. Each non-empty row carries its own context menu that opens the detail view of the
 * issuer's X509 certificate.
 */
package selrano.controller;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Callback;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

import selrano.model.Timestamp;
import selrano.model.TimestampValidity;
import selrano.utils.CertificateUtils;

@Component
public class TimestampTableViewController {

	private static final Logger log = Logger.getLogger(TimestampTableViewController.class);

	private static final String SHOW_DETAILS_LABEL = "Zobraziť podrobnosti";
	
	@FXML private TableView<Timestamp> tableView;
	@FXML private TableColumn<Timestamp, String> issuerCol;
	@FXML private TableColumn<Timestamp, Date> timeCol;
	@FXML private TableColumn<Timestamp, TimestampValidity> validityCol;
	@FXML private TableColumn<Timestamp, String> typeCol;
	@FXML private Label lastValidTimestampProductionTime;
	
	
	
	@FXML
	public void initialize() {
		tableView.getStylesheets().add("/timestamp-tableview.css");
		
		issuerCol.setCellValueFactory(new PropertyValueFactory<Timestamp, String>("issuer"));
		timeCol.setCellValueFactory(new PropertyValueFactory<Timestamp, Date>("productionTime"));
		
		timeCol.setCellFactory(column -> {
			return new TableCell<Timestamp, Date>() {
				
				// Each cell keeps its own formatter, built from the same pattern that
				// SignVerifyPanelController defines; an empty row clears the text.
				private SimpleDateFormat sdf = new SimpleDateFormat(SignVerifyPanelController.DD_MM_YYYY_HH_MM_SS_TIME_FORMAT);
						
				@Override
				protected void updateItem(Date item, boolean empty) {
					super.updateItem(item, empty);
					
					if (empty) {
						setText(null);
						
					} else if(item != null){
						setText(sdf.format(item));
					}
				}
			};
		});
		
		validityCol.setCellValueFactory(new PropertyValueFactory<Timestamp, TimestampValidity>("validity"));
		typeCol.setCellValueFactory(new Callback<CellDataFeatures<Timestamp,String>,ObservableValue<String>>() {

			@Override
			public ObservableValue<String> call(CellDataFeatures<Timestamp, String> param) {
				// The type is read once through getType().getType() into a new property, so the
				// cell shows a snapshot that does not follow later changes to the timestamp.
				return new SimpleStringProperty(param.getValue().getType().getType());
			}
		});
		
		lastValidTimestampProductionTime.setFont(Font.font("Roboto", FontWeight.BOLD, 12));
		
		initContextMenu();
	}
	
	
	/**
	 * Replaces the table contents with an observable copy of the list. The label shows the
	 * production time of the first VALID entry in list order, which is not necessarily the latest
	 * one. With no valid entry, or an empty list, the label stays "-".
	 */
	public void initData(List<Timestamp> timestampList) {
		tableView.setItems(FXCollections.observableArrayList(timestampList));
		lastValidTimestampProductionTime.setText("-");
		
		for (Timestamp ts : timestampList) {
			if (TimestampValidity.VALID.equals(ts.getValidity())) {
				SimpleDateFormat sdf = new SimpleDateFormat(SignVerifyPanelController.DD_MM_YYYY_HH_MM_SS_TIME_FORMAT);
				lastValidTimestampProductionTime.setText(sdf.format(ts.getProductionTime()));
				break;
			}
		}
		
	}
	
	
	
	private void initContextMenu() {
		// Rows are reused as the table scrolls, so the context menu is rebuilt for each new item
		// and removed from rows that become empty, which keeps a menu from pointing at a stale
		// certificate.
		tableView.setRowFactory(view -> new TableRow<Timestamp>() {
            @Override
            protected void updateItem(Timestamp item, boolean empty) {
                super.updateItem(item, empty);
            
                if (!empty) {
                    setContextMenu(createContextMenuCertDetail(item.getIssuerX509Certificate()));
                } else {
                    setContextMenu(null);
                }
             
                getScene().getStylesheets().add("/timestamp-tableview.css");
            }
        });

	}
	
	/**
	 * Builds a one-item menu bound to the given certificate; a failure to show the details is only
	 * logged with its message, and the menu hides in either case.
	 */
	private ContextMenu createContextMenuCertDetail(X509Certificate cert) {
		ContextMenu contextMenu = new ContextMenu();
		contextMenu.setAutoFix(true);
	    contextMenu.setHideOnEscape(true);
	    contextMenu.setAutoHide(true);
	    
	    MenuItem certDetail = new MenuItem(SHOW_DETAILS_LABEL);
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
}
