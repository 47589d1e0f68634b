package selrano.utils;

import com.google.common.base.Throwables;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

import org.apache.log4j.Logger;

public class ThreadUtils {

	private static final Logger log = Logger.getLogger(ThreadUtils.class);

	/**
	 * Runs the action on the JavaFX thread, directly when already on it.
	 */
	public static void runInFx(Runnable action) {
		if (Platform.isFxApplicationThread()) {
			action.run();
		} else {
			Platform.runLater(action);
		}
	}

	/**
	 * Runs the action on the JavaFX thread and waits until it is done.
	 */
	public static void runAndWait(Runnable action) {
		// On the FX thread, queuing the task and then waiting would block the very thread that has
		// to run it, so the action runs inline.
		if (Platform.isFxApplicationThread()) {
			action.run();
			return;
		}
		FutureTask<Void> task = new FutureTask<>(action, null);
		Platform.runLater(task);
		try {
			task.get();
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the method returns, possibly before the action
			// has run.
			Thread.currentThread().interrupt();
			log.error(e.getMessage(), e);
		} catch (ExecutionException e) {
			// fail as the action does when run on the JavaFX thread
			Throwables.throwIfUnchecked(e.getCause());
			throw new IllegalStateException(e.getCause());
		}
	}
}
