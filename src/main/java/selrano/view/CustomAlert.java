package selrano.view;

import com.jfoenix.animation.alert.JFXAlertAnimation;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.springframework.util.ObjectUtils;

public class CustomAlert extends JFXAlert<JFXButton> {

    private JFXDialogLayout layout;

    private Label headerLbl;

    /**
     * @param type         alert type
     * @param parentStage  parent stage on which the dialog will be centered
     * @param title        alert title
     * @param headerText   alert header text
     * @param alertText    alert text
     * @param hideOnEsc    true if dialog should be closeable with escape, false otherwise
     * @param setBtnActions set button actions. If disabled, the caller has to handle the
     *                     button actions and the dialog result itself.
     * @param buttons      a list of JFXButtons to set message buttons
     */
    public CustomAlert(Alert.AlertType type, Stage parentStage, String title,
                       String headerText, String alertText, boolean hideOnEsc,
                       boolean setBtnActions, JFXButton... buttons) {

        DialogPane dialogPane = this.getDialogPane();

        // setting the alert window icon
        Stage alertStage = (Stage) dialogPane.getScene().getWindow();
        alertStage.getIcons().add(Icons.getImage("/icons/PODPISOVAC_ikonka_FINAL.svg", 100, 100));

        // extending JFXAlert stylesheet to control title bar
        final String uri = getClass().getResource("/window-jfxdecorator.css").toExternalForm();
        dialogPane.getScene().getStylesheets().add(uri);
        // adding custom stylesheet
        dialogPane.getStylesheets().add("/alert-dialog.css");

        // adding custom CSS stylesheet class
        dialogPane.getStyleClass().add("alert-dialog");

        // init modality and style
        this.initModality(Modality.WINDOW_MODAL);
        this.initStyle(StageStyle.TRANSPARENT);

        // after click on overlay, popup will not be closed
        this.setOverlayClose(false);

        // sets the headline
        headerLbl = new Label(title);
        headerLbl.setFont(Font.font("Roboto", 18));
        headerLbl.setTextFill(Color.BLACK);

        // sets the context
        Label textLbl = new Label(alertText);
        textLbl.setFont(Font.font("Roboto", 14));
        textLbl.setTextFill(Color.rgb(110,110,110));

        layout = new JFXDialogLayout();
        layout.setHeading(headerLbl);

        // The body is left unset for null or empty text, so no blank label takes up space under
        // the heading.
        if (alertText != null && !alertText.isEmpty()) {
            layout.setBody(textLbl);
        }

        // Null or zero-length varargs both count as empty, so the dialog always gets at least one
        // button: an OK that closes it and reports itself as the result.
        if (ObjectUtils.isEmpty(buttons)) {
            final JFXButton okBtn = new JFXButton("OK");
            okBtn.setOnAction(e -> {
                this.hideWithAnimation();
                this.setResult(okBtn);
            });
            okBtn.setMinWidth(90);
            layout.setActions(okBtn);
        } else {
            // With setBtnActions false, the buttons are added without min width or handlers, and
            // nothing here closes the dialog or sets a result.
            if (setBtnActions) {
                for (JFXButton btn : buttons) {
                    btn.setMinWidth(90);
                    // Each lambda captures its own loop button, so the result identifies exactly
                    // which one was clicked.
                    btn.setOnAction(e -> {
                        this.hideWithAnimation();
                        this.setResult(btn);
                    });
                }
            }
            layout.setActions(buttons);
        }

        this.setHideOnEscape(hideOnEsc);
        this.setAnimation(JFXAlertAnimation.CENTER_ANIMATION);

        this.setContent(layout);

        Stage dialogStage = (Stage) dialogPane.getScene().getWindow();
        // This keeps the dialog above other windows while it waits for a button.
        dialogStage.setAlwaysOnTop(true);

        // center alert on parent stage
        centerOnParentStage(parentStage);
    }

    public void setIcon(ImageView icon) {
        BorderPane bp = new BorderPane(icon);
        BorderPane.setAlignment(icon, Pos.CENTER_RIGHT);

        // headerLbl moves into the new box. A second call moves it again and drops the previous
        // icon.
        HBox headingHBox = new HBox(headerLbl, bp);
        HBox.setHgrow(bp, Priority.ALWAYS);
        headingHBox.setAlignment(Pos.CENTER_LEFT);

        layout.setHeading(headingHBox);
    }

    /**
     * Re-centers the dialog window on the given parent stage whenever the dialog's size changes.
     */
    private void centerOnParentStage(Stage parentStage) {
        Window dialogWindow = this.getDialogPane().getScene().getWindow();

        // This runs only when the size changes and uses the parent's position at that moment.
        // Moving the parent later does not re-center the dialog. Example: parent x=100, width 800,
        // dialog width 400 gives x = 100 + 400 - 200 = 300.
        ChangeListener<Number> widthListener = (observable, oldValue, newValue) -> {
            double stageWidth = newValue.doubleValue();
            dialogWindow.setX(parentStage.getX() + (parentStage.getWidth() / 2) - (stageWidth / 2));
        };
        ChangeListener<Number> heightListener = (observable, oldValue, newValue) -> {
            double stageHeight = newValue.doubleValue();
            dialogWindow.setY(parentStage.getY() + (parentStage.getHeight() / 2) - (stageHeight / 2));
        };

        // adding listeners to dialog window
        dialogWindow.widthProperty().addListener(widthListener);
        dialogWindow.heightProperty().addListener(heightListener);
    }
}
