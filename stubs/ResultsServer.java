// Stand-in for the results server (results.tourney.example), which can't be had here: a small HTTPS server on
// 127.0.0.1:443 that answers /<cup>,service/mobile.GetAppDataService with the app-data document of that cup
// (stubs/<cup>.xml) and 404 for an unknown cup. Result pages are not served. Run: java stubs/ResultsServer.java
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ResultsServer {

	private static final Pattern APP_DATA = Pattern.compile("/([\\w-]+),service/mobile\\.GetAppDataService");

	public static void main(String[] args) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("stubs/results.p12"), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			Matcher matcher = APP_DATA.matcher(exchange.getRequestURI().getPath());
			Path document = matcher.matches() ? Paths.get("stubs", matcher.group(1) + ".xml") : null;
			if (document == null || !Files.exists(document)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(document);
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}
}
