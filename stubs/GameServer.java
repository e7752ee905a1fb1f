// Stand-in for the game's server (gameplay.php), which can't be had here: not the real server.
// Serves /gameplay.php on 127.0.0.1, prints each request's query and answers with the title and
// link given at its start, as two lines. Start: java stubs/GameServer.java PORT TITLE LINK
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class GameServer {

	public static void main(String[] args) throws Exception {
		byte[] answer = (args[1] + "\n" + args[2] + "\n").getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/gameplay.php", exchange -> {
			System.out.println(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.out.println("gameplay.php on 127.0.0.1:" + args[0]);
	}
}
