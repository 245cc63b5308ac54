/*
 * Client-side preview session manager. The current session comes from the request thread's
 * handler, while item creation, item updates and cleanup are remote action or function calls on
 * the content client. The constructor reads the configured timeout and at once starts a cleaner
 * thread with it, so shutDown() is needed to stop that thread. getSessionItem returns the caller
 * machine's item, or else creates one that inherits the state of another machine's item with the
 * same key. performCleanup deletes this machine's local files for expired sessions, then asks the
 * service to remove the sessions and returns its delay until the next run.
 */
package com.jaldeza.web.preview.client.session;

import com.jaldeza.odata.client.ActionImportClientQuery;
import com.jaldeza.odata.client.FunctionImportClientQuery;
import com.jaldeza.web.broker.serialization.ContentSerializationUtil;
import com.jaldeza.web.content.client.impl.ContentClientProvider;
import com.jaldeza.web.preview.model.PreviewSession;
import com.jaldeza.web.preview.model.PreviewSessionItem;
import com.jaldeza.web.preview.model.serialization.PreviewSessionItemSerializer;
import com.jaldeza.web.preview.model.serialization.PreviewSessionSerializer;
import com.jaldeza.web.preview.session.CommonSessionManager;
import com.jaldeza.web.preview.session.CommonSessionManagerImpl;
import com.jaldeza.web.preview.session.RequestThreadSessionHandler;
import com.jaldeza.web.preview.session.SessionItemState;
import com.jaldeza.web.preview.util.AdfRequestThreadSessionHandler;
import com.jaldeza.web.preview.util.SessionHandlingException;
import com.tridion.util.StringUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client implementation of {@code SessionManager} to work with {@link PreviewSession} and {@link PreviewSessionItem} of client
 */
public class ClientSessionManager extends CommonSessionManagerImpl implements CommonSessionManager {

    private static final Logger LOG = LoggerFactory.getLogger(ClientSessionManager.class);

    private final RequestThreadSessionHandler requestThreadSessionHandler;

    private final ClientSessionCleanerMonitor cleanupThread;

    private int sessionTimeout;

    public ClientSessionManager() {
        requestThreadSessionHandler = new AdfRequestThreadSessionHandler();

        // Read before the monitor is built, because it also becomes the cleaner's default sleep
        // interval in milliseconds.
        sessionTimeout = ClientSessionTimeoutValueProvider.getSessionTimeout();

        cleanupThread = new ClientSessionCleanerMonitor(sessionTimeout);
        cleanupThread.start();
    }

    @Override
    public PreviewSession getCurrentSession() {
        // Gives null, not an empty Optional, when no session is bound to the current request
        // thread.
        return (PreviewSession) requestThreadSessionHandler.getCurrentSession().orElse(null);
    }

    @Override
    public PreviewSessionItem getSessionItem(PreviewSession session, String itemKey, String machineName) throws SessionHandlingException {

        if (itemKey == null) {
            throw new SessionHandlingException("Cannot retrieve sessionItem for null preview session itemKey!");
        }

        Optional<PreviewSessionItem> returnItem = findSessionItemForItemKey(session, itemKey, machineName);

        if (returnItem.isPresent()) {
            LOG.debug("Session item with key: {} found in preview session with id: {}", itemKey, session.getPreviewSessionId());
            return returnItem.get();
        }

        LOG.debug("Session item with key: {} not found in preview session, checking in preview service", itemKey);
        // The state used when no machine holds an item for this key.
        int sharedState = SessionItemState.NONE.getIntValue();

        // A null machine name matches any machine, so this takes the state of the first item with
        // the same key, for example one made by another instance.
        Optional<PreviewSessionItem> sharedStateItem = findSessionItemForItemKey(session, itemKey, null);

        if (sharedStateItem.isPresent()) {
            sharedState = sharedStateItem.get().getPreviewSessionState();
        }

        PreviewSessionItem newSessionItem = new PreviewSessionItem();
        newSessionItem.setPreviewSessionId(session.getPreviewSessionId())
                .setPreviewSessionObjectKey(itemKey)
                .setInstanceName(machineName)
                .setPreviewSessionState(sharedState);
        // The remote create runs before the local list changes; if it throws, the session gains no
        // new item.
        createOrUpdateSessionItemActionCall(newSessionItem, true);
        session.getPreviewSessionItems().add(newSessionItem);

        return newSessionItem;
    }

    @Override
    public void updateSessionItem(PreviewSessionItem sessionItem) throws SessionHandlingException {
        // Sends the item with the create flag false and leaves the local session list untouched.
        createOrUpdateSessionItemActionCall(sessionItem, false);
    }

    @Override
    public void shutDown() {
        cleanupThread.stopAndJoin();
    }

    private void createOrUpdateSessionItemActionCall(PreviewSessionItem newSessionItem, boolean isCreateSessionCall) throws SessionHandlingException {

        // The item's JSON has its double quotes escaped and is wrapped in quotes, so it travels as
        // a single string parameter. The create flag becomes "true" or "false". The action's
        // result is ignored.
        ActionImportClientQuery.Builder actionBuilder = new ActionImportClientQuery.Builder()
                .withReturnType(String.class)
                .withActionName("CreateOrUpdatePreviewSessionItemActionImport")
                .withActionParameter("PreviewSessionItem",
                        String.format("\"%s\"", ContentSerializationUtil.escapeDoubleQuotes(PreviewSessionItemSerializer.toJson(newSessionItem))))
                .withActionParameter("PreviewSessionItemIsCreateCall", "" + isCreateSessionCall);

        ContentClientProvider.getInstance().getContentClient().performAction(actionBuilder.build());
    }

    /**
     * Cleaning up all expired preview sessions and related {@link PreviewSessionItem} of currently running machine.
     *
     * @param machineNameParam of current machine.
     * @return the time to the next cleanup [ms]
     * @throws SessionHandlingException in case of any problem such as expired session cannot be deleted.
     */
    @Override
    public long performCleanup(String machineNameParam) throws SessionHandlingException {

        LOG.info("Cleanup of expired preview session for machine name: {} started.", machineNameParam);

        String expiredSessionsJson = (String) ContentClientProvider.getInstance().getContentClient().getEntity("Edm.String",
                new FunctionImportClientQuery.Builder()
                        .withEntityType(String.class)
                        .withFunctionName("GetExpiredPreviewSessionsFunctionImport")
                        .build());

        // An empty response counts as no expired sessions, so the method skips the JSON parse and
        // returns -1 below.
        List<PreviewSession> expiredSessions = StringUtils.isEmpty(expiredSessionsJson) ?
                Collections.emptyList() :
                PreviewSessionSerializer.fromJsonList(expiredSessionsJson);

        LOG.info("Found {} expired session to cleanup.", expiredSessions.size());

        // -1 tells the cleaner monitor to wait for its default interval.
        if (expiredSessions.isEmpty()) {
            return -1;
        }

        // delete all session item from current machine name
        for (PreviewSession expiredSession : expiredSessions) {
            // Only files of items whose instance name equals the given machine name are removed
            // here; the items of other machines are left alone.
            expiredSession.getPreviewSessionItems().stream()
                    .filter(sessionItem -> machineNameParam.equals(sessionItem.getInstanceName()))
                    .forEach(this::deleteSessionItemFile);
        }

        // The remote action uses the configured machine name, not machineNameParam, and forwards
        // the raw expired-sessions JSON, escaped, as one string parameter.
        String machineName = MachineNameProvider.getMachineName();
        ActionImportClientQuery.Builder actionBuilder = new ActionImportClientQuery.Builder()
                .withReturnType(Long.class)
                .withActionName("PerformExpiredSessionsCleanupActionImport")
                .withActionParameter("MachineName", "\"" + machineName + "\"")
                .withActionParameter("ExpiredPreviewSessionItems",
                        String.format("\"%s\"", ContentSerializationUtil.escapeDoubleQuotes(expiredSessionsJson)));

        // The reply is cast to String and parsed, so a non-numeric answer throws
        // NumberFormatException to the monitor, which then waits for its default interval.
        long timeToNextCleanup = Long.parseLong((String) ContentClientProvider.getInstance().getContentClient().performAction(actionBuilder.build()));

        LOG.info("Expired session cleanup for machine name:{} finish successfully.", machineName);
        return timeToNextCleanup;
    }

    private void deleteSessionItemFile(PreviewSessionItem sessionItem) {

        String sessionFile = sessionItem.getFilePath();

        // Items without a file path have no file on disk, so they are skipped here.
        if (StringUtils.isNotEmpty(sessionFile)) {
            File toDelete = new File(sessionFile);
            // Non-empty files whose key lies outside the com.tridion and com.jaldeza.web.model
            // prefixes are kept. They are also logged as already removed.
            if (toDelete.exists() && !isUpdatedIISDummyFile(sessionItem.getPreviewSessionObjectKey(), toDelete)) {
                LOG.debug("Removing session file: {}.", sessionFile);
                boolean deleteResult = toDelete.delete();
                LOG.debug("Session file {} was deleted: {}.", sessionFile, deleteResult);
            } else {
                LOG.debug("Local session file was already removed from file system: {}.", sessionFile);
            }
        }
    }

    private boolean isUpdatedIISDummyFile(String previewSessionObjectKey, File toDelete) {
        // For example, key "a.b" with a 10-byte file yields true, while any zero-length file
        // yields false and is deleted. The caller checks exists() first because a missing file
        // also reports length 0.
        return toDelete.length() > 0 && !previewSessionObjectKey.startsWith("com.tridion") && !previewSessionObjectKey.startsWith("com.jaldeza.web.model");
    }

    /**
     * A null itemKey matches no item; a null machineName matches the item of any machine.
     */
    private Optional<PreviewSessionItem> findSessionItemForItemKey(PreviewSession session, String itemKey, String machineName) {
        // Returns the first match in list order; later items with the same key and machine are
        // never seen.
        return session.getPreviewSessionItems()
                .stream()
                .filter(sessionItem -> (itemKey != null && sessionItem.getPreviewSessionObjectKey().equals(itemKey))
                        && (machineName == null || sessionItem.getInstanceName().equals(machineName)))
                .findFirst();
    }

}
