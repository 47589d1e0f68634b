package selrano;

import javafx.application.Preloader.PreloaderNotification;

/**
 * Notification sent to the {@link selrano.view.ApplicationPreloader} when the application finished loading.
 */
public class ProgressMessage implements PreloaderNotification {

	private final boolean done;

	public ProgressMessage(boolean done) {
		this.done = done;
	}

	public boolean isDone() {
		return done;
	}
}
