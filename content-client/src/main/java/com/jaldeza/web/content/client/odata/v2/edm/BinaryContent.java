/*
 * Holds one binary content record as an OData entity whose key combines namespace, publication,
 * binary, variant and content path, exposed through the "BinaryContents" entity set. Value
 * equality over all five fields lets instances serve as map or cache keys.
 */
package com.jaldeza.web.content.client.odata.v2.edm;

import com.jaldeza.odata.api.edm.annotations.EdmEntity;
import com.jaldeza.odata.api.edm.annotations.EdmEntitySet;
import com.jaldeza.odata.api.edm.annotations.EdmProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * EDM entity that represents binary content.
 */
@EdmEntity(name = "BinaryContent", namespace = "Tridion.ContentDelivery", key = "namespaceId,publicationId,binaryId,variantId,binaryContentPath")
@EdmEntitySet(name = "BinaryContents")
public class BinaryContent implements Serializable {

    /**
     * nullable = false matches the primitive int, which reads 0 until a value is set.
     */
    @EdmProperty(name = "NamespaceId", nullable = false)
    private int namespaceId;

    @EdmProperty(name = "PublicationId", nullable = false)
    private int publicationId;

    @EdmProperty(name = "BinaryId", nullable = false)
    private int binaryId;

    /**
     * Variant and path are nullable strings; equals and hashCode go through Objects helpers, so
     * two nulls compare equal.
     */
    @EdmProperty(name = "VariantId")
    private String variantId;

    @EdmProperty(name = "BinaryContentPath")
    private String binaryContentPath;


    /**
     * Leaves all ids at 0 and both strings null until the setters run.
     */
    public BinaryContent() {

    }

    /**
     * Copies field by field; later setter calls on either object do not affect the other, and a
     * null argument throws NullPointerException.
     */
    public BinaryContent(BinaryContent binaryContent) {
        this.namespaceId = binaryContent.namespaceId;
        this.publicationId = binaryContent.publicationId;
        this.binaryId = binaryContent.binaryId;
        this.variantId = binaryContent.variantId;
        this.binaryContentPath = binaryContent.binaryContentPath;
    }

    public int getNamespaceId() {
        return namespaceId;
    }

    public void setNamespaceId(int namespaceId) {
        this.namespaceId = namespaceId;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    public int getBinaryId() {
        return binaryId;
    }

    public void setBinaryId(int binaryId) {
        this.binaryId = binaryId;
    }

    public String getVariantId() {
        return variantId;
    }

    public void setVariantId(String variantId) {
        this.variantId = variantId;
    }

    public String getBinaryContentPath() {
        return binaryContentPath;
    }

    public void setBinaryContentPath(String binaryContentPath) {
        this.binaryContentPath = binaryContentPath;
    }

    /**
     * Requires the exact same class, so a subclass instance is never equal to a BinaryContent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BinaryContent that = (BinaryContent) o;
        return namespaceId == that.namespaceId && publicationId == that.publicationId && binaryId == that.binaryId
                && Objects.equals(variantId, that.variantId)
                && Objects.equals(binaryContentPath, that.binaryContentPath);
    }

    /**
     * Hashes the same five fields that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(namespaceId, publicationId, binaryId, variantId, binaryContentPath);
    }

    @Override
    public String toString() {
        return "BinaryContent{" + "namespaceId=" + namespaceId + ", publicationId=" + publicationId + ", binaryId="
                + binaryId + ", variantId='" + variantId + '\'' + ", binaryContentPath='" + binaryContentPath + '\''
                + '}';
    }
}
