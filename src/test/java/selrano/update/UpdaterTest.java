/*
 * Checks that Updater.readJsonFromUrl gives up with a SocketTimeoutException when a server takes
 * the TCP connection but never replies.
 */
package selrano.update;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class UpdaterTest {

	/**
	 * The 30-second JUnit limit fails the test unless the read times out sooner.
	 */
	@Test(expected = SocketTimeoutException.class, timeout = 30_000)
	public void updateServerThatTakesTheConnectionButNeverAnswersTimesOut() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) { // connections wait in its backlog, unanswered
			new Updater().readJsonFromUrl("http://127.0.0.1:" + server.getLocalPort() + "/info.json");
		}
	}
}
