/*
 * Starts one Jetty server per JVM on a free port for every subclass and runs the example SQL
 * before each test. It offers helpers that send authenticated requests and build expected JSON.
 * startJetty must run before call, because call builds URLs from cBaseUrl.
 */
package nl.veltetra.XAMEngineRest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;

import nl.knowledgeplaza.util.ConfigurationProperties;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Before;
import org.junit.BeforeClass;

/** Serves the webapp on an embedded Jetty with the real web.xml and realm; loads the example data before each test. */
public abstract class WebTestBase {

	/**
	 * These are static so every test class in the same JVM shares one server. The server is not
	 * stopped here.
	 */
	private static Server cServer = null;
	private static String cBaseUrl = null;

	@BeforeClass
	public static void startJetty() throws Exception {
		// Later @BeforeClass calls from other subclasses reuse the server that is already running.
		if (cServer != null) return;
		// Port 0 lets the system pick a free port, which the last step of this method reads back
		// from the first connector.
		cServer = new Server(0);
		WebAppContext lWebApp = new WebAppContext("src/main/webapp", "/");
		// Users come from realm.properties, so the alice:alice Basic header sent by call must
		// match an entry there.
		lWebApp.getSecurityHandler().setLoginService(new HashLoginService("xam", "src/main/jetty/realm.properties"));
		cServer.setHandler(lWebApp);
		cServer.start();
		cBaseUrl = "http://localhost:" + ((ServerConnector) cServer.getConnectors()[0]).getLocalPort();
	}

	@Before
	public void loadExample() throws Exception {
		try (Connection lConnection = connect()) {
			// The whole script is passed as one statement string, so each test starts from the
			// data that script leaves.
			lConnection.createStatement().execute(Files.readString(Path.of("src/main/sql/example.sql")));
		}
	}

	protected static Connection connect() throws Exception {
		ConfigurationProperties lConfig = ConfigurationProperties.get();
		// The connection comes directly from the xam.url, xam.user and xam.password configuration
		// keys, not through the webapp.
		return DriverManager.getConnection(lConfig.get("xam.url"), lConfig.get("xam.user"), lConfig.get("xam.password"));
	}

	/** Sends the request as alice; a body is sent as JSON unless another content type is given */
	protected static HttpResponse<String> call(String pMethod, String pPath, String pBody, String pContentType) throws Exception {
		HttpRequest.Builder lRequest = HttpRequest.newBuilder(URI.create(cBaseUrl + pPath))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice".getBytes()))
				.method(pMethod, pBody == null ? BodyPublishers.noBody() : BodyPublishers.ofString(pBody));
		// A Content-Type header is sent when there is a body or an explicit type. A body alone
		// gets application/json, and an explicit type is sent even with no body.
		if (pContentType != null || pBody != null) lRequest.header("Content-Type", pContentType == null ? "application/json" : pContentType);
		// A new HttpClient is made for each call, and the body is read as a string.
		return HttpClient.newHttpClient().send(lRequest.build(), BodyHandlers.ofString());
	}

	protected static HttpResponse<String> get(String pPath) throws Exception {
		return call("GET", pPath, null, null);
	}

	/** @return the JSON written with single quotes */
	protected static String json(String pSingleQuoted) {
		// Every single quote becomes a double quote, so "{'id':1}" becomes {"id":1}; expected text
		// can therefore hold no literal apostrophe.
		return pSingleQuoted.replace('\'', '"');
	}
}
