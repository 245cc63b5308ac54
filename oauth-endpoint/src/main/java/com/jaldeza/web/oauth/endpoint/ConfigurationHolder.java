/*
 * Loads the authorization server settings from cd_ambient_conf.xml, validated against its schema,
 * once the container calls init after construction. getConfiguration locates the file. init then
 * reads the token lifetimes, the signing key and the HTTPS flag through XPath lookups that have
 * fallbacks, and loadAccountsFromConfig fills the id-to-password and id-to-metadata maps. The
 * fields are written only during init, and the getters pass them to the token handler, the token
 * processor and the refresh-token store.
 */
package com.jaldeza.web.oauth.endpoint;

import com.tridion.configuration.Configuration;
import com.tridion.configuration.ConfigurationException;
import com.tridion.configuration.ConfigurationHelper;
import com.tridion.configuration.XMLConfigurationReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.InputSource;

/**
 * A reader for cd_ambient_conf.xml file. The configuration is read once at startup.
 */
@Component
class ConfigurationHolder {
    private static final int DEFAULT_EXPIRATION_SECONDS = 300;
    /**
     * Two hours is 7200 seconds, which fits in an int, so saturatedCast passes it through
     * unchanged as the fallback in init.
     */
    private static final long DEFAULT_REFRESH_EXPIRATION = TimeUnit.HOURS.toSeconds(2);
    private static final String ALGORITHM = "HmacSHA256";
    private static final Logger LOG = LoggerFactory.getLogger(OAuth2AccessTokenProcessor.class);
    private static final String CONFIG_FILE = "cd_ambient_conf.xml";
    private static final String CONFIG_SCHEMA = "schemas/cd_ambient_conf.xsd";
    /**
     * These maps hold account id to configured password, and account id to its metadata Name/Value
     * pairs; only loadAccountsFromConfig fills them.
     */
    private Map<String, String> accounts = new HashMap<>();
    private Map<String, Map<String, String>> accountsAttributes = new HashMap<>();
    private int expireSeconds = DEFAULT_EXPIRATION_SECONDS;
    private boolean forceSecure = true;
    private long refreshExpiration;
    private SecretKeySpec secretKey;

    @PostConstruct
    void init() throws ConfigurationException {

        // A file that can't be found throws ConfigurationException out of init, so creation of
        // this bean fails.
        Configuration config = new XMLConfigurationReader().readConfiguration(getConfiguration(CONFIG_FILE), CONFIG_SCHEMA);
        expireSeconds = ConfigurationHelper.getIntValue(config,
                "/Configuration/Security/AuthenticationServer/TokenExpireTime/@TimeInSeconds", DEFAULT_EXPIRATION_SECONDS);
        // An absent element falls back to 7200 seconds, and the int result is widened into the
        // long field.
        refreshExpiration = ConfigurationHelper.getIntValue(config,
                "/Configuration/Security/AuthenticationServer/RefreshTokenExpireTime/@TimeInSeconds", saturatedCast(DEFAULT_REFRESH_EXPIRATION));
        String sharedSecret = ConfigurationHelper.getStringValue(config,
                "/Configuration/Security/AuthenticationServer/SharedSecret/text()", "");
        // May contain any bytes, but for a better security, the size of the key should be equal to the size of the hash output
        secretKey = new SecretKeySpec(sharedSecret.getBytes(), ALGORITHM);
        forceSecure = ConfigurationHelper.getBooleanValue(config, "/Configuration/Security/AuthenticationServer/@ForceSecure", true);
        loadAccountsFromConfig(config);
    }

    /**
     * Sources are tried in a fixed order and the first stream found is used: the path on the file
     * system (relative to the working directory), then the class loader root, then a path relative
     * to this class's package, and last the system class loader.
     */
    private InputSource getConfiguration(String filename) throws ConfigurationException {
        InputStream stream = null;
        // read configuration file from the file system first.
        Path path = Paths.get(filename);
        if (Files.exists(path)) {
            try {
                stream = Files.newInputStream(path, StandardOpenOption.READ);
            } catch (IOException ex) {
                // A file that exists but can't be opened is logged only at debug level, and the
                // classpath lookups below still get their turn.
                LOG.debug("Could not read " + filename + ".", ex);
            }
        }
        if (stream == null) {
            // legacy behavior
            stream = getClass().getClassLoader().getResourceAsStream(filename);
        }
        if (stream == null) {
            // 2nd try
            stream = getClass().getResourceAsStream(filename);
        }
        if (stream == null) {
            // 3rd try to read system
            stream = ClassLoader.getSystemResourceAsStream(filename);
        }
        if (stream == null) {
            // Even for legacy behavior this is most likely file absence case.
            throw new ConfigurationException("Could not read configuration from file '" + filename + "'.");
        }

        return new InputSource(stream);
    }


    public int getExpireSeconds() {
        return expireSeconds;
    }


    public boolean isForceSecure() {
        return forceSecure;
    }

    public long getRefreshExpiration() {
        return refreshExpiration;
    }

    /**
     * @return A secret key for a HS256 algorithm.
     */
    public SecretKeySpec getSecretKey() {
        return secretKey;
    }

    public Map<String, String> getAccounts() {
        return accounts;
    }

    /**
     * Returns null for an unknown id, or for an Account element that has no Metadata child.
     */
    public Map<String, String> getAccountAttributes(String account) {
        return accountsAttributes.get(account);
    }

    private void loadAccountsFromConfig(final Configuration config) {
        // A repeated Id replaces the earlier password, but its attributes are replaced only if the
        // later entry has Metadata; a repeated Param Name keeps the last Value.
        for (Configuration account : ConfigurationHelper.getConfigurations(config, "/Configuration/Security/Accounts/Account")) {
            try {
                String id = account.getAttribute("Id");
                String password = account.getAttribute("Password");
                accounts.put(id, password);
                Configuration metadata = account.getChild("Metadata");
                if (metadata != null) {
                    Map<String, String> metadataParams = new HashMap<>();
                    List<Configuration> metadataConfigurations = metadata.getChildrenByName("Param");
                    for (Configuration metadataParam : metadataConfigurations) {
                        String name = metadataParam.getAttribute("Name");
                        String value = metadataParam.getAttribute("Value");
                        metadataParams.put(name, value);
                    }
                    accountsAttributes.put(id, metadataParams);
                }
            } catch (ConfigurationException ex) {
                // Should never happen
                LOG.error("The operation could not be performed.", ex);
                // A failure empties both maps, dropping the accounts loaded so far, and the loop
                // then goes on with the remaining Account elements.
                accounts.clear();
                accountsAttributes.clear();
            }
        }

    }

    /**
     * Clamps a long into int range; for example, 3,000,000,000 becomes Integer.MAX_VALUE and 7200
     * stays 7200.
     */
    private int saturatedCast(long longValue) {
        if (longValue > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else if (longValue < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) longValue;
    }
}
