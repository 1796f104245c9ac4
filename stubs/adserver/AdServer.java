// Stand-in for the ad server (an ad service, not rebuilt here): a JDK HttpServer on 127.0.0.1 at a free port that
// keeps each call, answers an ad request with a new ad whose image (ad.png) it serves, and the rest with 200 {}.
package adserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
	// "METHOD path decoded-body"
	public final List<String> calls = new CopyOnWriteArrayList<>();
	private final HttpServer server;
	private int lastId;

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			calls.add(exchange.getRequestMethod() + " " + path + " " + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
			byte[] answer = "{}".getBytes();
			if(path.equals("/ad_requests")) {
				String ad = url() + "/ads/" + ++lastId;
				answer = ("{\"id\":" + lastId + ",\"image_url\":\"" + ad + ".png\",\"click_url\":\"" + ad + "\"}").getBytes();
			} else if(path.endsWith(".png")) {
				answer = Files.readAllBytes(Paths.get("stubs/adserver/ad.png"));
			}
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
