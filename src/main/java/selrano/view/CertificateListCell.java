package selrano.view;

import com.jfoenix.controls.JFXListCell;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Border;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Popup;

import org.apache.log4j.Logger;

import selrano.model.certificate.Pkcs11Certificate;
import selrano.utils.CertificateUtils;

/**
* A class used to generate customized ListCells, which display an icon of the certificate 
* together with its name and description.
*
*/
public class CertificateListCell extends JFXListCell<Pkcs11Certificate>{
    private static final Logger log = Logger.getLogger(CertificateListCell.class);
    /**
	* label to the contextmenu
	*/
    private static final String SHOW_DETAILS_LABEL = "Zobraziť podrobnosti";

    /**
	* listener sizing the tooltip of this cell to the list view's width
	*/
    private ChangeListener<Number> widthListener;

    /**
	* Customizes a ListCell by using a grid for displaying the image on the left and two rows of labels
	* on the right. Also generates tooltips and a context menu.
	*
	* @param item the input item representing data in this ListCell.
	* @param empty boolean value, which indicates whether the cell is empty or not.
	*/
	@Override
	protected void updateItem(Pkcs11Certificate item, boolean empty) {
		super.updateItem(item, empty);
		
		//Checks whether a cell contains somthing or not. If not makes sure nothing is displayed.
		if (item == null || empty) {
			// Cells are reused for other rows, so the tooltip and context menu must be cleared
			// too. Otherwise an empty cell would still show an earlier certificate's details.
			setText(null);
			setGraphic(null);
			setTooltip(null);
			setContextMenu(null);
		}else { 
			
			//Pre-defined size
			setPrefWidth(310);
			setMinWidth(310);
			setMaxWidth(310);
			setPrefHeight(90);
			setMinHeight(90);
			setMaxHeight(90);
			setBorder(Border.EMPTY);
			
			ImageView img = new ImageView(item.getIcon());
			// A node can have only one parent, so the cell and the tooltip popup each get their
			// own ImageView and labels.
			ImageView imgToolTip = new ImageView(item.getIcon());
			HBox icon = new HBox();
			icon.getChildren().add(img);
			icon.setAlignment(Pos.CENTER);
			HBox iconToolTip = new HBox();
			iconToolTip.getChildren().add(imgToolTip);
			iconToolTip.setAlignment(Pos.CENTER);
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(3);
			grid.setPadding(new Insets(10, 10, 10, 10));

			GridPane gridToolTip = new GridPane();
			gridToolTip.setHgap(10);
			gridToolTip.setVgap(3);
			gridToolTip.setPadding(new Insets(12, 10, 10, 22));
			// The popup spans the list view's width minus 3 px; a 320 px list view gives 317 px.
			gridToolTip.setMinWidth(getListView().getWidth() - 3);
			gridToolTip.setMinHeight(90);
			gridToolTip.setMaxHeight(90);
			gridToolTip.setStyle("-fx-background-color: white;-fx-background-radius:10;");

			//Changes the wdith of the tooltip when listview changes size
			if (widthListener != null) {
				getListView().widthProperty().removeListener(widthListener);
			}
			widthListener = (observable, oldValue, newValue) -> {
				gridToolTip.setMinWidth(newValue.doubleValue() -3);
			};
			getListView().widthProperty().addListener(widthListener);

			Label name = new Label(item.toString());
			name.setFont(Font.font("Roboto",  20));
			name.setStyle("-fx-text-fill: black;");
			name.setTextOverrun(OverrunStyle.ELLIPSIS);
			grid.add(icon, 0, 0, 1, 3);
			grid.add(name, 2, 0);

			Label nameToolTip = new Label(item.toString());
			nameToolTip.setFont(Font.font("Roboto",  20));
			nameToolTip.setStyle("-fx-text-fill: black;");
			nameToolTip.setTextOverrun(OverrunStyle.ELLIPSIS);
			gridToolTip.add(iconToolTip, 0, 0, 1, 3);
			gridToolTip.add(nameToolTip, 2, 0);

			//Adds the certificate description to labels
			Label certType = new Label(item.getDescription());
			Label certTypeToolTip = new Label(item.getDescription());

			if (certType != null) {
				certType.setFont(Font.font("Roboto",  13));
				grid.add(certType, 2, 1);

				GridPane.setMargin(name, new Insets(12, 10, 0, 0));
				GridPane.setMargin(certType, new Insets(0, 10, 10, 0));

				certTypeToolTip.setFont(Font.font("Roboto",  13));
				certTypeToolTip.setTextFill(Color.rgb(110, 110,110));
				gridToolTip.add(certTypeToolTip, 2, 1);

				GridPane.setMargin(nameToolTip, new Insets(12, 10, 0, 0));
				GridPane.setMargin(certTypeToolTip, new Insets(0, 10, 10, 0));
			}

			// The Tooltip itself stays empty and transparent. Its showing event only triggers this
			// popup, drawn over the cell at the cell's screen position.
			Popup popup = new Popup();
			gridToolTip.setPickOnBounds(true);
			popup.getContent().addAll(gridToolTip);
			Tooltip t = new Tooltip();

			//Clears the styleclass 
			t.getStyleClass().clear();

			//Adds this style to the tooltip
			t.getStyleClass().add("transparent-tooltip");
			setPickOnBounds(true);
			setTooltip(t);
			
			t.setOnShowing(ev -> { 	
				//Bounds of current ListCell
				Bounds bounds = getBoundsInLocal();
				
				//Bounds converted to general screencoordinates
				Bounds screenBounds = localToScreen(bounds);
				
				//DoubleProperties to the coordinates of the bounds
				double x = screenBounds.getMinX();
				double y = screenBounds.getMinY();
				
				//If the index is equal to the selected index -> changes color of mouse hover
				if(getIndex() == getListView().getSelectionModel().getSelectedIndex()) {
					gridToolTip.setStyle("-fx-background-color: rgb(252,237,204);-fx-background-radius:10;");
				}else {
					gridToolTip.setStyle("-fx-background-color: white;-fx-background-radius:10;");
				}
				
				//Gets the screen bounds of the list view
				Bounds spBounds = getListView().localToScreen(getListView().getBoundsInLocal());
				
				//Position of the highest pixel shown on the screen
				double lowestYPixelShown = spBounds.getMinY();
				
				//Position of the lowest pixel shown on the screen
				double highestYPixelShown = spBounds.getMaxY();
				
				// The popup is shown only when the cell lies fully inside the list view's visible
				// area; the +1 allows one pixel of rounding. For example, with a list view
				// spanning screen y 100 to 400, a 90 px cell at y=320 reaches 410 > 401, so
				// nothing is shown.
				if(y < lowestYPixelShown || y + getHeight() > highestYPixelShown + 1 ) {
					
				}else {
					popup.show(getListView(), x, y);
				}
			});
			
			//If mouse gets out of the tooltip - hide the tooltip immediatly
			gridToolTip.setOnMouseExited(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					popup.hide();
				}
			});

			//If mouse is click oN tooltip - listview selects the index of the clicked cell
			gridToolTip.setOnMouseClicked(new EventHandler<Event>() {
				@Override
				public void handle(Event event) {
					getListView().getSelectionModel().select(getIndex());
				}
			});

			
			// Scrolling over the popup would not reach the list. The event is consumed and a copy
			// is fired at the cell's parent so the list still scrolls. The popup is then hidden
			// because the cell moves out from under it.
			gridToolTip.addEventFilter(ScrollEvent.ANY, new EventHandler<ScrollEvent>() {
			    @Override
				public void handle(ScrollEvent event) {		    	
			    	event.consume();
			    	
			    	Node target = getParent();
                    ScrollEvent retargettedScrollEvent =
                            new ScrollEvent(target, target, 
                            		event.getEventType(), event.getX(), event.getY(), 
                            		event.getScreenX(), event.getScreenY(), event.isShiftDown(), event.isControlDown(), event.isAltDown(), 
                             		event.isMetaDown(), event.isDirect(), event.isInertia(), event.getDeltaX(), event.getDeltaY(), 
                             		event.getTotalDeltaX(), event.getTotalDeltaY(), event.getTextDeltaXUnits(), event.getTextDeltaX(), 
                             		event.getTextDeltaYUnits(), event.getTextDeltaY(), event.getTouchCount(), event.getPickResult());   
                    //react as user scrolls through the tooltips
                    Event.fireEvent(target, retargettedScrollEvent);
                    
                    popup.hide();
			    }
			});

			getScene().getStylesheets().add("/auth-info-context-menu.css");
			setContextMenu(createContextMenuCertDetail(item.getCert().getCertificate().getCertificate()));
			
			// All content is in the graphic.
			setText(null);
			setGraphic(grid);
		}

	}
    
    /**
	 * Generates a context menu for the given certificate.
	 * 
	 * @param cert the input certificate.
	 * @return the context menu offering to show the certificate details.
	 */
	private ContextMenu createContextMenuCertDetail(final X509Certificate cert) {
		ContextMenu contextMenu = new ContextMenu();
		// Keeps the menu on screen, and closes it on Escape or an outside click.
		contextMenu.setAutoFix(true);
		contextMenu.setHideOnEscape(true);
		contextMenu.setAutoHide(true);
		
		MenuItem certDetail = new MenuItem(SHOW_DETAILS_LABEL);
		certDetail.setOnAction(event -> {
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
