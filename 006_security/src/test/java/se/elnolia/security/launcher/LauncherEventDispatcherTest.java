package se.elnolia.security.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.elnolia.security.starter.Server;
import se.elnolia.security.starter.ServerThreadGroup;

/**
 * An application's exception handler, set through its launcher, gets what is thrown on the event dispatch
 * thread (LauncherEventDispatcher) and in the Server's threads (ServerThreadGroup); only the first
 * application that set one may replace it.
 */
class LauncherEventDispatcherTest {

	@TempDir
	Path dir;

	static class App implements Launchable {
		public void run(String ne, Properties params, VersionedLauncherInterface launcher, Launchable parent) {
		}

		public void exit() {
		}
	}

	@Test
	void theFirstApplicationsHandlerGetsExceptionsOfTheEventDispatchThreadAndOfTheServersThreads()
			throws Exception {
		// what ApplicationFactory does when it creates the first application
		LauncherEventDispatcher dispatcher = new LauncherEventDispatcher();
		dispatcher.push(dispatcher);
		ServerThreadGroup group = new ServerThreadGroup();
		Launcher launcher = new Launcher();
		launcher.setMetaLauncher(new Server(new String[0], dir.toString(), "127.0.0.1", null, group));

		LinkedBlockingQueue<String> handled = new LinkedBlockingQueue<String>();
		App first = new App();
		launcher.setExceptionHandler(first, e -> handled.add("first: " + e.getMessage()));
		launcher.setExceptionHandler(new App(), e -> handled.add("second: " + e.getMessage()));

		EventQueue.invokeLater(() -> {
			throw new IllegalStateException("thrown on the EDT");
		});
		assertEquals("first: thrown on the EDT", handled.poll(10, TimeUnit.SECONDS));

		Thread thread = new Thread(group, () -> {
			throw new IllegalStateException("thrown in the server's group");
		});
		thread.start();
		thread.join();
		assertEquals("first: thrown in the server's group", handled.poll(10, TimeUnit.SECONDS));
	}
}
