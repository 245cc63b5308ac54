/*
 * Exercises the session manager from ClientSessionManagerHolder against a stub content service,
 * started once on port 18083 with a short session expiry. The tests expect items to be found in
 * the session first and otherwise created. Expired sessions are read back from the service to see
 * what it stored. Cleanup runs per machine name and deletes item files. All tests share the
 * holder's single manager, which is shut down before the stub server stops.
 */
package com.jaldeza.web.preview.client.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaldeza.odata.client.FunctionImportClientQuery;
import com.jaldeza.stubs.contentservice.ContentServiceServer;
import com.jaldeza.web.content.client.impl.ContentClientProvider;
import com.jaldeza.web.preview.client.util.ClientSessionContentHandler;
import com.jaldeza.web.preview.model.PreviewSession;
import com.jaldeza.web.preview.model.PreviewSessionItem;
import com.jaldeza.web.preview.model.serialization.PreviewSessionSerializer;
import com.jaldeza.web.preview.session.CommonSessionManager;
import com.jaldeza.web.preview.session.SessionItemState;
import com.jaldeza.web.preview.util.AdfRequestThreadSessionHandler;
import com.jaldeza.web.preview.util.SessionHandlingException;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.ambientdata.claimstore.ClaimType;
import com.tridion.ambientdata.claimstore.DefaultClaimStore;
import com.tridion.ambientdata.web.WebContext;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClientSessionManagerTest {

    /**
     * Handed to the stub as the session expiry. expiredSessions sleeps EXPIRY + 100 = 400 ms, so
     * every session made before the call has passed it.
     */
    private static final long EXPIRY = 300;

    private static ContentServiceServer server;

    private final CommonSessionManager manager = ClientSessionManagerHolder.getCommonSessionManager();

    @BeforeClass
    public static void startService() throws Exception {
        server = ContentServiceServer.start(18083, EXPIRY, true);
    }

    @AfterClass
    public static void stopService() {
        ClientSessionManagerHolder.getCommonSessionManager().shutDown();
        server.stop();
    }

    private static List<PreviewSession> expiredSessions() throws InterruptedException {
        Thread.sleep(EXPIRY + 100);
        // Calls the service function that lists expired sessions and parses the JSON string it
        // returns.
        return PreviewSessionSerializer.fromJsonList((String) ContentClientProvider.getInstance().getContentClient()
                .getEntity("Edm.String", new FunctionImportClientQuery.Builder().withEntityType(String.class)
                        .withFunctionName("GetExpiredPreviewSessionsFunctionImport").build()));
    }

    @Test
    public void sessionItemsAreFoundLocallyOrCreatedRemotely() throws Exception {
        PreviewSession session = new PreviewSession("created");
        ClaimStore claimStore = new DefaultClaimStore();
        claimStore.put(AdfRequestThreadSessionHandler.PREVIEW_SESSION_CLAIM, session, ClaimType.DEFAULT);
        WebContext.setCurrentClaimStore(claimStore);
        // The manager reads the session from the request's claim store. The store is cleared right
        // after, so later calls do not see it.
        assertSame(session, manager.getCurrentSession());
        WebContext.setCurrentClaimStore(null);

        // The first lookup creates an item in state NONE and adds it to the session.
        PreviewSessionItem item = manager.getSessionItem(session, "com.tridion.Page:1", "machine-a");
        assertEquals(SessionItemState.NONE.getIntValue(), item.getPreviewSessionState());
        // A second lookup with the same key and machine must return the same object without adding
        // another item.
        assertSame(item, manager.getSessionItem(session, "com.tridion.Page:1", "machine-a"));
        assertEquals(1, session.getPreviewSessionItems().size());
        item.setPreviewSessionState(2);
        // An item for the same key on another machine is expected to report state 2, which was
        // just set on the machine-a item.
        assertEquals(2, manager.getSessionItem(session, "com.tridion.Page:1", "machine-b").getPreviewSessionState());
        try {
            // A null key must raise SessionHandlingException.
            manager.getSessionItem(session, null, "machine-a");
            fail("a null key was accepted");
        } catch (SessionHandlingException expected) {
            // refused
        }

        // Once expired, the session comes back from the service with the item key, which shows the
        // item was stored there.
        PreviewSession stored = expiredSessions().stream()
                .filter(expired -> "created".equals(expired.getPreviewSessionId())).findFirst().get();
        assertEquals("com.tridion.Page:1", stored.getPreviewSessionItems().get(0).getPreviewSessionObjectKey());
    }

    private PreviewSessionItem itemWithFile(PreviewSession session, String key, String machine, String content)
            throws Exception {
        // Each item gets a real temp file, so cleanup has something to delete.
        File file = Files.createTempFile("session", ".html").toFile();
        Files.write(file.toPath(), content.getBytes());
        PreviewSessionItem item = manager.getSessionItem(session, key, machine).setFilePath(file.getPath());
        // The update sends the item with its file path, which is what cleanup later finds through
        // the service.
        manager.updateSessionItem(item);
        return item;
    }

    @Test
    public void cleanupDeletesTheExpiredSessionFilesOfThisMachine() throws Exception {
        PreviewSession session = new PreviewSession("expiring");
        File page = new File(itemWithFile(session, "com.tridion.Page:2", "machine-a", "").getFilePath());
        // A key that is not a page reference; its file is expected to survive cleanup.
        File dummy = new File(itemWithFile(session, "dummy.aspx", "machine-a", "kept").getFilePath());
        File other = new File(itemWithFile(session, "com.tridion.Page:2", "machine-b", "").getFilePath());
        expiredSessions();

        // Cleanup for machine-a returns 0 and deletes only that machine's page file. It keeps the
        // dummy file and machine-b's file, which goes only when machine-b's cleanup runs.
        assertEquals(0, manager.performCleanup("machine-a"));
        assertFalse(page.exists());
        assertTrue(dummy.exists());
        assertTrue(other.exists());
        manager.performCleanup("machine-b");
        assertFalse(other.exists());
    }

    @Test
    public void sessionWrappersAreAvailableAsTheServerTells() {
        // The stub server is expected to report that session wrappers are available.
        assertTrue(ClientSessionContentHandler.getInstance().checkIfSessionWrappersAreAvailable());
    }
}
