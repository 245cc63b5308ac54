/*
 * After Spring injection, checks whether the environment holds an "auto-register" property and, if
 * it does, reads the token service URL from the ConfigRepository section of cd_storage_conf.xml.
 * Other beans then read the enabled flag and the URI through the two getters. The URI is set only
 * when the flag ends up true, so callers should check the flag before using it.
 */
package com.jaldeza.web.discovery.datalayer.autoregistration;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.XPathConfigurationPath;
import com.jaldeza.delivery.configuration.xml.XMLConfigurationReader;
import com.jaldeza.delivery.configuration.xml.XMLConfigurationReaderImpl;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class TokenServiceRegisterer {
    private static final Logger LOG = LoggerFactory.getLogger(TokenServiceRegisterer.class);

    public static final String TOKEN_SERVICE_ID = "DefaultTokenService";
    private static final String CONFIGURATION_FILE_NAME = "cd_storage_conf.xml";
    private static final String CONFIG_REPOSITORY = "ConfigRepository";
    /**
     * Selects the Role element whose Name attribute is TokenServiceCapability; its Url value
     * becomes tokenServiceUri.
     */
    private static final String TOKEN_SERVICE_XPATH = "Roles/Role[@Name='TokenServiceCapability']";
    private static final String COMMANDLINE_PARAMETER_NAME = "auto-register";

    private Configuration serviceConfiguration;
    private String tokenServiceUri;
    /**
     * Stays false until init runs, and is reset to false if the configuration cannot be read.
     */
    private boolean isAutoregistrationEnabled;

    @Autowired
    private ApplicationContext context;

    @PostConstruct
    private void init() {
        // Only the presence of the property is checked, not its value, so "auto-register=false"
        // still turns auto-registration on.
        isAutoregistrationEnabled = context.getEnvironment().containsProperty(COMMANDLINE_PARAMETER_NAME);

        if (isAutoregistrationEnabled) {
            XMLConfigurationReader configurationReader = new XMLConfigurationReaderImpl();

            // On a read or parse failure an error is logged and auto-registration is turned off,
            // so no capability is registered with a null URI.
            try {
                Configuration rootConfiguration = configurationReader.readConfiguration(CONFIGURATION_FILE_NAME);

                serviceConfiguration = rootConfiguration.getConfiguration(CONFIG_REPOSITORY);

                Configuration tokenServiceConfig = serviceConfiguration.getConfiguration(new XPathConfigurationPath(TOKEN_SERVICE_XPATH));
                tokenServiceUri =  tokenServiceConfig.getValue("Url").asString();

            } catch (ConfigurationException e) {
                LOG.error("Not able to read {} file or parse configuration", CONFIGURATION_FILE_NAME, e);
                isAutoregistrationEnabled = false;
            }
        }
    }

    public boolean isAutoRegistrationEnabled() {
        return isAutoregistrationEnabled;
    }

    /**
     * Returns null when auto-registration is off, including after a configuration read failure.
     */
    public String getTokenServiceUri() throws ConfigurationException {
        return tokenServiceUri;
    }

}
