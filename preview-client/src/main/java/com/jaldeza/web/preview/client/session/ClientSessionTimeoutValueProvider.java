/*
 * Reads the preview session timeout, in milliseconds, from the client configuration once and
 * caches it in a static field under the class lock. A value below 1000 is replaced by the 60000
 * default. If reading the configuration fails, the default is returned without being cached, so
 * the next call tries again.
 */
package com.jaldeza.web.preview.client.session;

import com.tridion.configuration.ConfigurationException;
import com.tridion.configuration.ConfigurationHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides value of the session timeout used for preview session handling on client.
 */
public class ClientSessionTimeoutValueProvider {

    static final int DEFAULT_TIMEOUT = 60000;

    private static final int MINIMUM_TIMEOUT = 1000;

    private static final Logger LOG = LoggerFactory.getLogger(ClientSessionTimeoutValueProvider.class);

    private static Integer sessionTimeout;

    /**
     * Obtain the value of session timeout parameter from configuration file.
     *
     * @return session timeout.
     */
    public static synchronized Integer getSessionTimeout() {
        if (sessionTimeout == null) {
            try {
                // A missing SessionTimeout attribute yields DEFAULT_TIMEOUT through the default
                // argument of getAttributeAsInt.
                sessionTimeout = ConfigurationHelper.getConfiguration(ClientConfigurationHolder.getInstance()
                                .getClientConfiguration(), "/ServiceConfig/PreviewService")
                        .getAttributeAsInt("SessionTimeout", DEFAULT_TIMEOUT);
                if (sessionTimeout < MINIMUM_TIMEOUT) {
                    LOG.error("Invalid configuration for the session timeout: timeout needs to be >= "
                            + MINIMUM_TIMEOUT
                            + " but was "
                            + sessionTimeout
                            + ". Setting default timeout of 60s.");
                    // For example, a configured 500 becomes 60000, and that value is cached for
                    // later calls.
                    sessionTimeout = DEFAULT_TIMEOUT;
                }
            } catch (ConfigurationException e) {
                LOG.warn("Could not get or read the SessionTimeout parameter. Returning the default value.");
                return DEFAULT_TIMEOUT;
            }

        }

        return sessionTimeout;
    }
}
