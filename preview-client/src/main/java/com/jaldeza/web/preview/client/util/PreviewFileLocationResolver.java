package com.jaldeza.web.preview.client.util;

import com.jaldeza.web.preview.client.session.ClientConfigurationHolder;
import com.tridion.configuration.Configuration;
import com.tridion.configuration.ConfigurationException;
import com.tridion.configuration.ConfigurationHelper;
import com.tridion.dcp.ComponentPresentation;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for the handling of the exact filename for a given component presentation.
 */
public class PreviewFileLocationResolver {

    private static final Logger LOG = LoggerFactory.getLogger(PreviewFileLocationResolver.class);

    /**
     * The singleton instance of this class.
     */
    private static volatile PreviewFileLocationResolver instance;

    /**
     * The storage location of the data files.
     */
    private String storageLocation;

    /**
     * Flag indicating if the structure of the filesystem has the default structure.
     */
    private boolean isDefault;

    /**
     * Private constructor to make this class a singleton,
     * that reads in the provided configuration.
     *
     * @throws ConfigurationException when the configuration element can't be found or if the data folder wasn't set
     */
    private PreviewFileLocationResolver() throws ConfigurationException {
        Configuration clientConfiguration = ClientConfigurationHolder.getInstance().getClientConfiguration();
        Configuration previewConfiguration = ConfigurationHelper.getConfiguration(clientConfiguration, "/ServiceConfig/PreviewService");

        // Get the storage location for the data files.
        this.storageLocation = previewConfiguration.getAttribute("FileLocation");

        // Check if the location was indeed set
        if (this.storageLocation == null || this.storageLocation.isEmpty()) {
            // A missing or empty FileLocation stops construction, so a resolver instance always
            // has a non-empty storage location.
            throw new ConfigurationException("Unable to configure filesystem handler, no path was specified");
        }

        // Get if the filesystem has the default structure
        this.isDefault = Boolean.valueOf(previewConfiguration.getAttribute("DefaultFileSystem", "false"));
    }

    /***************************************************************************************
     * Getters
     ***************************************************************************************/

    /**
     * Get the singleton instance of this class.
     *
     * @return the single instance
     *
     * @throws ConfigurationException on error to get the configuration
     */
    public static PreviewFileLocationResolver getInstance() throws ConfigurationException {
        // Use Double-Checked-Locking method for lazy instantiation
        if (instance == null) {
            // The volatile field lets other threads see the instance only once it is fully built.
            // If the constructor throws, the field stays null and the next call tries again.
            synchronized (PreviewFileLocationResolver.class) {
                if (instance == null) {
                    instance = new PreviewFileLocationResolver();
                }
            }
        }
        return instance;
    }

    /***************************************************************************************
     * Class logic
     ***************************************************************************************/

    /**
     * Constructs the full pathname to the file which needs to be loaded.
     *
     * @param component    The component presentation for which the location should be retrieved.
     * @param type         The type of the component presentation.
     * @param baseLocation The base for the location of the file.
     *
     * @return the full pathname to the file to be loaded
     */
    public String getFileLocation(ComponentPresentation component, ComponentPresentationTypeEnum type, String baseLocation) {
        // The component must not be null, because it is read here for logging.
        LOG.debug("Retrieving default data location for publication: " + component.getPublicationId());
        LOG.debug("Looking for location for component presentation type: " + type);

        // Get the location name for the component presentation type.
        Path location = Paths.get(baseLocation != null ? baseLocation : storageLocation);
        // In the default layout, base /data with publication 5 gives /data/pub5/dcp/<type base
        // folder>. Otherwise files sit directly in the base.
        if (this.isDefault)
            location = location
                    .resolve("pub" + component.getPublicationId())
                    .resolve("dcp").resolve(type.getBaseFolderName());

        LOG.debug("getFile(): Location found: " + location);

        // Construct the path to the file.
        String extension = type.getExtension();
        // Template 7 and component 42 give the name dcp7_42 followed by the type's extension.
        Path file = location.resolve("dcp" + component.getComponentTemplateId() + "_" + component.getComponentId() + extension);

        // Make the file location absolute.
        return file.toAbsolutePath().toString();
    }
}
