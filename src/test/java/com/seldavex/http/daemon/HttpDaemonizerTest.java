/*
 * Starts real HttpDaemonizer instances from JSON files written into a temporary folder and checks
 * their behaviour over HTTP and HTTPS on 127.0.0.1. A test builds a config file with config,
 * starts a daemon through start or run, and queries it with get. Both start and run record each
 * daemon in a shared list, and stopDaemons afterwards stops every recorded daemon. stopDaemons
 * also deletes the overrides properties file that one test writes into the home directory. Ports
 * come from freePort, which binds port 0 to learn an unused number. Startup logging, configuration
 * failures and the connector's host handling are checked without serving requests.
 */
package com.seldavex.http.daemon;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.server.AbstractConnector;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

/**
 * Runs the daemon on 127.0.0.1 against the test home (target/test-classes/home, set by Surefire)
 * and its web application, EchoServlet.
 */
public class HttpDaemonizerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds every daemon passed to run, so stopDaemons can stop it even when an assertion fails
     * midway through a test.
     */
    private final List<HttpDaemonizer> daemons = new ArrayList<>();
    /**
     * Properties file in the home directory whose server and contexts keys are expected to win
     * over the JSON; it is deleted after every test so it cannot affect others.
     */
    private final File overrides = new File(HttpDaemonizer.HOME_DIR, "etc/streamdocs.properties");
    private final String keyStore = new File(HttpDaemonizer.HOME_DIR, "etc/keystore.jks").getAbsolutePath();

    @After
    public void stopDaemons() throws Exception {
        for (HttpDaemonizer daemon : daemons) {
            daemon.stop();
        }
        overrides.delete();
    }

    @Test
    public void servesWwwAtDefaultContextPathOrConfiguredOne() throws Exception {
        int port = start(config(freePort(), false, ""));
        assertEquals("served from www", get(port, HttpDaemonizer.DEFAULT_CONTEXT_PATH + "/index.html"));

        // A second daemon on another free port, with contextPath added inside the server object,
        // shows that the mount path is configurable.
        int moved = start(config(freePort(), false, ",\"contextPath\":\"/moved\""));
        assertEquals("served from www", get(moved, "/moved/index.html"));
    }

    @Test
    public void servesOverHttps() throws Exception {
        // Enables SSL with the home key store, its password, the alias and the certificate
        // password; the client below builds its trust from that same key store file.
        int port = start(config(freePort(), true, ",\"keyStorePath\":\"" + keyStore
                + "\",\"keyStorePassword\":\"secret\",\"certAlias\":\"daemon\",\"certPassword\":\"secret\""));

        KeyStore trusted = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            trusted.load(in, "secret".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No key managers are given, because the client only needs to trust the server, not
        // present a certificate of its own.
        ssl.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/streamdocs/index.html").openConnection();
        connection.setSSLSocketFactory(ssl.getSocketFactory());
        assertEquals("served from www", read(connection.getInputStream()));
    }

    @Test
    public void contextParamsAreInitParameters() throws Exception {
        int port = start(config(freePort(), false, ""));
        // greeting=hello comes from contexts.contextParam in config and is read back through
        // EchoServlet's init-parameter branch.
        assertEquals("hello", get(port, "/streamdocs/echo/param/greeting"));
    }

    @Test
    public void environmentEntriesAreInJavaCompEnv() throws Exception {
        int port = start(config(freePort(), false, ""));
        // mode=json comes from contexts.environment in config and must be visible as
        // java:comp/env/mode.
        assertEquals("json", get(port, "/streamdocs/echo/env/mode"));
    }

    @Test
    public void libJarsAndEtcAreOnWebAppClassPath() throws Exception {
        // The jar and the etc file are both created before the daemon starts, and the servlet then
        // loads each one through its context class loader.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(HttpDaemonizer.HOME_DIR, "lib/resources.jar")))) {
            jar.putNextEntry(new JarEntry("from-lib.txt"));
            jar.write("in the jar".getBytes(UTF_8));
        }
        Files.write(new File(HttpDaemonizer.HOME_DIR, "etc/from-etc.txt").toPath(), "in etc".getBytes(UTF_8));

        int port = start(config(freePort(), false, ""));
        assertEquals("in the jar", get(port, "/streamdocs/echo/resource/from-lib.txt"));
        assertEquals("in etc", get(port, "/streamdocs/echo/resource/from-etc.txt"));
    }

    @Test
    public void overridesFileWinsOverJsonForItsPrefixesOnly() throws Exception {
        int port = freePort();
        // server.port and both contexts prefixes override JSON values, while other.server.host
        // does not start with a handled prefix and must not move the host to an unresolvable name.
        Files.write(overrides.toPath(), ("server.port=" + port + "\ncontexts.contextParam.greeting=overridden\n"
                + "contexts.environment.mode=overridden\nother.server.host=unknown.invalid\n").getBytes(UTF_8));

        // The JSON is given a different free port, so when realPort equals port, that proves the
        // properties file won.
        HttpDaemonizer daemon = new HttpDaemonizer(config(freePort(), false, ""));
        run(daemon);
        assertEquals(Integer.valueOf(port), daemon.realPort());
        assertEquals("overridden", get(port, "/streamdocs/echo/param/greeting"));
        assertEquals("overridden", get(port, "/streamdocs/echo/env/mode"));
    }

    @Test
    public void embeddedDaemonStopsAndRestartsOnNewPort() throws Exception {
        int port = freePort();
        HttpDaemonizer daemon = new HttpDaemonizer(config(port, false, ""));
        Thread thread = run(daemon);
        assertEquals(Integer.valueOf(port), daemon.realPort());

        // Stopping must let the blocked start call return, ending its thread within ten seconds.
        daemon.stop();
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertFalse(daemon.isStarted());

        int newPort = freePort();
        // The same instance is reused after setPort, so start must work a second time on the new
        // port.
        daemon.setPort(newPort);
        run(daemon);
        assertEquals(Integer.valueOf(newPort), daemon.realPort());
        assertEquals("served from www", get(newPort, "/streamdocs/index.html"));
    }

    @Test
    public void startupLogMasksPasswords() throws Exception {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        // The cast to Logback's Logger gives access to addAppender; the appender is detached in
        // the finally block so later tests are unaffected.
        Logger logger = (Logger) LoggerFactory.getLogger(HttpDaemonizer.class);
        logger.addAppender(appender);
        try {
            new HttpDaemonizer(config(freePort(), false, ",\"keyStorePassword\":\"storeSecret\",\"certPassword\":\"certSecret\",\"certAlias\":\"daemon\""));
        } finally {
            logger.detachAppender(appender);
        }
        // Only the constructor ran, so the first captured event is taken to be the configuration
        // dump.
        String log = appender.list.get(0).getFormattedMessage();
        // Both passwords must appear as **** while certAlias stays readable, and no part of either
        // secret may remain.
        assertTrue(log.contains("\"keyStorePassword\": \"****\""));
        assertTrue(log.contains("\"certPassword\": \"****\""));
        assertTrue(log.contains("\"certAlias\": \"daemon\""));
        assertFalse(log.contains("Secret"));
    }

    @Test
    public void configurationErrorsFailBeforeServing() throws Exception {
        try {
            new HttpDaemonizer("missing.json");
            fail();
        } catch (RuntimeException e) {
            // The message is the fixed text joined directly to the given path, with no separator.
            assertEquals("Could not find property file.missing.json", e.getMessage());
        }

        // Turns SSL on with a key store path but no passwords or alias; construction succeeds, so
        // the failure must come from start and leave the daemon unstarted.
        HttpDaemonizer daemon = new HttpDaemonizer(config(freePort(), true, ",\"keyStorePath\":\"" + keyStore + "\""));
        try {
            daemon.start();
            fail();
        } catch (RuntimeException e) {
            assertFalse(daemon.isStarted());
        }
    }

    @Test
    public void emptyHostListensOnEveryInterfaceElseOnTheNamedHost() {
        JsonObject server = new JsonObject();
        server.addProperty("queueThreadPool", 5);
        server.addProperty("maxIdleTime", 1000);
        server.addProperty("requestBufferSize", 1024);
        server.addProperty("host", "");
        server.addProperty("port", 0);
        // An empty host string gives the connector a null host, which Jetty treats as binding
        // every interface.
        assertNull(((AbstractConnector) new ConnectorProvider(server).getConnector(false)).getHost());
        server.addProperty("host", "127.0.0.1");
        assertEquals("127.0.0.1", ((AbstractConnector) new ConnectorProvider(server).getConnector(false)).getHost());
    }

    /**
     * moreServerKeys is spliced inside the server object, so it must be empty or begin with a
     * comma; greeting=hello and mode=json are the values the echo tests read back.
     */
    private String config(int port, boolean sslEnabled, String moreServerKeys) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), ("{\"server\":{\"sslEnabled\":" + sslEnabled + ",\"queueThreadPool\":10,\"maxIdleTime\":30000,"
                + "\"requestBufferSize\":16384,\"host\":\"127.0.0.1\",\"port\":" + port + moreServerKeys + "},"
                + "\"contexts\":{\"contextParam\":{\"greeting\":\"hello\"},\"environment\":{\"mode\":\"json\"}}}").getBytes(UTF_8));
        return file.getPath();
    }

    private int start(String configPath) throws Exception {
        HttpDaemonizer daemon = new HttpDaemonizer(configPath);
        run(daemon);
        return daemon.realPort();
    }

    //start blocks, so each daemon runs on its own thread until it has started
    private Thread run(HttpDaemonizer daemon) throws InterruptedException {
        daemons.add(daemon);
        Thread thread = new Thread(daemon::start);
        thread.start();
        // Polls up to 200 times at 50 ms, roughly ten seconds, before the assertion below fails
        // the test.
        for (int i = 0; i < 200 && !daemon.isStarted(); i++) {
            Thread.sleep(50);
        }
        assertTrue(daemon.isStarted());
        return thread;
    }

    private static int freePort() throws IOException {
        // Port 0 makes the operating system choose an unused port, and closing the socket frees
        // that number for the daemon.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String get(int port, String path) throws IOException {
        return read(new URL("http://127.0.0.1:" + port + path).openStream());
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            // trim drops surrounding whitespace such as a trailing newline from the served text
            // before it is compared.
            return new String(stream.readAllBytes(), UTF_8).trim();
        }
    }
}
