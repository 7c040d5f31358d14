/*
 * Runs an embedded Jetty server hosting one web application configured from the merged JSON
 * settings. Construction loads and logs the settings and keeps the "server" and "contexts"
 * sections; start builds the connector through ConnectorProvider, wraps a WebAppContext in a
 * ContextHandler, starts the server and blocks in join. Settings changed through setPort are read
 * when start runs, so they must be made before it. stop and isStarted act on the Server that start
 * created.
 */
package com.seldavex.http.daemon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.naming.NamingException;

import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpDaemonizer {
	/**
	 * The logback configuration file is expected one level below the home directory, e.g.
	 * /opt/app/etc/logback.xml gives /opt/app. The system property must be set before this class
	 * initializes.
	 */
	public static final File HOME_DIR = new File(System.getProperty("logback.configurationFile")).getParentFile().getParentFile();
    public static final String DEFAULT_CONTEXT_PATH = "/streamdocs";
    private static final String KEY_PORT = "port";

    private static final Logger logger = LoggerFactory
            .getLogger(HttpDaemonizer.class);

    private JsonObject serverProperty;
    private JsonObject contextProperty;

    private Server server;
    /**
     * Set by start from the connector, so it stays null until start runs.
     */
    private transient Integer realPort;

    /**
     * Creates new daemon instance. The first argument is the path of the JSON configuration file,
     * which is merged with <code>etc/streamdocs.properties</code> under the home directory.
     */
    public HttpDaemonizer(String... args) {
        build(args);
    }

    @Deprecated // use constructor + start instead
    public static void main(String[] args) {
    	HttpDaemonizer daemon;
    	if(args.length > 0 && args[0] != null && !args[0].isEmpty()){
    		daemon = new HttpDaemonizer(args[0]);
    	} else {
			daemon = new HttpDaemonizer();
		}
        daemon.start();
    }

	/**
     * Starts embed jetty server. This method blocks until the server stops.
     */
    public void start() {
        try {

            logger.debug("Starting HttpDaemon...");

            server = new Server();

            // The server section must hold a boolean "sslEnabled".
            Connector connector = new ConnectorProvider(serverProperty).getConnector(serverProperty.get("sslEnabled").getAsBoolean());
            // The port recorded is the one configured on the connector before the server starts.
            realPort = connector.getPort();
            server.addConnector(connector);
            // Keeps Jetty's version out of response headers.
            server.setSendServerVersion(false);
            server.setHandler(buildContextHandler());
            server.start();
            // Blocks the calling thread until the server stops, so stop has to be called from
            // another thread.
            server.join();
        } catch (Exception e) {
            // Any failure while building or starting is logged, then rethrown unchecked.
            logger.error("", e);
            throw new RuntimeException(e);
        }

    }
    
    //wrap the configured web application in a context handler
    private ContextHandler buildContextHandler() throws IOException{
        ContextHandler context = new ContextHandler();
        context.setHandler(configWebAppContext(server, contextProperty));

        return context;
    }


    /**
     * Stop this daemon.
     * @throws Exception
     */
    public void stop() throws Exception {
    	if (server != null) {
            server.stop();
    	}
        // Clearing the field makes isStarted return false and a repeated stop do nothing.
        server = null;
    }

    /**
     * Checks is this daemon started.
     *
     * @return <code>true</code>, if this daemon server already started.
     */
    public boolean isStarted() {
        return server != null && server.isStarted();
    }

    /**
     * Set port number property to configuration.
     *
     * @param port new port number to configure server in future start
     */
    public void setPort(Integer port) {
        if (port != null) {
            // Writes into the shared server section; a null port is ignored.
            serverProperty.addProperty(KEY_PORT, port);
        }
    }

    /**
     * Gets the port number of the connector created at start.
     *
     * @return port number of the connector, or <code>null</code> if the server has not been started yet.
     * @see #setPort(Integer)
     */
    public Integer realPort() {
        return realPort;
    }

    private void build(String... args){

        logger.debug("Getting property...");

        DaemonizerProperties properties = null;
        try {
            // The first argument is the JSON configuration path.
            properties = new DaemonizerProperties(args[0]);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        serverProperty = properties.getProperty("server");
        contextProperty = properties.getProperty("contexts");

        // Guarded so the pretty-printing work is skipped when info logging is off.
        if(logger.isInfoEnabled()){
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // Only the server section is masked; the context section is logged as is.
            logger.info("Server properties -----\n{}", gson.toJson(maskPasswords(serverProperty)));
            logger.info("Context properties -----\n{}", gson.toJson(contextProperty));
        }
    }

    //copy for logging with password values hidden
    private JsonObject maskPasswords(JsonObject source){
        if(source == null){
            return null;
        }
        JsonObject masked = new JsonObject();
        for(Map.Entry<String, JsonElement> entry : source.entrySet()){
            // Masks any top-level key ending in "Password", such as keyStorePassword and
            // certPassword; nested objects are copied unmasked.
            if(entry.getKey().endsWith("Password")){
                masked.addProperty(entry.getKey(), "****");
            } else {
                masked.add(entry.getKey(), entry.getValue());
            }
        }
        return masked;
    }

    private WebAppContext configWebAppContext(Server server, JsonObject config) throws IOException{
        WebAppContext context = new WebAppContext();

        // EnvConfiguration and PlusConfiguration in this list handle the EnvEntry objects created
        // below.
        context.setConfigurationClasses(new String[]{
                "org.eclipse.jetty.webapp.WebXmlConfiguration",
                "org.eclipse.jetty.webapp.MetaInfConfiguration",
                "org.eclipse.jetty.webapp.FragmentConfiguration",
                "org.eclipse.jetty.plus.webapp.EnvConfiguration",
                "org.eclipse.jetty.plus.webapp.PlusConfiguration",
                "org.eclipse.jetty.webapp.JettyWebXmlConfiguration"
                , "org.eclipse.jetty.webapp.TagLibConfiguration"
        });
		//collect jars for scanner
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern"
				, ".*/.*jsp-api-[^/]*\\.jar$|.*/.*jsp-[^/]*\\.jar$|.*/.*taglibs[^/]*\\.jar$");
        context.setServer(server);

        // The contexts section must hold a "contextParam" object; each value is read as a string.
        for(Map.Entry<String, JsonElement> entry : config.get("contextParam").getAsJsonObject().entrySet()){
            context.setInitParameter(entry.getKey(), entry.getValue().getAsString());
            logger.info("Set context parameter key = {}, value = {}", entry.getKey(), entry.getValue().getAsString());
        }

        for(Map.Entry<String, JsonElement> entry : config.get("environment").getAsJsonObject().entrySet()){
            try {
                // Each entry is scoped to this context, with override of web.xml set to false. A
                // naming failure is logged and the loop goes on with the next entry.
                new EnvEntry(context, entry.getKey(), entry.getValue().getAsString(), false);
                logger.info("Set context environment key = {}, value = {}", entry.getKey(), entry.getValue().getAsString());
            } catch (NamingException e) {
                logger.error("Set env-entry error = {}", e, e);
            }
        }

        context.setClassLoader(buildClassloader(context));
		context.setResourceBase(new File(HOME_DIR, "www").getAbsolutePath());
		context.setDescriptor(new File(HOME_DIR, "etc/web.xml").getAbsolutePath());
        // The context path comes from the server section, not the contexts section, and falls back
        // to DEFAULT_CONTEXT_PATH when absent.
        JsonElement contextPath = serverProperty.get("contextPath");
        context.setContextPath(contextPath == null? DEFAULT_CONTEXT_PATH : contextPath.getAsString());
        logger.debug("ContextPath : {}", context.getContextPath());

        return context;
    }
    
    private WebAppClassLoader buildClassloader(WebAppContext context) throws IOException{
        File[] libs = new File(HOME_DIR, "lib").listFiles();
		String etcPath = new File(HOME_DIR, "etc").getAbsolutePath();
		// The classpath starts with the etc directory so its resources are visible, then each jar
		// in lib is appended, semicolon-separated, e.g. "/opt/app/etc;/opt/app/lib/a.jar".
		String jars = etcPath;
        for (File file : libs) {
            // Only files ending in ".jar" are added; anything else in lib is skipped.
            if(file.getName().endsWith(".jar")){
                jars += ";" + file.getAbsolutePath();
            }
        }
        
        WebAppClassLoader classLoader = new WebAppClassLoader(context);
        classLoader.addClassPath(jars);
        return classLoader;
    }
}
