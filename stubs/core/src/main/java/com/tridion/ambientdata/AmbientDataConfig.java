/*
 * Stand-in for the ambient data framework class of this name: only the members this project calls.
 */
package com.tridion.ambientdata;

import com.tridion.configuration.Configuration;
import com.tridion.configuration.ConfigurationException;
import com.tridion.configuration.ConfigurationHelper;
import com.tridion.configuration.XMLConfigurationReader;

/**
 * The ambient data framework configuration, read from cd_ambient_conf.xml in the working directory or
 * else on the class path.
 */
public class AmbientDataConfig {

    private static final String CONFIG_FILE = "cd_ambient_conf.xml";

    private final Configuration configuration;

    public AmbientDataConfig() throws ConfigurationException {
        configuration = new XMLConfigurationReader().readConfiguration(CONFIG_FILE);
    }

    /**
     * @return the secret that signs OAuth tokens
     */
    public String getSharedSecret() {
        return ConfigurationHelper.getStringValue(configuration,
                "/Configuration/Security/AuthenticationServer/SharedSecret/text()", "");
    }

    /**
     * @return the Rules element, or null
     */
    public Configuration getRulesConfiguration() {
        return configuration.getChild("Rules");
    }
}
