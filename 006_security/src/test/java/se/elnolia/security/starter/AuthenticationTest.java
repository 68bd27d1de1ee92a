/*
 * Starts a Server for node ne1 under a temporary folder and opens three connections to the port
 * recorded by ConnInfoHandler. The first sends an object of no request class and sees the
 * connection dropped. The second answers with an altered secret, is refused, finds the secret file
 * gone and is denied runApplication. The third authenticates through Authenticator with the
 * unaltered secret.
 */
package se.elnolia.security.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthenticationTest {

	@TempDir
	Path dir;

	@Test
	void aClientWithAnotherSecretOrClassIsRefusedAndMayRunNothingWhileTheSecretFileIsAccepted() throws Exception {
		String[] dirs = {"localhost", "a_display"};
		// The shared instance is reset first so that state from an earlier test in the same JVM
		// does not carry over.
		ConnInfoHandler.resetInstance();
		ConnInfoHandler connInfo = ConnInfoHandler.getInstance();
		connInfo.init(dirs, dir.toString(), "ne1");
		Server server = new Server(dirs, dir.toString(), "ne1", null, new ServerThreadGroup());
		new Thread(server).start();
		// Waits up to about five seconds (100 tries of 50 ms) and stops early once isUp is true.
		for (int i = 0; i < 100 && !server.isUp(); i++) {
			Thread.sleep(50);
		}
		// As the Starter that started the Server does: protect the folders, record the port
		connInfo.prepareForWrite(dirs, dir.toString(), "ne1");
		connInfo.setPort();
		int port = connInfo.getPort();
		try {
			try (Socket socket = new Socket("localhost", port)) {
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				// An object of no request class is not read: the Server drops the connection
				out.writeObject(new Date());
				assertThrows(IOException.class, in::readObject);
			}
			try (Socket socket = new Socket("localhost", port)) {
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				out.writeObject(new AuthRequest("intruder@" + socket.getLocalPort()));
				String name = (String) in.readObject();
				// The path joins the display folder, the node name and the name the server
				// returned.
				File secretFile = new File(dir + "/localhost/a_display.secret_stringne1" + name);
				assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(secretFile.toPath())));
				byte[] secret = Files.readAllBytes(secretFile.toPath());
				// Adding one to the first byte makes the secret wrong while keeping its length.
				secret[0]++;
				out.write(0);
				out.flush();
				out.writeObject(new AuthSecret(secret));
				Response auth = (Response) in.readObject();
				// Status 1 is the refusal; the server's message is shown if the assertion fails.
				assertEquals(1, auth.getStatus(), auth.getMsg());
				assertFalse(secretFile.exists());

				out.writeObject(new Request("runApplication", new Object[] {new Properties(), new Properties()}));
				Response run = (Response) in.readObject();
				assertEquals(1, run.getStatus());
				assertEquals("User not authenticated", run.getMsg());
				out.writeObject(new CloseConnectionRequest());
			}
			try (Socket socket = new Socket("localhost", port)) {
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				Authenticator authenticator = Authenticator.getInstance();
				authenticator.init(dir + "/localhost/a_display", "ne1");
				assertTrue(authenticator.authenticateTowardsServer(socket, in, out));
				out.writeObject(new CloseConnectionRequest());
			}
		} finally {
			// Run in finally so the server thread stops even when an assertion fails.
			server.shutdownServer();
		}
	}
}
