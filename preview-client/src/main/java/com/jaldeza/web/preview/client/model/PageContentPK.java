/*
 * Immutable composite key pairing a page id with a publication id, compared by value so that it
 * can be used as a key in hash-based collections.
 */
package com.jaldeza.web.preview.client.model;

import java.io.Serializable;

/**
 * The Primary key for PageContent entity
 */
public class PageContentPK implements Serializable {

    /**
     * Should be a prime number, so generated hashCode have more aggressive spread
     */
    private static final int PRIME_NUMBER = 31;

    private final int pageId;

    private final int publicationId;

    public PageContentPK(int pageId, int publicationId) {
        this.pageId = pageId;
        this.publicationId = publicationId;
    }

    public int getPageId() {
        return pageId;
    }

    public int getPublicationId() {
        return publicationId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PageContentPK that = (PageContentPK) o;
        //noinspection SimplifiableIfStatement
        if (pageId != that.pageId) {
            return false;
        }
        return publicationId == that.publicationId;

    }

    @Override
    public int hashCode() {
        int result = pageId;
        // The order of the ids matters: pageId 5 and publicationId 2 give 31*5+2 = 157, while the
        // swapped pair gives 31*2+5 = 67.
        result = PRIME_NUMBER * result + publicationId;
        return result;
    }
}
