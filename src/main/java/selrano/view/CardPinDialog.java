/*
 * Builds a modal dialog that asks for a smart card PIN, with the card reader name as its heading,
 * a centered password field, and OK and cancel buttons. Its String result is the typed PIN from
 * OK, or null from cancel. The window recenters over the parent stage whenever its own size
 * changes.
 */
package selrano.view;

import com.jfoenix.animation.alert.JFXAlertAnimation;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXPasswordField;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class CardPinDialog extends JFXAlert<String> {
	
	private JFXPasswordField passwordField;

    public CardPinDialog(Stage parentStage, String cardReaderName, String pkcs11Location, int slot) {
    	Label headerLabel = new Label("Prosím zadajte váš PIN");
    	headerLabel.setTextAlignment(TextAlignment.CENTER);
        
    	JFXButton okBtn = new JFXButton("OK");
    	okBtn.setMinWidth(100);
    	okBtn.setDefaultButton(true);
    	
    	JFXButton cancelBtn = new JFXButton("ZAVRIEŤ");
    	cancelBtn.setMinWidth(100);
    	
		passwordField = new JFXPasswordField();
		passwordField.setAlignment(Pos.CENTER);
    	
    	okBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// OK stores the field text even when it is empty, so an empty PIN comes back as ""
				// rather than null.
				setResult(passwordField.getText());
			}
		});
    	
    	cancelBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Null marks cancellation, and the explicit hide() closes the dialog once the
				// result is set.
				setResult(null);
				hide();
			}
		});
    	
    	JFXDialogLayout layout = new JFXDialogLayout();
    	((Stage) this.getDialogPane().getScene().getWindow()).getIcons().add(Icons.getImage("/icons/PODPISOVAC_ikonka_FINAL.svg", 100f, 100f));

	   	// The decorator stylesheet goes on the scene, while cardpin-dialog.css goes on the dialog
	   	// pane itself.
	   	String uri = getClass().getResource("/window-jfxdecorator.css").toExternalForm();
	   	getDialogPane().getScene().getStylesheets().add(uri);
	   	
		getDialogPane().getStylesheets().add("/cardpin-dialog.css");
        
		layout.setMaxSize(150, 100);
		
		HBox hb = new HBox(okBtn,  cancelBtn);
		hb.setSpacing(20);
		hb.setAlignment(Pos.CENTER);
		
		VBox labelVBox = new VBox(5d);
		labelVBox.setAlignment(Pos.CENTER);
		labelVBox.getChildren().addAll(
					 headerLabel
		);
		
		VBox vb = new VBox(labelVBox, passwordField, hb);
		vb.setAlignment(Pos.CENTER);
		vb.setSpacing(15);
		
		VBox.setMargin(hb, new Insets(10.0, 0.0, 0.0, 0.0));
		
		layout.setBody(vb);
		layout.setHeading(new Text(cardReaderName));
		
		// With overlay close turned off, clicking outside the dialog does not dismiss it, so the
		// two buttons are the way to close it.
		this.setOverlayClose(false);
        this.setAnimation(JFXAlertAnimation.CENTER_ANIMATION);
        this.setContent(layout);
        // Modality and style must be set before the dialog is first shown, so both are done here
        // in the constructor.
        this.initModality(Modality.WINDOW_MODAL);
        this.initStyle(StageStyle.TRANSPARENT);
        centerOnParentStage(parentStage);
	}
    
    /**
     * Exposes the field so callers can read or change the typed PIN outside the buttons' handlers.
     */
    public PasswordField getPasswordField() {
    	return passwordField;
    }

    /**
     * The listeners recompute the position each time the dialog's width or height changes, such as
     * on first layout. The formula is x = parentX + parentWidth/2 - width/2, so a parent at x 100
     * with width 800 and a 300-wide dialog gives x 350. Moving the parent alone does not move the
     * dialog.
     */
    private void centerOnParentStage(Stage parentStage) {
   		final Window dialogWindow = getDialogPane().getScene().getWindow();
   		dialogWindow.widthProperty().addListener((observable, oldValue, newValue) -> {
   			final double stageWidth = newValue.doubleValue();
			dialogWindow.setX(parentStage.getX() + ((parentStage.getWidth())/2) - (stageWidth / 2));
   		});
   		dialogWindow.heightProperty().addListener((observable, oldValue, newValue) -> {
   			final double stageHeight = newValue.doubleValue();
			dialogWindow.setY(parentStage.getY() + ((parentStage.getHeight())/2) - (stageHeight / 2));
   		});
    }
    
}
