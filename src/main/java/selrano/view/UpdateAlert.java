/*
 * Builds a non-modal, transparent JFoenix alert that asks the user to update, with a result of
 * true from the update button and false from the other button. The constructor stores the
 * mandatory flag first, styles the window and assembles heading, body and two action buttons into
 * one dialog layout. It then registers listeners that keep the dialog centered on the parent
 * stage. Callers may swap the plain heading for one with an icon through setIcon after
 * construction.
 */
package selrano.view;

import com.jfoenix.animation.alert.JFXAlertAnimation;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.log4j.Logger;

/**
 * The Boolean result carries the user's choice; Escape and clicks outside the dialog are both
 * disabled below, so the two buttons are what set a result.
 */
public class UpdateAlert extends JFXAlert<Boolean> {
	
	private static final String UPDATE_INFO_URL = "https://www.product-news.example/";
	
	/**
	 * Ends with a trailing space because the hyperlink follows directly after it in the same
	 * TextFlow.
	 */
	private static final String UPDATE_TEXT_NO_MANDATORY = 
			"K dispozícii je aktualizácia na najnovšiu verziu." +
			System.lineSeparator() +
			"Aktualizujte teraz a získajte ";
	
	/**
	 * The mandatory sentence is split in two so the underlined emphasized word can sit between the
	 * halves, as assembled in getText.
	 */
	private static final String UPDATE_TEXT_MANDATORY_1 = 
			"K dispozícii je ";
	
	private static final String UPDATE_TEXT_MANDATORY_2 = 
			" aktualizácia na najnovšiu verziu." +
			System.lineSeparator() +
			"Aktualizujte teraz a získajte ";
	
	private static final Logger log = Logger.getLogger(UpdateAlert.class);
	
	private JFXDialogLayout layout;
	
	private Label headerLbl;
	
	/**
	 * Chooses both the body text and the cancel button label.
	 */
	private boolean isMandatory;
	
	public UpdateAlert(final Stage parentStage, boolean mandatory) { 
		super(parentStage);
		// Must be assigned before getText runs below, because getText reads this flag.
		isMandatory = mandatory;
		final DialogPane dialogPane = getDialogPane();
		((Stage)dialogPane.getScene().getWindow()).getIcons().add(Icons.getImage("/icons/PODPISOVAC_ikonka_FINAL.svg", 100, 100));
		String uri = getClass().getResource("/window-jfxdecorator.css").toExternalForm();
		dialogPane.getScene().getStylesheets().add(uri);
		dialogPane.getScene().getWindow().setWidth(416);
		dialogPane.getScene().getWindow().setHeight(170);
		dialogPane.getStylesheets().add("/alert-dialog.css");
		dialogPane.getStyleClass().add("alert-dialog");
		// Non-modal, so the parent stage stays usable while the alert is open.
		initModality(Modality.NONE);
		initStyle(StageStyle.TRANSPARENT);
		setOverlayClose(false);
		layout = new JFXDialogLayout();
		headerLbl = new Label("Aktualizácia");
		headerLbl.setFont(Font.font("Roboto", 18));
		headerLbl.setTextFill(Color.BLACK);
		layout.setHeading(headerLbl);
		TextFlow text = getText();
		layout.setBody(text);
		JFXButton btnOk = new JFXButton("AKTUALIZOVAŤ");
		btnOk.setDefaultButton(true);
		JFXButton btnCancel = new JFXButton("TERAZ NIE");
		// Declining yields false in both cases; only the label differs when the update is
		// mandatory, leaving the caller to act on false.
		if (isMandatory) {
			btnCancel.setText("UKONČIŤ APLIKÁCIU");
		}
		btnOk.setMinWidth(90);
		// Each handler hides the dialog and then sets the result, true here and false for the
		// cancel button.
		btnOk.setOnAction(event -> {
			hideWithAnimation();
			setResult(true);
		});
		btnCancel.setMinWidth(90);
		btnCancel.setOnAction(event -> {
			hideWithAnimation();
			setResult(false);
		});
		layout.setActions(btnOk, btnCancel);
		setAnimation(JFXAlertAnimation.CENTER_ANIMATION);
		setContent(layout);
		setHideOnEscape(false);
		// Listeners are added after the size was set above, so only later size changes, such as
		// when the window is shown, trigger centering.
		centerOnParentStage(parentStage);
		layout.requestFocus();
	}
	
	/**
	 * Keeps the alert centered on the parent stage whenever its size changes.
	 * 
	 * @param parentStage stage to center on
	 */
	private void centerOnParentStage(Stage parentStage) {
		Window dialogWindow = getDialogPane().getScene().getWindow();
		// Example: a parent at x=100 with width 800 and a new dialog width of 416 gives x = 100 +
		// 400 - 208 = 292.
		ChangeListener<Number> widthListener = (observable, oldValue, newValue) -> {
			double stageWidth = newValue.doubleValue();
			dialogWindow.setX(parentStage.getX() + parentStage.getWidth() / 2 - stageWidth / 2);
		};
		// Same formula vertically; the parent's position is read only when the dialog's size
		// changes, so moving the parent alone does not re-center it.
		ChangeListener<Number> heightListener = (observable, oldValue, newValue) -> {
			double stageHeight = newValue.doubleValue();
			dialogWindow.setY(parentStage.getY() + parentStage.getHeight() / 2 - stageHeight / 2);
		};
		dialogWindow.widthProperty().addListener(widthListener);
		dialogWindow.heightProperty().addListener(heightListener);
	}
	
	/**
	 * Builds the body from separate Text nodes plus a hyperlink so the emphasized word and the
	 * link can be styled apart; the other pieces share 14 pt gray Roboto.
	 */
	private TextFlow getText() {
		TextFlow text = new TextFlow();
		Text t1;
		if (isMandatory) {
			t1 = new Text(UPDATE_TEXT_MANDATORY_1);
			t1.setFont(Font.font("Roboto", 14));
			t1.setFill(Color.rgb(110, 110, 110));
			Text t2 = new Text(UPDATE_TEXT_MANDATORY_2);
			t2.setFont(Font.font("Roboto", 14));
			t2.setFill(Color.rgb(110, 110, 110));
			Text mandatory = new Text("nevyhnutná");
			mandatory.setFont(Font.font("Roboto Medium", 14));
			mandatory.setUnderline(true);
			mandatory.setFill(Color.rgb(110, 110, 110));
			Text dot = new Text(".");
			dot.setFont(Font.font("Roboto", 14));
			dot.setFill(Color.rgb(110, 110, 110));
			// Order matters: opening text, emphasized word, rest of the sentence, link, closing
			// period.
			text.getChildren().addAll(t1, mandatory, t2, getHyperlink(), dot);
		} else {
			t1 = new Text(UPDATE_TEXT_NO_MANDATORY);
			t1.setFont(Font.font("Roboto", 14));
			t1.setFill(Color.rgb(110, 110, 110));
			Text dot = new Text(".");
			dot.setFont(Font.font("Roboto", 14));
			dot.setFill(Color.rgb(110, 110, 110));
			text.getChildren().addAll(t1, getHyperlink(), dot);
		}
		return text;
	}
	
	/**
	 * Returns a new link on each call; clicking opens the update info page in the system browser,
	 * and any IOException or URISyntaxException is only logged.
	 */
	private Hyperlink getHyperlink() {
		Hyperlink hyperlinkUpdateInfo = new Hyperlink("nové funkcie a vylepšenia");
		hyperlinkUpdateInfo.setFont(Font.font("Roboto", 14));
		hyperlinkUpdateInfo.setOnAction(event -> {
			try {
				Desktop.getDesktop().browse(new URI(UPDATE_INFO_URL));
			} catch (IOException | URISyntaxException e) {
				log.error(e.getMessage(), e);
			}
		});
		return hyperlinkUpdateInfo;
	}
	
	/**
	 * Replaces the heading with an HBox of the existing header label on the left and the icon on
	 * the right; the BorderPane grows to take the leftover width, so the icon sits at the right
	 * edge.
	 */
	public void setIcon(ImageView icon) {
		BorderPane bp = new BorderPane(icon);
		BorderPane.setAlignment(icon, Pos.CENTER_RIGHT);
		HBox headingHBox = new HBox(headerLbl, bp);
		HBox.setHgrow(bp, Priority.ALWAYS);
		headingHBox.setAlignment(Pos.CENTER_LEFT);
		layout.setHeading(headingHBox);
	}

}
