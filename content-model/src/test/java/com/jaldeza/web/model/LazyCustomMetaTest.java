/*
 * Checks that BinaryMetaImpl and ItemImpl load their custom metadata through a
 * ContentClientDataLoader only once. The loader receives the publication id and item id as
 * strings. The loader records each call's parameters and asserts the field name. JUnit creates a
 * new instance per test, so each test starts with an empty call list.
 */
package com.jaldeza.web.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.jaldeza.web.util.ContentClientDataLoader;
import com.tridion.meta.CustomMeta;
import com.tridion.storage.ItemMeta;
import com.tridion.util.TCDURI;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LazyCustomMetaTest {

    /**
     * The lambda's single method returns 10, the amount by which the item's object size is
     * expected to grow once the metadata is loaded.
     */
    private final CustomMeta meta = () -> 10;

    private final List<Map<String, String>> calls = new ArrayList<>();

    private final ContentClientDataLoader loader = (field, params) -> {
        assertEquals("CustomMeta", field);
        calls.add(params);
        return meta;
    };

    @Test
    public void binaryMetaLoadsCustomMetaOnceThroughTheLoader() {
        BinaryMetaImpl binary = new BinaryMetaImpl(new TCDURI(5, 16, 77, "v1"), " 12 ", "image/png", "/a.png",
                "logo", true, null, null);
        // Without a loader, getCustomMeta gives null and makes no call.
        assertNull(binary.getCustomMeta());

        binary.setDataLoader(loader);
        assertSame(meta, binary.getCustomMeta());
        assertSame(meta, binary.getCustomMeta());
        // Two reads but one call: the loaded value is kept.
        assertEquals(1, calls.size());
        assertEquals("5", calls.get(0).get("PublicationId"));
        assertEquals("77", calls.get(0).get("ItemId"));
        assertEquals("/a.png", binary.getURLPath());
        // The structure group id " 12 " comes back trimmed to "12".
        assertEquals("12", binary.getStructureGroupId());
    }

    @Test
    public void itemLoadsCustomMetaOnceAndCountsItInItsSize() {
        // A dynamic proxy answers only the item id, publication id and item type; every other
        // method returns null.
        ItemMeta itemMeta = (ItemMeta) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ItemMeta.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getItemId": return 42;
                        case "getPublicationId": return 3;
                        case "getItemType": return 16;
                        default: return null;
                    }
                });
        ItemImpl item = new ItemImpl(itemMeta, loader) { };
        // The size is taken before loading, so the later difference isolates the loaded metadata.
        int sizeBefore = item.getObjectSize();

        assertSame(meta, item.getCustomMeta());
        assertSame(meta, item.getCustomMeta());
        assertEquals(1, calls.size());
        assertEquals("3", calls.get(0).get("PublicationId"));
        assertEquals("42", calls.get(0).get("ItemId"));
        assertEquals(sizeBefore + 10, item.getObjectSize());
        assertEquals(0, item.getMajorVersion());
    }
}
