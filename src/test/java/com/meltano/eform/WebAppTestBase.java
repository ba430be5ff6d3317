package com.meltano.eform;

import com.meltano.eform.servlet.WebBill;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

/**
 * Starts the web app once per JVM in an embedded Jetty, from the real web.xml, on a copy of the web app under
 * target/test-webapp (its database in memory: surefire sets eform.db), and calls it over HTTP as the browser does
 * (one session).
 */
public abstract class WebAppTestBase {

	private static File webapp;
	protected static String base;
	private static WebAppContext context;

	@BeforeClass
	public static synchronized void startWebApp() throws Exception {
		if (base != null) {
			return;
		}
		webapp = new File("target/test-webapp").getAbsoluteFile();
		if (webapp.exists()) {
			try (Stream<Path> s = Files.walk(webapp.toPath())) {
				s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		copy(new File("src/main/webapp").toPath(), webapp.toPath());
		copy(new File("target/classes").toPath(), new File(webapp, "WEB-INF/classes").toPath());
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		context = new WebAppContext(webapp.getPath(), "/eform");
		context.addBean(new ServletContextHandler.Initializer(context, new JettyJasperInitializer()), true);
		// bboss (on the test's class path) makes the SPI providers and loads the driver with its own loader: the
		// interfaces and the driver's LOB classes the web app casts to come from there too (not IFormManager and
		// EformManager, which name the web app's own classes)
		context.addSystemClass("com.meltano.spi.api.WorkflowManager");
		context.addSystemClass("com.meltano.spi.api.JaweManager");
		context.addSystemClass("com.meltano.spi.api.IWorkflowOperation");
		context.addSystemClass("com.meltano.workflow.");
		context.addSystemClass("oracle.");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/eform";
	}

	private static void copy(Path from, Path to) throws Exception {
		if (!Files.exists(from)) {
			return;
		}
		try (Stream<Path> s = Files.walk(from)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	protected static File webapp() {
		return webapp;
	}

	/** The web app's class loader (its WEB-INF/classes come before the test's class path). */
	protected static ClassLoader webappClassLoader() {
		return context.getClassLoader();
	}

	/** Sets a setting in the web app's ConfigManager (it reads its file once). */
	protected static void setting(String key, String value) {
		try {
			Class<?> c = webappClassLoader().loadClass("com.meltano.config.ConfigManager");
			Field props = c.getDeclaredField("props");
			props.setAccessible(true);
			((Properties) props.get(c.getMethod("getInstance").invoke(null))).setProperty(key, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	protected static String get(String pathAndQuery) throws Exception {
		return call(pathAndQuery, null, null);
	}

	protected static String post(String pathAndQuery, String body) throws Exception {
		return call(pathAndQuery, body, "application/x-www-form-urlencoded; charset=UTF-8");
	}

	/** Posts one line of XML encoded as the browser encodes it. */
	protected static String postXml(String pathAndQuery, String xml) throws Exception {
		return call(pathAndQuery, WebBill.CodeAndEncode("meltano", xml), "text/xml; charset=UTF-8");
	}

	protected static void signIn(String account) throws Exception {
		get("/servlet/setSession?key=userAccount=" + account);
	}

	private static String call(String pathAndQuery, String body, String type) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(bytes);
			in.close();
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}
}
