/*
 * Runs BinaryContentRetrieverImpl against a stub content service, started once before all tests
 * and stopped after them. It checks that the URI overloads and the id overloads return the same
 * binary, for the default variant and for a named one. It also checks that unknown binaries,
 * unknown variants and malformed URIs give null rather than an exception.
 */
package com.jaldeza.web.api.dynamic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jaldeza.stubs.contentservice.ContentServiceServer;
import com.jaldeza.web.api.content.BinaryContentRetriever;
import com.tridion.data.BinaryData;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BinaryContentRetrieverImplTest {

    private static ContentServiceServer server;

    private final BinaryContentRetriever retriever = new BinaryContentRetrieverImpl();

    @BeforeClass
    public static void startService() throws Exception {
        server = ContentServiceServer.start(18081, 60_000, true);
    }

    @AfterClass
    public static void stopService() {
        server.stop();
    }

    /**
     * Drops the first 8 bytes and decodes the rest as UTF-8, so the expected strings are compared
     * with that remainder only. Arrays.copyOfRange throws IllegalArgumentException if a binary is
     * shorter than 8 bytes.
     */
    private static String text(BinaryData binary) {
        byte[] bytes = binary.getBytes();
        return new String(Arrays.copyOfRange(bytes, 8, bytes.length), StandardCharsets.UTF_8);
    }

    @Test
    public void getsTheDefaultVariantByUriOrIds() {
        BinaryData binary = retriever.getBinary("tcm:5-7");
        assertEquals(5, binary.getPublicationId());
        assertEquals(7, binary.getId());
        // The default variant comes back with the empty id, not the service's own id for it.
        assertEquals("", binary.getVariantId());
        assertEquals("logo image bytes of publication 5", text(binary));
        assertArrayEquals(binary.getBytes(), retriever.getBinary(5, 7).getBytes());
    }

    @Test
    public void getsANamedVariantByUriOrIds() {
        BinaryData binary = retriever.getBinary(5, 7, "thumbnail");
        assertEquals("thumbnail", binary.getVariantId());
        assertEquals("thumbnail", text(binary));
        assertEquals("thumbnail", retriever.getBinary("tcm:5-7", "thumbnail").getVariantId());
    }

    @Test
    public void unknownBinariesAndBadUrisGiveNull() {
        assertNull(retriever.getBinary(5, 99));
        // Binary 8 exists in its default variant (ClientCachingTest reads it), so this shows that
        // a missing named variant alone gives null.
        assertNull(retriever.getBinary(5, 8, "thumbnail"));
        assertNull(retriever.getBinary("not a uri"));
        // "tcm:5" has no binary id, so it names no binary even with a variant.
        assertNull(retriever.getBinary("tcm:5", "thumbnail"));
    }
}
