package com.jaldeza.web.content.client.util;

import com.jaldeza.web.content.client.impl.ContentClientProvider;
import com.jaldeza.web.content.client.odata.v2.edm.BinaryContent;
import com.tridion.data.BinaryData;

/**
 * Maps OData entities of the content service to the delivery API types.
 */
public final class MapperFactory {

    private MapperFactory() {
    }

    /**
     * @return the binary's ids and variant, with the bytes read from the service at its BinaryContentPath
     */
    public static BinaryData mapBinaryData(BinaryContent binaryContent) {
        byte[] bytes = ContentClientProvider.getInstance().getContentClient().getBinary(binaryContent.getBinaryContentPath());
        return new BinaryData(binaryContent.getPublicationId(), binaryContent.getBinaryId(),
                binaryContent.getVariantId(), bytes);
    }
}
