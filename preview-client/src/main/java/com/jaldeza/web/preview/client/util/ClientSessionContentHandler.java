/*
 * Provides the client-side variant of the session content handler as one eagerly created shared
 * instance. It decides whether session wrappers can be used by fetching the preview server
 * configuration from the content service as JSON and reading its flag. Session item updates are
 * passed to the common session manager.
 */
package com.jaldeza.web.preview.client.util;

import com.jaldeza.odata.client.FunctionImportClientQuery;
import com.jaldeza.web.content.client.impl.ContentClientProvider;
import com.jaldeza.web.preview.client.session.ClientSessionManagerHolder;
import com.jaldeza.web.preview.model.PreviewServerConfiguration;
import com.jaldeza.web.preview.model.PreviewSessionItem;
import com.jaldeza.web.preview.model.serialization.PreviewServerConfigurationSerializer;
import com.jaldeza.web.preview.util.SessionContentHandler;
import com.jaldeza.web.preview.util.SessionHandlingException;

public class ClientSessionContentHandler extends SessionContentHandler {

    /**
     * Instance of the {@link ClientSessionContentHandler}
     */
    private static final ClientSessionContentHandler INSTANCE = new ClientSessionContentHandler();

    /**
     * Private constructor to make this class into a singleton.
     */
    private ClientSessionContentHandler() {
    }

    /**
     * Return the one and only instance of this Singleton.
     *
     * @return the one and only instance of this Singleton.
     */
    public static ClientSessionContentHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean checkIfSessionWrappersAreAvailable() {
        // Invokes the "GetPreviewServerConfigurationFunctionImport" function import through the
        // shared content client, requesting an Edm.String result, and casts it to the
        // configuration's JSON text; nothing is cached, so each call queries the service again.
        String serverConfigurationJson = (String) ContentClientProvider.getInstance().getContentClient().getEntity(
                "Edm.String",
                new FunctionImportClientQuery.Builder()
                        .withEntityType(String.class)
                        .withFunctionName("GetPreviewServerConfigurationFunctionImport")
                        .build()
        );

        PreviewServerConfiguration config = PreviewServerConfigurationSerializer.fromJson(serverConfigurationJson);
        // The answer is exactly the flag carried in the deserialized server configuration.
        return config.isSessionWrappersAvailable();
    }

    protected void updateItem(PreviewSessionItem sessionItem) throws SessionHandlingException {
        // Persisting is delegated to the shared common session manager.
        ClientSessionManagerHolder.getCommonSessionManager().updateSessionItem(sessionItem);
    }
}
