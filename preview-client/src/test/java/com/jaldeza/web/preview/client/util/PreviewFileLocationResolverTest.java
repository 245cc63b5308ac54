/*
 * Checks the paths PreviewFileLocationResolver builds for a presentation with publication 5,
 * component 42 and template 7. The default layout gives base/pub5/dcp/<type
 * folder>/dcp7_42<extension>, and a null base resolves to target/preview as an absolute path. With
 * isDefault off, the file sits directly in the base.
 */
package com.jaldeza.web.preview.client.util;

import static org.junit.Assert.assertEquals;

import com.tridion.dcp.ComponentPresentation;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

public class PreviewFileLocationResolverTest {

    private final ComponentPresentation presentation = new ComponentPresentation() {
        public int getPublicationId() { return 5; }
        public int getComponentId() { return 42; }
        public int getComponentTemplateId() { return 7; }
    };

    @Test
    public void defaultLayoutHasPublicationAndTypeFoldersAndTheFlatLayoutHasNone() throws Exception {
        PreviewFileLocationResolver resolver = PreviewFileLocationResolver.getInstance();
        assertEquals(new File("target/preview/pub5/dcp/html/dcp7_42.html").getAbsolutePath(),
                resolver.getFileLocation(presentation, ComponentPresentationTypeEnum.HTML_FRAGMENT, null));
        assertEquals("/srv/data/pub5/dcp/xml/dcp7_42.xml",
                resolver.getFileLocation(presentation, ComponentPresentationTypeEnum.XML_DOCUMENT, "/srv/data"));

        Field isDefault = PreviewFileLocationResolver.class.getDeclaredField("isDefault");
        isDefault.setAccessible(true);
        // isDefault is set by reflection on the shared instance and restored in finally, so later
        // callers get the default layout.
        isDefault.set(resolver, false);
        try {
            assertEquals("/srv/data/dcp7_42.xml",
                    resolver.getFileLocation(presentation, ComponentPresentationTypeEnum.XML_DOCUMENT, "/srv/data"));
        } finally {
            isDefault.set(resolver, true);
        }
    }
}
