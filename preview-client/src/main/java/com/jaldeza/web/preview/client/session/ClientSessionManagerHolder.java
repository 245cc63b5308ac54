package com.jaldeza.web.preview.client.session;

import com.jaldeza.web.preview.session.CommonSessionManager;

/**
 * Holds the session manager of the client, created on first use.
 */
public final class ClientSessionManagerHolder {

    private static CommonSessionManager commonSessionManager;

    private ClientSessionManagerHolder() {
    }

    public static synchronized CommonSessionManager getCommonSessionManager() {
        if (commonSessionManager == null) {
            commonSessionManager = new ClientSessionManager();
        }
        return commonSessionManager;
    }
}
