/*
 * Builds and places a small progress window for a background task that returns nothing. The
 * constructor binds the bar to the task's progress, wires the cancel button to the task, and
 * centres the window over the owner stage. It does not show the window: callers get it through
 * getProgressFormStage, update the text through the two label setters, and show or close it
 * themselves.
 */
package selrano.view;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXProgressBar;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class DownloadProgressForm {

    private final Stage progressFormStage;
    private final JFXProgressBar progressBar = new JFXProgressBar();
    private final Label label;

    public DownloadProgressForm(Stage stage, Task<Void> task) {

        this.progressFormStage = new Stage();
        progressFormStage.initOwner(stage);
        progressFormStage.getIcons().add(Icons.getImage("/icons/PODPISOVAC_ikonka_FINAL.svg", 100, 100));

        // Unbinding first keeps this from failing if the bar was already bound. Once bound, the
        // bar follows the task's progress, so anyone using getPb cannot call setProgress unless
        // they unbind.
        progressBar.progressProperty().unbind();
        progressBar.progressProperty().bind(task.progressProperty());

        progressFormStage.setHeight(180);
        progressFormStage.setWidth(420);

        // A transparent style gives the window no title bar and no system close button. The
        // transparent scene fill set later lets the CSS-styled dialog shape show through.
        progressFormStage.initStyle(StageStyle.TRANSPARENT);
        progressFormStage.setResizable(false);
        // With no modality, the owner window stays usable while the download runs.
        progressFormStage.initModality(Modality.NONE);

        this.label = new Label();
        label.setFont(Font.font("Roboto", 20));
        label.setWrapText(true);
        label.setTextAlignment(TextAlignment.CENTER);
        label.setPadding(new Insets(30, 0, 0,0));

        progressBar.setMinWidth(300);

        JFXButton cancelBtn = new JFXButton("Zrušiť");
        cancelBtn.setMaxWidth(100);
        cancelBtn.setMaxHeight(25);

        AnchorPane anchorPane = new AnchorPane(cancelBtn);
        AnchorPane.setRightAnchor(cancelBtn, 58.0);

        // This only asks the task to cancel. Nothing here closes the window, so whoever watches
        // the task must hide it.
        cancelBtn.setOnAction(e -> task.cancel());

        VBox vb = new VBox();
        vb.setSpacing(25);
        vb.setAlignment(Pos.CENTER);
        vb.getChildren().addAll(label, progressBar, anchorPane);
        vb.getStyleClass().add("modal-dialog");

        Scene scene = new Scene(vb);
        scene.getStylesheets().add("/modal-dialog.css");
        scene.setFill(Color.TRANSPARENT);
        progressFormStage.setScene(scene);

        // The fixed 420x180 size is set above, before this point, because the centring uses it.
        // For example, an owner at x=100 with width 800 has its centre at 500, so the form goes to
        // x=500-210=290.
        double centerXPosition = stage.getX() + stage.getWidth()/2d;
        double centerYPosition = stage.getY() + stage.getHeight()/2d;

        progressFormStage.setX(centerXPosition - progressFormStage.getWidth()/2d);
        progressFormStage.setY(centerYPosition - progressFormStage.getHeight()/2d);
    }

    public Stage getProgressFormStage() {
        return progressFormStage;
    }

    public ProgressBar getPb() {
        return progressBar;
    }

    public void setDownloadSizeLabel(String text) {
        // The text argument is placed in as the megabyte figure, so "12" gives "Prebieha
        // sťahovanie (12 MB)".
        label.setText("Prebieha sťahovanie (" + text + " MB)");
    }

    public void setLabel(String text) {
        label.setText(text);
    }

}
