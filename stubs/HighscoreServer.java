// Stand-in for BugBug's internet high-score server (a game's server, not rebuilt here).
// It listens on localhost, keeps the best score it has been sent as GET ...?score=N,
// and answers that best score as text.
// Start: java stubs/HighscoreServer.java [port]   (port 18080 by default, as in bugbug.jad)
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class HighscoreServer {
	private static int best;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			if (query != null && query.startsWith("score=")) {
				try {
					best = Math.max(best, Integer.parseInt(query.substring(6)));
				} catch (NumberFormatException e) {
				}
			}
			byte[] body = String.valueOf(best).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			System.out.println(query + " -> " + best);
		});
		server.start();
		System.out.println("High-score server on http://localhost:" + port + "/");
	}
}
