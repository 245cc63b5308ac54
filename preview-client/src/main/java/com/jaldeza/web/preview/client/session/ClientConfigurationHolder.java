package com.jaldeza.web.preview.client.session;

import com.tridion.configuration.Configuration;
import com.tridion.configuration.ConfigurationException;
import com.tridion.configuration.XMLConfigurationReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.xml.sax.InputSource;

/**
 * Holds configuration of the Tridion client.
 */
public class ClientConfigurationHolder {

    private static final ClientConfigurationHolder INSTANCE = new ClientConfigurationHolder();

    private static final String CD_CLIENT_CONF_XML = "cd_client_conf.xml";

    private Configuration clientConfig;

    /**
     * Singleton
     */
    private ClientConfigurationHolder() {
    }

    public static ClientConfigurationHolder getInstance() {
        return INSTANCE;
    }

    public Configuration getClientConfiguration() throws ConfigurationException {
        // Read once and cached. If reading throws, the field stays null, so the next call tries
        // again.
        if (clientConfig == null) {
            clientConfig = new XMLConfigurationReader().readConfiguration(loadConfig(CD_CLIENT_CONF_XML));
        }

        return clientConfig;
    }

    /**
     * Load resource from the file system, or from the classpath if no such file exists.
     *
     * @param filePath to the resource.
     * @return resource.
     * @throws ConfigurationException if the file cannot be read or the resource is not found in the classpath
     */
    private InputSource loadConfig(String filePath) throws ConfigurationException {

        // The path is resolved against the working directory. A file there takes precedence over a
        // classpath resource with the same name.
        Path configPath = Paths.get(filePath);
        if (Files.exists(configPath)) {
            try {
                // The whole file is read into memory, so no file handle stays open after this
                // returns.
                return new InputSource(new ByteArrayInputStream(Files.readAllBytes(configPath)));
            } catch (IOException e) {
                throw new ConfigurationException("Configuration file '" + configPath.toAbsolutePath()
                        + "' could not be read.");
            }
        }
        // Used only when no such file exists. If the file exists but cannot be read, the classpath
        // is never tried.
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream(filePath);
        if (inputStream != null) {
            return new InputSource(inputStream);
        }
        throw new ConfigurationException("Error loading resource '" + filePath + "'.");
    }


}
