/*
 * Builds one Jetty connector from the JSON "server" settings object, either a plain select-channel
 * connector or an SSL one backed by a keystore. getConnector picks the type, getSslContextFactory
 * reads the keystore settings for the SSL case only, and configure then applies thread pool, idle
 * time, buffer size, host and port to either type. The settings object is only read here, never
 * changed.
 */
package com.seldavex.http.daemon;

import com.google.gson.JsonObject;

import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorProvider {

    /**
     * Server section of the merged configuration. Every key read below must be present in it.
     */
    private JsonObject serverProperty;

    public ConnectorProvider (JsonObject serverProperty) {
        this.serverProperty = serverProperty;
    }

    private static final Logger logger = LoggerFactory.getLogger(ConnectorProvider.class);

    public Connector getConnector(boolean sslEnabled){
        logger.info("SSL Enabled : {}", sslEnabled);

        // The SSL factory is built before configure runs, so for SSL the keystore keys are read
        // first.
        Connector connector = sslEnabled? new SslSelectChannelConnector(getSslContextFactory()) : new SelectChannelConnector();

        return configure(connector);
    }

    private SslContextFactory getSslContextFactory(){
        final String keyStorePath = serverProperty.get("keyStorePath").getAsString();
        final String keyStorePassword = serverProperty.get("keyStorePassword").getAsString();
        final String certAlias = serverProperty.get("certAlias").getAsString();
        final String certPassword = serverProperty.get("certPassword").getAsString();

        // The keystore path is handed to the factory as given, so a relative path depends on the
        // working directory.
        SslContextFactory sslContextFactory = new SslContextFactory(keyStorePath);

        //Point to the keystore
        sslContextFactory.setKeyStorePassword(keyStorePassword);

        //Locate certificate
        sslContextFactory.setCertAlias(certAlias);

        //Match the password for the certificate
        sslContextFactory.setKeyManagerPassword(certPassword);

        return sslContextFactory;
    }

    private Connector configure(Connector conn){
        // Both connector types built in getConnector extend AbstractConnector, so this cast holds
        // for every connector passed in from there.
        AbstractConnector connector = (AbstractConnector) conn;
        // The "queueThreadPool" value is used as the maximum thread count of this connector's own
        // pool.
        final Integer maxThreads = serverProperty.get("queueThreadPool").getAsInt();
        final Integer maxIdleTime = serverProperty.get("maxIdleTime").getAsInt();
        final Integer requestBufferSize = serverProperty.get("requestBufferSize").getAsInt();
        final String host = serverProperty.get("host").getAsString();
        final Integer port = serverProperty.get("port").getAsInt();

        connector.setThreadPool(new QueuedThreadPool(maxThreads));
        connector.setMaxIdleTime(maxIdleTime);
        connector.setRequestBufferSize(requestBufferSize);

        // An empty host leaves the host unset, so the connector listens on all interfaces.
        if(host.isEmpty()){
            logger.debug("HostName : for all interface");
        }else{
            connector.setHost(host);
            logger.debug("HostName : " + connector.getHost());
        }

        connector.setPort(port);
        logger.debug("Port : " + connector.getPort());

        return connector;
    }

}
