/*
 * Fetches binary metadata from an OData V2 content service and maps it to BinaryData. Every
 * overload ends in the publicationId/binaryId/variantId method. The URI forms first parse a CMURI
 * into publication and item ids, and the forms without a variant pass an empty one. That method
 * builds a query, asks the shared content client for a BinaryContent entity, sets the variant id
 * and maps the result. An unparseable URI, a missing entity or a client runtime error each return
 * null instead of throwing.
 */
package com.jaldeza.web.api.dynamic;

import com.jaldeza.odata.client.api.ODataClientQuery;
import com.jaldeza.odata.client.api.exception.ODataClientRuntimeException;
import com.jaldeza.web.api.content.BinaryContentRetriever;
import com.jaldeza.web.content.client.impl.ContentClientProvider;
import com.jaldeza.web.content.client.impl.ODataV2ClientQuery;
import com.jaldeza.web.content.client.odata.v2.edm.BinaryContent;
import com.jaldeza.web.content.client.util.MapperFactory;
import com.jaldeza.web.content.util.BinaryVariantUtils;
import com.tridion.data.BinaryData;
import com.tridion.util.CMURI;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryContentRetrieverImpl implements BinaryContentRetriever {

    private static final Logger LOG = LoggerFactory.getLogger(BinaryContentRetrieverImpl.class);

    /**
     * Empty variant id; passing it requests the default binary, and the result carries it when no
     * variant was asked for.
     */
    private static final String EMPTY = "";

    @Override
    public BinaryData getBinary(final String binaryURI) {
        LOG.debug("Getting default binary for binaryURI={}.", binaryURI);
        try {
            CMURI parsedBinaryURI = new CMURI(binaryURI);
            // The URI's item id is used as the binary id.
            return getBinary(parsedBinaryURI.getPublicationId(), parsedBinaryURI.getItemId());
        } catch (ParseException e) {
            LOG.error("Unable to parse the given binaryURI.", e);
            return null;
        }
    }

    @Override
    public BinaryData getBinary(final String binaryURI, final String variantId) {
        LOG.debug("Getting binary for binaryURI={} and variantid={}.", binaryURI, variantId);
        try {
            CMURI parsedBinaryURI = new CMURI(binaryURI);
            return getBinary(parsedBinaryURI.getPublicationId(), parsedBinaryURI.getItemId(), variantId);
        } catch (ParseException e) {
            LOG.error("Unable to parse the given binaryURI.", e);
            return null;
        }
    }

    @Override
    public BinaryData getBinary(final int publicationId, final int binaryId) {
        LOG.debug("Getting default binary for publicationId={} and binaryId={}.", publicationId, binaryId);
        // Delegating with EMPTY turns this into the default-variant lookup.
        return getBinary(publicationId, binaryId, EMPTY);
    }

    @Override
    public BinaryData getBinary(final int publicationId, final int binaryId, final String variantId) {
        LOG.debug("Searching for binaryData for publicationId='{}', binaryId='{}', variantId='{}'.",
                                                                                    publicationId, binaryId, variantId);
        try {
            // StreamContent is sent as the string false. The variant id is denormalized and
            // encoded into its web-service form before it becomes a key parameter.
            ODataClientQuery query = new ODataV2ClientQuery.Builder()
                    .withEntityType(BinaryContent.class)
                    .withEntityParameterMap("PublicationId", "" + publicationId)
                    .withEntityParameterMap("BinaryId", "" + binaryId)
                    .withEntityParameterMap("VariantId",
                            BinaryVariantUtils.denormalizeAndEncodeWebServiceVariantId(variantId))
                    .withEntityParameterMap("StreamContent", Boolean.FALSE.toString())
                    .build();
            BinaryContent binaryContent = (BinaryContent) ContentClientProvider
                    .getInstance()
                    .getContentClient()
                    .getEntity(BinaryContent.class.getName(), query);
            // A missing entity is not treated as an error; callers get null, the same as on a
            // parse or client failure.
            if (binaryContent == null) {
                return null;
            }
            BinaryContent clonedBinaryContent = new BinaryContent(binaryContent);
            LOG.trace("BinaryContent for publicationId='{}', binaryId='{}', variantId='{}' is '{}'.",
                    publicationId, binaryId, variantId, binaryContent);
            // If the caller asked for an empty variant, the result gets EMPTY whatever the service
            // returned. Otherwise the service's variant id is decoded and normalized, reversing
            // the encoding applied in the query.
            String fixedVariantId =
                    com.tridion.util.BinaryVariantUtils.isEmptyVariantId(variantId) ?
                            EMPTY : BinaryVariantUtils.decodeAndNormalizeWebServiceVariantId(binaryContent.getVariantId());
            LOG.debug("Setting VariantId='{}' for binaryId='{}'", fixedVariantId, binaryId);
            clonedBinaryContent.setVariantId(fixedVariantId);
            return MapperFactory.mapBinaryData(clonedBinaryContent);
        } catch (ODataClientRuntimeException e) {
            LOG.error("BinaryDataResolver: Could not query by publicationId='{}', binaryId='{}', variantId='{}'",
                                                publicationId, binaryId, variantId, e);
            return null;
        }
    }

}
