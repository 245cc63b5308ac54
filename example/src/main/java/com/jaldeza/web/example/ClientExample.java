/*
 * Walks through the client libraries in one run. It fetches a binary by id and prints its size,
 * opens a preview session held in a claim store, and records a temporary file for a page item on
 * this machine. It then waits, runs a cleanup and shuts the session manager down. Finally it
 * serializes a claim store and reads it back. All output goes to standard out; the only input is
 * the optional wait in seconds.
 */
package com.jaldeza.web.example;

import com.jaldeza.web.ambient.serialization.ClaimStoreSerializer;
import com.jaldeza.web.api.dynamic.BinaryContentRetrieverImpl;
import com.jaldeza.web.preview.client.session.ClientSessionManagerHolder;
import com.jaldeza.web.preview.client.session.MachineNameProvider;
import com.jaldeza.web.preview.model.PreviewSession;
import com.jaldeza.web.preview.model.PreviewSessionItem;
import com.jaldeza.web.preview.session.CommonSessionManager;
import com.jaldeza.web.preview.util.AdfRequestThreadSessionHandler;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.ambientdata.claimstore.ClaimType;
import com.tridion.ambientdata.claimstore.DefaultClaimStore;
import com.tridion.ambientdata.web.WebContext;
import com.tridion.data.BinaryData;

import java.io.File;
import java.net.URI;
import java.util.UUID;

/**
 * Uses the client libraries against the content service stand-in: reads a binary, previews an item in a
 * session, cleans the session up once it expired, and serializes a claim store.
 */
public final class ClientExample {

    private ClientExample() {
    }

    /**
     * @param args the seconds to wait for the preview session to expire (3)
     */
    public static void main(String[] args) throws Exception {
        BinaryData binary = new BinaryContentRetrieverImpl().getBinary("tcm:5-7");
        System.out.println("Binary tcm:5-7 has " + binary.getBytes().length + " bytes");

        ClaimStore claimStore = new DefaultClaimStore();
        // Puts a new preview session with a random UUID id under the preview session claim. The
        // store is made current on WebContext before the manager is asked for the current session.
        claimStore.put(AdfRequestThreadSessionHandler.PREVIEW_SESSION_CLAIM, new PreviewSession(UUID.randomUUID().toString()),
                ClaimType.DEFAULT);
        WebContext.setCurrentClaimStore(claimStore);
        CommonSessionManager manager = ClientSessionManagerHolder.getCommonSessionManager();
        PreviewSession session = manager.getCurrentSession();
        String machineName = MachineNameProvider.getMachineName();
        PreviewSessionItem item = manager.getSessionItem(session, "com.tridion.Page:1", machineName);
        File sessionFile = File.createTempFile("preview-session", ".html");
        // The item is updated with the temp file's path; the print after it shows whether that
        // file exists before cleanup.
        manager.updateSessionItem(item.setFilePath(sessionFile.getPath()));
        System.out.println("Session " + session.getPreviewSessionId() + " previews " + item.getPreviewSessionObjectKey()
                + " on " + machineName + " in " + sessionFile + " (exists: " + sessionFile.exists() + ")");

        // The wait is args[0] seconds, or 3 when no argument is given, so "5" sleeps 5000 ms. A
        // non-numeric argument makes parseLong throw before any cleanup.
        Thread.sleep(1000L * (args.length > 0 ? Long.parseLong(args[0]) : 3));
        // The returned value is printed as the milliseconds until the next cleanup. The file check
        // after it shows what the cleanup did to the session file.
        long next = manager.performCleanup(machineName);
        System.out.println("After the cleanup the session file exists: " + sessionFile.exists()
                + "; next cleanup in " + next + " ms");
        manager.shutDown();

        ClaimStore userClaims = new DefaultClaimStore();
        userClaims.put(URI.create("taf:claim:user:name"), "alice", ClaimType.READ_ONLY);
        ClaimStoreSerializer serializer = new ClaimStoreSerializer();
        // The JSON text comes from one serialization and the restored store from a second one, so
        // the printed text and the restore come from separate calls.
        String json = serializer.serialize(userClaims).getSerializedContent();
        ClaimStore restored = serializer.deserialize(serializer.serialize(userClaims));
        System.out.println("Claim store " + json + " restored with user name " + restored.get(URI.create("taf:claim:user:name")));
    }
}
