/*
 * Starts the JavaFX application behind a preloader splash screen. main names the preloader class
 * and launches. init runs on the JavaFX launcher thread: it collects the arguments, waits for the
 * splash to render, builds the Spring context on the FX thread, loads the icon font, restores the
 * last chooser directory and registers the exit hook, then tells the preloader it is done. start
 * builds the main window from that context. Other code reads the context and the startup files
 * through the static getters, which give null or an empty list before init has run.
 */
package selrano;

import com.jfoenix.controls.JFXDecorator;
import com.jfoenix.svg.SVGGlyphLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.animation.AnimationTimer;
import javafx.application.Application;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import selrano.config.FXMLLoaderProvider;
import selrano.config.SpringConfiguration;
import selrano.controller.DocumentPanelController;
import selrano.controller.SettingsPanelController;
import selrano.utils.RetentionFileChooser;
import selrano.utils.ThreadUtils;
import selrano.utils.Utils;
import selrano.view.ApplicationPreloader;
import selrano.view.Icons;

public class Main extends Application {

	private static final Logger log = Logger.getLogger(Main.class);

	public static final String MAIN_WINDOW_FXML = "/documentPanel.fxml";

	private static AnnotationConfigApplicationContext applicationContext;
	/**
	 * Each raw command-line argument becomes one File, with no check that it exists; the getter
	 * hands out this same mutable list.
	 */
	private static List<File> startupFilesArgs = new ArrayList<>();

	public static void main(String[] args) {
		// JavaFX reads this property at launch, so it has to be set before launch for the
		// preloader to be shown first.
		System.setProperty("javafx.preloader", ApplicationPreloader.class.getName());
		launch(args);
	}

	@Override
	public void init() throws Exception {
		for (String arg : getParameters().getRaw()) {
			startupFilesArgs.add(new File(arg));
		}
		waitForSplashScreen();
		// the context holds JavaFX controls (the web view), which are created on the FX thread
		ThreadUtils.runAndWait(() -> applicationContext = new AnnotationConfigApplicationContext(SpringConfiguration.class));
		SVGGlyphLoader.loadGlyphsFont(Main.class.getResourceAsStream("/fonts/icomoon.svg"), "icomoon.svg");
		RetentionFileChooser.initializeLastKnowDirectoryProperty();
		Runtime.getRuntime().addShutdownHook(new Thread(Main::onExit));
		if (Utils.OperatingSystem.WIN.equals(Utils.getOperatingSystem())) {
			applicationContext.getBean(DocumentPanelController.class).getUpdateJson();
		}
		// Sent last, so the preloader only learns that loading is done after every step above has
		// completed.
		notifyPreloader(new ProgressMessage(true));
	}

	@Override
	public void start(Stage stage) throws Exception {
		Parent root = applicationContext.getBean(FXMLLoaderProvider.class).getLoader(MAIN_WINDOW_FXML).load();
		JFXDecorator decorator = new JFXDecorator(stage, root);
		Scene scene = new Scene(decorator);
		scene.getStylesheets().add(Main.class.getResource("/window-jfxdecorator.css").toExternalForm());
		stage.setTitle("ClickSigner");
		stage.getIcons().add(Icons.getImage("/icons/PODPISOVAC_ikonka_FINAL.svg", 100, 100));
		stage.setScene(scene);
		applicationContext.getBean(DocumentPanelController.class).setStage(stage);
		stage.show();
	}

	/**
	 * Lets the preloader draw the splash screen before the FX thread is busy building the context.
	 */
	private static void waitForSplashScreen() throws InterruptedException {
		// handle runs once per frame pulse, so the latch opens after two pulses; await blocks the
		// init thread until then.
		CountDownLatch pulses = new CountDownLatch(2);
		AnimationTimer timer = new AnimationTimer() {
			@Override
			public void handle(long now) {
				pulses.countDown();
			}
		};
		ThreadUtils.runInFx(timer::start);
		pulses.await();
		ThreadUtils.runInFx(timer::stop);
	}

	private static void onExit() {
		// The IOException is only logged, so the last directory is still saved afterwards.
		try {
			applicationContext.getBean(SettingsPanelController.class).onDestroy();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		RetentionFileChooser.saveLastKnownDirectory();
	}

	public static AnnotationConfigApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public static List<File> getStartupFilesArgs() {
		return startupFilesArgs;
	}
}
