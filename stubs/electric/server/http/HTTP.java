/*
 * Stand-in for the web-service runtime's HTTP server (no registry serves that runtime). It hands
 * the work to Jetty: an HTTPS server on the URL's port, on all of this machine's addresses, whose
 * key comes from the standard JSSE settings javax.net.ssl.keyStore and
 * javax.net.ssl.keyStorePassword, with HTTP sessions that end after the session timeout.
 */
package electric.server.http;

import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.session.DefaultSessionIdManager;
import org.eclipse.jetty.server.session.HouseKeeper;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class HTTP {
	private static int sessionTimeout = 600;
	private static SessionHandler sessions;
	private static HouseKeeper houseKeeper;

	/**
	 * Starts the server; Registry.publish puts services below the URL's path.
	 */
	public static void startup(String url) throws Exception {
		URL u = new URL(url);
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(System.getProperty("javax.net.ssl.keyStore"));
		ssl.setKeyStorePassword(System.getProperty("javax.net.ssl.keyStorePassword"));
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server, ssl);
		connector.setPort(u.getPort());
		// a call may wait for a message as long as a session lives
		connector.setIdleTimeout(24 * 3600 * 1000L);
		server.addConnector(connector);
		DefaultSessionIdManager ids = new DefaultSessionIdManager(server);
		houseKeeper = new HouseKeeper();
		ids.setSessionHouseKeeper(houseKeeper);
		server.setSessionIdManager(ids);
		sessions = new SessionHandler();
		sessions.setHandler(new electric.registry.Registry.Dispatcher());
		ContextHandler context = new ContextHandler(u.getPath());
		context.setHandler(sessions);
		server.setHandler(context);
		setSessionTimeout(sessionTimeout);
		server.start();
	}

	/**
	 * Sets how long, in seconds, a session lives without a call.
	 */
	public static void setSessionTimeout(int seconds) throws Exception {
		sessionTimeout = seconds;
		if (sessions != null) {
			sessions.setMaxInactiveInterval(seconds);
			houseKeeper.setIntervalSec(Math.max(1, Math.min(seconds, 60)));
		}
	}

	public static int getSessionTimeout() {
		return sessionTimeout;
	}
}
