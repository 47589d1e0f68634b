/*
 * Builds a small undecorated, non-modal window owned by a parent stage, showing a wrapped,
 * centered label above a progress bar that follows a given Task. The constructor does all the
 * setup and places the window over the centre of the parent, using the parent's position at
 * construction time. Callers then show or close the window through its stage, and may replace the
 * label text.
 */
package selrano.view;

import com.jfoenix.controls.JFXProgressBar;

import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ProgressForm {

  final private Stage dialogStage;
  final private JFXProgressBar progressBar = new JFXProgressBar();
  final private Label label;

  /**
   * setup progress bar
   */
  public ProgressForm(final Stage parentStage, final Task<?> t) {

    this.dialogStage = new Stage();
    // Owner, modality and style can only be set before the stage is first shown, so they are set
    // here.
    dialogStage.initOwner(parentStage);
    dialogStage.initModality(Modality.NONE);
    dialogStage.setHeight(180);
    dialogStage.setWidth(420);

    dialogStage.initStyle(StageStyle.TRANSPARENT);
    dialogStage.setResizable(false);

    // set stage icon
    dialogStage.getIcons().add(Icons.getImage(
            "/icons/PODPISOVAC_ikonka_FINAL.svg",100,100));

    label = new Label();
    label.setText("Prebieha rozpoznanie zariadenia"); // default
    label.setFont(Font.font("Roboto", 20));
    label.setWrapText(true);
    label.setTextAlignment(TextAlignment.CENTER);
    progressBar.setMinWidth(300.0);
    progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);

    progressBar.progressProperty().unbind();
    // Once bound, the bar tracks the task's progress, which is -1 (indeterminate) until the task
    // reports work; calling setProgress on the bar from getPb() without unbinding would throw.
    progressBar.progressProperty().bind(t.progressProperty());

    final VBox vb = new VBox();
    vb.setSpacing(25.0);
    vb.setAlignment(Pos.CENTER);
    vb.getChildren().addAll(label, progressBar);


    vb.getStyleClass().add("modal-dialog");

    final Scene scene = new Scene(vb);
    scene.getStylesheets().add("/modal-dialog.css");

    // The transparent fill and the TRANSPARENT style leave the CSS-styled box as the only visible
    // shape.
    scene.setFill(Color.TRANSPARENT);

    dialogStage.setScene(scene);

    // center dialog over parent stage
    final double centerXPosition = parentStage.getX() + parentStage.getWidth() / 2d;
    final double centerYPosition = parentStage.getY() + parentStage.getHeight() / 2d;

    // Uses the fixed 420 by 180 size set above, e.g. a parent at x=100 with width 800 gives a
    // centre of 500 and a dialog x of 500-210=290.
    dialogStage.setX(centerXPosition - dialogStage.getWidth() / 2d);
    dialogStage.setY(centerYPosition - dialogStage.getHeight() / 2d);
  }

  public Stage getDialogStage() {
    return this.dialogStage;
  }

  public ProgressBar getPb() {
    return this.progressBar;
  }

  public void setLabelText(final String text) {
    this.label.setText(text);
  }
}
