/*
 * Shows a transparent 450×260 splash screen centered on the primary screen while the application
 * starts. It hides the splash once a ProgressMessage reports completion, and hiding also stops the
 * splash panel's status text animation.
 */
package selrano.view;

import javafx.application.Preloader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import selrano.ProgressMessage;

public class ApplicationPreloader extends Preloader {

    private Stage preloaderStage;

    @Override
    public void start(Stage preloaderStage) throws Exception {
		this.preloaderStage = preloaderStage;
    	SplashScreenPanel root = new SplashScreenPanel();
   		root.setStyle("-fx-background-color: transparent;");
        Scene scene = new Scene(root, 450, 260, Color.TRANSPARENT);
        preloaderStage.initStyle(StageStyle.TRANSPARENT);

        // stage displayed when the application starts
        preloaderStage.setScene(scene);
        preloaderStage.show();
        
        // Center on Screen
        final Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
        // Centering runs after show() so the stage already has its size; for example, a visual
        // width of 1920 and a stage width of 450 give x = 735.
        preloaderStage.setX((primScreenBounds.getWidth() - preloaderStage.getWidth()) / 2); 
        preloaderStage.setY((primScreenBounds.getHeight() - preloaderStage.getHeight()) / 2);

        //Stops the animation used on statusText label
		preloaderStage.setOnHidden(e -> root.getStatusTextTimeline().stop());
    }
    
    @Override
	public void handleApplicationNotification(PreloaderNotification info) {
    	 // Other notification types, and progress messages that are not done, leave the splash
    	 // screen showing.
    	 if (info instanceof ProgressMessage) {  
    		 ProgressMessage progressMessage = (ProgressMessage)info;
    		 if (progressMessage.isDone()) {
    			preloaderStage.hide();
    		 }
    		 else {
    			// still loading: the splash screen stays
    		 }
    	 }
	}

}
