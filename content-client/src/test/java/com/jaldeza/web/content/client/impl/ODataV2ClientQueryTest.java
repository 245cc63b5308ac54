/*
 * Pins how ODataV2ClientQuery.Builder renders queries: the entity set name, the key predicate, the
 * $count segment, then $filter, $expand and extra parameters, all URL-encoded. It also checks
 * equality and that the cache key matches the query. Finally, it checks that a type without an
 * entity set or singleton annotation fails when the query is rendered.
 */
package com.jaldeza.web.content.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.jaldeza.odata.client.api.ODataClientQuery;
import com.jaldeza.odata.client.api.exception.ODataClientRuntimeException;
import com.jaldeza.web.content.client.odata.v2.edm.BinaryContent;

import java.util.Collections;

import org.junit.Test;

public class ODataV2ClientQueryTest {

    @Test
    public void rendersKeyCountFilterExpandAndQueryParametersInOrder() {
        // Expand is set before filter here, yet filter renders first, so the output order is fixed
        // by the builder and not by the order of the calls.
        ODataClientQuery query = new ODataV2ClientQuery.Builder()
                .withEntityType(BinaryContent.class)
                .withEntityParameterMap("PublicationId", "5")
                .withEntityParameterMap("BinaryId", "7")
                .withCountQuery(true)
                .addQueryParameters(Collections.singletonMap("$top", "1 0"))
                .withExpandParameters("A")
                .withExpandParameters("B")
                .withFilteringParameter("Name eq 'x'")
                .build();

        // The key (PublicationId=5,BinaryId=7) is encoded as %28, %3D, %2C and %29, and the two
        // expands are joined by %2C. Spaces become + and quotes become %27, as in form encoding.
        assertEquals("BinaryContents%28PublicationId%3D5%2CBinaryId%3D7%29/$count?$filter=Name+eq+%27x%27&$expand=A%2CB&$top=1+0",
                query.getQuery());
        // The cache key is exactly the rendered query, so equal query strings share a cache entry.
        assertEquals(query.getQuery(), query.getCacheKey());
        // A count query reports Integer as its entity type, not BinaryContent.
        assertEquals(Integer.class, query.getEntityType());
    }

    @Test
    public void aPlainQueryIsTheEntitySetName() {
        ODataClientQuery query = new ODataV2ClientQuery.Builder().withEntityType(BinaryContent.class).build();
        assertEquals("BinaryContents", query.getQuery());
        assertEquals(BinaryContent.class, query.getEntityType());
    }

    @Test
    public void queriesDifferingInCountOrQueryOptionsAreNotEqual() {
        ODataClientQuery plain = new ODataV2ClientQuery.Builder().withEntityType(BinaryContent.class).build();
        assertEquals(plain, new ODataV2ClientQuery.Builder().withEntityType(BinaryContent.class).build());
        // The count flag and the extra parameters both take part in equals.
        assertNotEquals(plain, new ODataV2ClientQuery.Builder().withEntityType(BinaryContent.class)
                .withCountQuery(true).build());
        assertNotEquals(plain, new ODataV2ClientQuery.Builder().withEntityType(BinaryContent.class)
                .addQueryParameters(Collections.singletonMap("$top", "1")).build());
    }

    @Test(expected = ODataClientRuntimeException.class)
    public void aTypeWithoutEntitySetOrSingletonHasNoQuery() {
        // build() succeeds for String; only getQuery throws.
        new ODataV2ClientQuery.Builder().withEntityType(String.class).build().getQuery();
    }
}
