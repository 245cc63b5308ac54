package com.jaldeza.web.preview.client.session;

import com.jaldeza.web.preview.util.SessionHandlingException;
import com.tridion.configuration.ConfigurationException;
import com.tridion.configuration.ConfigurationHelper;

/**
 * Provides value of the machineName used for {@code PreviewSessionItem} creation on client.
 */
public final class MachineNameProvider {

    private static String machineName;

    /**
     * Obtains the value of machineName from configuration file.
     *
     * @return machineName.
     */
    public static synchronized String getMachineName() throws SessionHandlingException {
        String configPath = "/ServiceConfig/PreviewService";

        if (machineName == null) {
            try {
                machineName = ConfigurationHelper.getConfiguration(ClientConfigurationHolder.getInstance()
                        .getClientConfiguration(), configPath).getAttribute("MachineName");
            } catch (ConfigurationException e) {
                // The configuration error is wrapped so callers deal only with
                // SessionHandlingException.
                throw new SessionHandlingException("Unable to read machine name from " + configPath, e);
            }
        }

        return machineName;
    }
}
