package selrano.view;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.util.Duration;

public class SplashScreenPanel extends AnchorPane {

	/** Constants */
	public static final String COPYRIGHT_TEXT = "Copyright © 2019 Example Software Ltd. All rights reserved.";

	/** Timelines */
	private Timeline statusTextTimeline;

	/** Labels */
	private Label statusLbl;

	/**
	 * SplashScreenPanel constructor
	 *
	 */
	public SplashScreenPanel() {
		// Equal minimum, maximum and preferred sizes pin the panel at 450 by 260, the same size
		// the background image is loaded at.
		setMaxHeight(260);
		setMinHeight(260);
		setPrefHeight(260);
		setMaxWidth(450);
		setMinWidth(450);
		setPrefWidth(450);

		initStackPane();
		initStatusTextAnimation();
	}

	/**
	 * Initialize stackPane
	 *
	 */
	private void initStackPane() {
		StackPane sp = new StackPane();

		// Anchoring all four edges at 0 makes the stack pane fill the whole panel.
		AnchorPane.setBottomAnchor(sp, 0.0);
		AnchorPane.setRightAnchor(sp, 0.0);
		AnchorPane.setTopAnchor(sp, 0.0);
		AnchorPane.setLeftAnchor(sp, 0.0);

		ImageView splashScreenImgView = new ImageView(Icons.getImage(Icons.SPLASHSCREEN_IMG, 450, 260));
		VBox vbox = initTextVBox();

		sp.getChildren().addAll(splashScreenImgView, vbox);
		getChildren().add(sp);
	}

	/**
	 * Initialize vbox with labels - Name of app, version,
	 * copyright
	 *
	 * @return
	 *       VBox containing main name, version and copyright
	 */
	private VBox initTextVBox() {
		VBox vbox = new VBox();

		vbox.setAlignment(Pos.BOTTOM_LEFT);
		// Padding of 20 below and 22 on the left keeps the text off the bottom-left corner the
		// vbox aligns to.
		vbox.setPadding(new Insets(0, 0, 20, 22));

		// Name
		Label appNamelbl = new Label("ClickSigner");
		appNamelbl.setTextFill(Color.WHITE);
		appNamelbl.setFont(Font.font(32));
		appNamelbl.setPadding(new Insets(0, 0, 18, 0));

		// Version
		Label appVersionlbl = new Label("v1.0.0.1");
		appVersionlbl.setTextFill(Color.WHITE);
		appVersionlbl.setFont(Font.font(13));

		// Status
		statusLbl = new Label("Štart aplikácie");
		statusLbl.setTextFill(Color.WHITE);
		statusLbl.setFont(Font.font(13));

		// Copyright
		Label copyrightLbl = new Label(COPYRIGHT_TEXT);
		copyrightLbl.setTextFill(Color.WHITE);
		copyrightLbl.setFont(Font.font(13));

		vbox.getChildren().addAll(appNamelbl, appVersionlbl, statusLbl, copyrightLbl);
		return vbox;
	}

	/**
	 * Initialize status text animation - adding 1-3 dots to
	 * status text
	 *
	 */
	private void initStatusTextAnimation() {
		final String txt1 = "Štart aplikácie.";
		final String txt2 = "Štart aplikácie..";
		final String txt3 = "Štart aplikácie...";

		// The frame at zero updates the text, and the empty frame at 500 ms only sets each cycle's
		// length, so the text changes twice a second.
		statusTextTimeline = new Timeline(
				new KeyFrame(Duration.ZERO, new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						String statusTxt;
						// The starting text has no dots and matches neither case, so the first
						// tick shows one dot; after that the count runs 2, 3, 1, 2, and so on.
						if(txt1.equals(statusLbl.getText())){
							statusTxt = txt2;
						} else if(txt2.equals(statusLbl.getText())){
							statusTxt = txt3;
						} else {
							statusTxt = txt1;
						}
						statusLbl.setText(statusTxt);
					}
				}), 
				new KeyFrame(Duration.millis(500)));
		// 100 cycles of 500 ms run for about 50 seconds, after which the animation stops unless it
		// is stopped earlier through the getter.
		statusTextTimeline.setCycleCount(100);
		statusTextTimeline.play();
	}

	/**
	 * Return statusTextTimeline
	 *
	 * @return
	 *       splash loading screen status text timeline
	 */
	public Timeline getStatusTextTimeline() {
		// Returns the timeline started by the constructor, which is the only handle for stopping
		// the dot animation.
		return statusTextTimeline;
	}

}
