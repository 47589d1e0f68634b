/*
 * Modal dialog that asks for the password of a named PDF file and yields it as the dialog's String
 * result. The constructor builds the body (prompt, password field, OK and close buttons), styles
 * the dialog's own stage, and attaches listeners that keep it centred over the parent stage as its
 * size changes. OK reports the field's text; close reports null and hides, so a null result means
 * the prompt was declined.
 */
package selrano.view;

import com.jfoenix.animation.alert.JFXAlertAnimation;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXPasswordField;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class PdfPasswordDialog extends JFXAlert<String> {
	
	private JFXPasswordField passwordField;
	
	public PdfPasswordDialog(Stage parentStage, String fileName) {
		super(parentStage);
        
        Label headerLabel = new Label("Prosím zadajte heslo");
        headerLabel.setFont(Font.font("Roboto", 15));
        headerLabel.setTextAlignment(TextAlignment.CENTER);
        
        JFXButton okBtn = new JFXButton("OK");
        okBtn.setMinWidth(100);
        // Default button, so pressing Enter in the password field runs the same handler as
        // clicking OK.
        okBtn.setDefaultButton(true);
        
        JFXButton cancelBtn = new JFXButton("ZAVRIEŤ");
        cancelBtn.setMinWidth(100);
        
        passwordField = new JFXPasswordField();
        passwordField.setAlignment(Pos.CENTER);
        
        okBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				setResult(passwordField.getText());
			}
		});
        
        cancelBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Null instead of the field's text, so callers can tell a declined prompt from an
				// empty password, which would arrive as "".
				setResult(null);
				hide();
			}
		});
       
        
        JFXDialogLayout layout = new JFXDialogLayout();
        
        ((Stage) getDialogPane().getScene().getWindow()).getIcons()
        .add(Icons.getImage("/icons/PODPISOVAC_ikonka_FINAL.svg", 100.0F, 100.0F));
        
        
        // The dialog's window already exists during construction, so its icon and scene stylesheet
        // can be set here; one stylesheet applies to the whole scene by resource URL, the other to
        // the dialog pane only.
        String uri = this.getClass().getResource("/window-jfxdecorator.css").toExternalForm();
        getDialogPane().getScene().getStylesheets().add(uri);
        getDialogPane().getStylesheets().add("/cardpin-dialog.css");
        
        layout.setMaxSize(150, 100);
        HBox hb = new HBox(okBtn, cancelBtn);
        hb.setSpacing(20);
        hb.setAlignment(Pos.CENTER);
        
        VBox labelVBox = new VBox(5);
        labelVBox.setAlignment(Pos.CENTER);
        labelVBox.getChildren().addAll(headerLabel);
        VBox vb = new VBox(labelVBox, passwordField, hb);
        vb.setAlignment(Pos.CENTER);
        vb.setSpacing(15);
        layout.setBody(vb);
        
        Label fileNameText = new Label(fileName);
        fileNameText.setMaxWidth(220);
        layout.setHeading(fileNameText);
        // Clicking the overlay outside the content does not dismiss the dialog.
        setOverlayClose(false);
        setAnimation(JFXAlertAnimation.CENTER_ANIMATION);
        setContent(layout);
        // Modality and style are set before the dialog is shown; WINDOW_MODAL blocks input to the
        // parent window only.
        initModality(Modality.WINDOW_MODAL);
        initStyle(StageStyle.TRANSPARENT);
		centerOnParentStage(parentStage);
     
	} 
	
	private void centerOnParentStage(Stage parentStage) {
		Window dialogWindow = getDialogPane().getScene().getWindow();
		ChangeListener<Number> widthListener = (observable, oldValue, newValue) -> {
			// newValue contains width value
			double stageWidth = newValue.doubleValue();
			// Recentres horizontally on each width change: for a parent at x 100 and 800 wide, a
			// 300-wide dialog goes to 100 + 400 - 150 = 350.
			dialogWindow.setX(parentStage.getX() + parentStage.getWidth() / 2 - stageWidth / 2);
		};
		ChangeListener<Number> heightListener = (observable, oldValue, newValue) -> {
			// newValue contains height value
			double stageHeight = newValue.doubleValue();
			dialogWindow.setY(parentStage.getY() + parentStage.getHeight() / 2 - stageHeight / 2);
		};
		
		// Size changes include the first layout when the dialog appears, and the parent's position
		// is read anew at each change.
		dialogWindow.widthProperty().addListener(widthListener);
		dialogWindow.heightProperty().addListener(heightListener);
	}

	/**
	 * @return the passwordField
	 */
	public PasswordField getPasswordField() {
		// The same field the OK handler reads, so text set or cleared through it changes what OK
		// reports.
		return passwordField;
	}

}
