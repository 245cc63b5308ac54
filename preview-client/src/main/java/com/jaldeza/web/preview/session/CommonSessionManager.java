package com.jaldeza.web.preview.session;

import com.jaldeza.web.preview.model.PreviewSession;
import com.jaldeza.web.preview.model.PreviewSessionItem;
import com.jaldeza.web.preview.util.SessionHandlingException;

/**
 * Manages preview sessions and their items.
 */
public interface CommonSessionManager {

    /**
     * @return the session of the current request, or null
     */
    PreviewSession getCurrentSession();

    /**
     * @return the item of that key on that machine, created in the session when it has none
     */
    PreviewSessionItem getSessionItem(PreviewSession session, String itemKey, String machineName)
            throws SessionHandlingException;

    void updateSessionItem(PreviewSessionItem sessionItem) throws SessionHandlingException;

    /**
     * Removes what the expired sessions left on this machine.
     *
     * @return milliseconds until the next cleanup, or -1 for the default interval
     */
    long performCleanup(String machineName) throws SessionHandlingException;

    void shutDown();
}
