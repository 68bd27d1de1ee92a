/*
 * Runs an HTTP server on a free loopback port that answers each path put into served with that
 * text, and any other path with 404. It then builds SecurityState from a configuration URL on that
 * server. The two tests cover a node that serves no state file, and one whose state file turns
 * security on while no SLS address file exists.
 */
package se.elnolia.security.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The security state an NE serves: the state file at se.elnolia.security.securitystatefile and, when it
 * says CorbaSecurity=ON, the SLS address file.
 */
class SecurityStateTest {

	private final Map<String, String> served = new HashMap<String, String>();
	private HttpServer ne;
	private URL configuration;

	@BeforeEach
	void startNe() throws Exception {
		// Port 0 lets the system pick a free port; the URL built after start reads back the port
		// actually bound.
		ne = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ne.createContext("/", exchange -> {
			String body = served.get(exchange.getRequestURI().getPath());
			// A length of -1 sends no body, so a missing path gets an empty 404. body.length()
			// matches the byte count only because each character is written as one ISO-8859-1
			// byte.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
			OutputStream out = exchange.getResponseBody();
			if (body != null) {
				out.write(body.getBytes("ISO-8859-1"));
			}
			out.close();
		});
		ne.start();
		configuration = new URL("http://127.0.0.1:" + ne.getAddress().getPort() + "/em/demo.xml");
	}

	@AfterEach
	void stopNe() {
		ne.stop(0);
	}

	@Test
	void anNeWithoutSecurityStateFileIsNotSecured() throws Exception {
		SecurityState state = new SecurityState(configuration);
		assertFalse(state.isSecurityEnabled());
		assertEquals("", state.getSLSUrls());
	}

	@Test
	void aSecuredNeWithoutSlsAddressFileIsRefused() {
		served.put("/em/security_state.cfg", "CorbaSecurity=ON\n");
		SecurityException e = assertThrows(SecurityException.class, () -> new SecurityState(configuration));
		assertEquals("Cannot get SLS urls from secure NE", e.getMessage());
	}
}
