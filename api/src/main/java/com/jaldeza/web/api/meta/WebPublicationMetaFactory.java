package com.jaldeza.web.api.meta;

import com.tridion.broker.StorageException;
import com.tridion.meta.PublicationMeta;

/**
 * Provides access to the Content Delivery publications meta information.
 *
 */
public interface WebPublicationMetaFactory {

    /**
     * Get the meta information for a specific publication.
     *
     * @param id publication identifier
     * @return the publications meta information
     * @throws StorageException when the meta information cannot be retrieved
     */
    PublicationMeta getMeta(int id) throws StorageException;

    /**
     * Get the meta information for a specific publication.
     *
     * @param id publication identifier
     * @return the publications meta information
     * @throws com.tridion.broker.StorageException when the meta information cannot be retrieved
     */
    PublicationMeta getMeta(String id) throws StorageException;

    /**
     * Get all the meta information for all publications with the title.
     *
     * @param title name of the publication
     * @return the publications meta information
     * @throws com.tridion.broker.StorageException when the meta information cannot be retrieved
     */
    PublicationMeta[] getMetaByTitle(String title) throws StorageException;

    /**
     * Get all the meta information for all publications with the given key.
     *
     * @param id publication key
     * @return the publications meta information
     * @throws com.tridion.broker.StorageException when the meta information cannot be retrieved
     */
    PublicationMeta[] getMetaByKey(String id) throws StorageException;

    /**
     * Get all the meta information for all publications identified by its static and dynamic
     * publicationpath.
     *
     * @param publicationpath publication path of the publication
     * @return the publications meta information
     * @throws com.tridion.broker.StorageException when the meta information cannot be retrieved
     */
    PublicationMeta[] getMetaByPublicationPath(String publicationpath) throws StorageException;

    /**
     * Get all the meta information for all publications identified by its static and dynamic
     * publication root.
     *
     * @param url url name of the publication
     * @return the publications meta information
     * @throws com.tridion.broker.StorageException when the meta information cannot be retrieved
     */
    PublicationMeta[] getMetaByPublicationUrl(String url) throws StorageException;

    /**
     * Get all the meta information for all publications identified by its static and dynamic
     * multimediapath.
     *
     * @param multimediapath multimedia path of the publication
     * @return the publications meta information
     * @throws com.tridion.broker.StorageException when the meta information cannot be retrieved
     */
    PublicationMeta[] getMetaByMultimediaPath(String multimediapath) throws StorageException;

    /**
     * Get all the meta information for all publications identified by its static and dynamic
     * multimedia root.
     *
     * @param url multimedia url of the publication
     * @return the publications meta information
     * @throws com.tridion.broker.StorageException when the meta information cannot be retrieved
     */
    PublicationMeta[] getMetaByMultimediaUrl(String url) throws StorageException;


    /**
     * Get all the meta information available for all web publications.
     *
     * @return the publications meta information
     * @throws com.tridion.broker.StorageException when the meta information cannot be retrieved
     */
    PublicationMeta[] getAllMeta() throws StorageException;

}
