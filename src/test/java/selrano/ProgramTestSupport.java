package selrano;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import selrano.controller.DocumentPanelController;

/**
 * Starts the program once per test JVM, as a user starts it ({@link Main#main}), and runs code on its FX thread.
 */
public final class ProgramTestSupport {

	private static boolean launched = false;

	private ProgramTestSupport() {
	}

	/**
	 * @return the main window's controller, once the main window is showing
	 */
	public static synchronized DocumentPanelController startProgram() throws Exception {
		// This flag together with synchronized keeps it to one launch per JVM for all test
		// classes.
		if (!launched) {
			Thread launcher = new Thread(() -> Main.main(new String[0]), "program");
			// As a daemon, the thread does not keep the JVM alive once the tests end.
			launcher.setDaemon(true);
			launcher.start();
			launched = true;
		}
		// Polls every 100 ms for up to 60 s. The context, the controller's stage and its showing
		// are each checked, since any may not be ready yet.
		long deadline = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < deadline) {
			if (Main.getApplicationContext() != null) {
				DocumentPanelController controller = Main.getApplicationContext().getBean(DocumentPanelController.class);
				if (controller.getStage() != null && onFx(() -> controller.getStage().isShowing())) {
					return controller;
				}
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("the main window did not show");
	}

	/**
	 * Must not be called on the FX thread: the task would queue behind the caller, and get would
	 * throw TimeoutException after 30 s.
	 */
	public static <T> T onFx(Callable<T> action) throws Exception {
		FutureTask<T> task = new FutureTask<>(action);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	/**
	 * Waits until the FX thread has handled what was queued before.
	 */
	public static void waitForFx() throws Exception {
		onFx(() -> null);
	}
}
