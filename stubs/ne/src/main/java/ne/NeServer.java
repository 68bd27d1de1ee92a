package ne;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a network element's web server: <code>NeServer &lt;port&gt; [folder]</code> serves the files
 * of a folder (default target/ne next to this jar's module) on 127.0.0.1 at the given port (0 picks a free
 * one); a path the folder does not hold gets 404. It prints the port it listens on.
 */
public class NeServer implements HttpHandler
{
	private final File root;

	public NeServer(File root)
	{
		this.root = root;
	}

	/**
	 * Starts serving root on 127.0.0.1.
	 *
	 * @return the server, to read its port from or stop
	 */
	public static HttpServer start(File root, int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new NeServer(root));
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		File file = new File(root, exchange.getRequestURI().getPath());
		boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
		byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
		exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1) {
			System.err.println("usage: NeServer <port> [folder]");
			System.exit(1);
		}
		File root = new File(args.length > 1 ? args[1] : "stubs/ne/target/ne");
		HttpServer server = start(root, Integer.parseInt(args[0]));
		System.out.println("NE stand-in serves " + root.getAbsolutePath() + " at http://127.0.0.1:"
				+ server.getAddress().getPort());
	}
}
