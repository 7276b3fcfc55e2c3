/*
 * Stand-in for the web-service runtime's Registry (no registry serves that runtime). publish
 * answers calls at the HTTP server's path plus "/" + name; bind gives a proxy whose calls reach
 * such a service. Arguments, results and exceptions cross as serialized Java objects in the bodies
 * of HTTPS POSTs. With the context property "activation" = "session" each HTTP session gets its
 * own instance of the service class, bound to the session; a proxy's calls keep to one session
 * through the java.net.CookieHandler in its context property "cookieListener".
 */
package electric.registry;

import electric.util.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class Registry {
	private static Hashtable services = new Hashtable();
	private static Hashtable perSession = new Hashtable();

	public static void publish(String name, Object service, Context c) {
		services.put(name, service);
		if ("session".equals(c.getProperty("activation")))
			perSession.put(name, Boolean.TRUE);
	}

	public static Object bind(String wsdlUrl, Class iface, Context c) throws RegistryException {
		try {
			URI uri = new URI(wsdlUrl.replaceFirst("\\.wsdl$", ""));
			return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] { iface },
					new Caller(uri.toURL(), (CookieHandler) c.getProperty("cookieListener")));
		} catch (Exception e) {
			throw new RegistryException("Cannot bind " + wsdlUrl, e);
		}
	}

	/**
	 * Sends each call of a proxy to the service and gives back its result or throws its exception.
	 */
	static class Caller implements InvocationHandler {
		private final URL url;
		private final CookieHandler cookies;

		Caller(URL url, CookieHandler cookies) {
			this.url = url;
			this.cookies = cookies;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			if (cookies != null) {
				Map sent = cookies.get(url.toURI(), new HashMap());
				for (Iterator it = sent.entrySet().iterator(); it.hasNext();) {
					Map.Entry header = (Map.Entry) it.next();
					for (Iterator v = ((List) header.getValue()).iterator(); v.hasNext();)
						conn.addRequestProperty((String) header.getKey(), (String) v.next());
				}
			}
			ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream());
			out.writeObject(method.getName());
			out.writeObject(method.getParameterTypes());
			out.writeObject(args);
			out.close();
			ObjectInputStream in = new ObjectInputStream(conn.getInputStream());
			if (cookies != null)
				cookies.put(url.toURI(), conn.getHeaderFields());
			boolean failed = in.readBoolean();
			Object result = in.readObject();
			in.close();
			if (failed)
				throw (Throwable) result;
			return result;
		}
	}

	/**
	 * Answers the calls that reach the HTTP server, one service a path.
	 */
	public static class Dispatcher extends AbstractHandler {
		public void handle(String target, Request base, HttpServletRequest request,
				HttpServletResponse response) throws IOException {
			String name = target.substring(1);
			Object service = services.get(name);
			if (service == null || !"POST".equals(request.getMethod()))
				return;
			base.setHandled(true);
			if (perSession.containsKey(name)) {
				HttpSession session = request.getSession(true);
				synchronized (session) {
					Object own = session.getAttribute(name);
					if (own == null) {
						try {
							own = service.getClass().getConstructor().newInstance();
						} catch (Exception e) {
							throw new IOException(e);
						}
						session.setAttribute(name, own);
					}
					service = own;
				}
			}
			boolean failed = false;
			Object result;
			try {
				ObjectInputStream in = new ObjectInputStream(request.getInputStream());
				Method method = service.getClass().getMethod((String) in.readObject(),
						(Class[]) in.readObject());
				result = method.invoke(service, (Object[]) in.readObject());
			} catch (InvocationTargetException e) {
				failed = true;
				result = e.getCause();
			} catch (Exception e) {
				failed = true;
				result = e;
			}
			response.setContentType("application/x-java-serialized-object");
			ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
			out.writeBoolean(failed);
			out.writeObject(result);
			out.close();
		}
	}
}
