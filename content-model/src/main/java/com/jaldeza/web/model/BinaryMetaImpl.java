/*
 * Holds metadata for a published binary and implements Tridion's BinaryMeta and
 * ObjectSizeProvider. The item id, publication id and variant id are read from the TCDURI passed
 * in, so that uri must be non-null for those getters and for toString. Custom metadata is fetched
 * lazily: the first getCustomMeta call made with a data loader set asks the loader for the
 * CustomMeta field and caches the result. The dataLoader field is transient, so a deserialized
 * instance needs setDataLoader before that first call.
 */
package com.jaldeza.web.model;

import com.jaldeza.web.util.ContentClientDataLoader;
import com.tridion.meta.BinaryMeta;
import com.tridion.meta.CustomMeta;
import com.tridion.util.ObjectSize;
import com.tridion.util.ObjectSizeProvider;
import com.tridion.util.StringUtils;
import com.tridion.util.TCDURI;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryMetaImpl implements BinaryMeta, ObjectSizeProvider {
	private static final Logger LOG = LoggerFactory.getLogger(BinaryMetaImpl.class);

	/**
	 * Fixed base estimate in getObjectSize for the non-string fields; the sizes of the strings and
	 * the uri are added on top.
	 */
	private static final int OBJ_SIZE_INITIAL_VALUE = 33;

	private String type;

	private TCDURI uri;

	private String path;

	private String urlPath;

	private boolean isComponent;

	private String description;

	private String structureGroupId;

	private CustomMeta customMeta;

	/**
	 * Stays true until a load has been attempted; after that, getCustomMeta returns the cached
	 * value, even a null one, without calling the loader again.
	 */
	private boolean loadCustomMetas = true;

	private transient ContentClientDataLoader dataLoader;

	public BinaryMetaImpl(TCDURI uri, String structureGroupId, String type, String path, String description,
						  boolean isComponent, String urlPath, ContentClientDataLoader dataLoader) {
		this.uri = uri;
		this.type = type;
		this.path = path;
		this.description = description;
		this.isComponent = isComponent;
		this.urlPath = urlPath;
		this.structureGroupId = StringUtils.normalizeString(structureGroupId);
		this.dataLoader = dataLoader;
	}

	@Override
	public int getObjectSize() {
		int size = OBJ_SIZE_INITIAL_VALUE + ObjectSize.sizeofString(type) + ObjectSize.sizeofString(path) +
				ObjectSize.sizeofString(urlPath) + ObjectSize.sizeofString(description) +
				ObjectSize.sizeofString(structureGroupId);
		if (uri != null) {
			size += uri.getObjectSize();
		}

		return size;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public TCDURI getURI() {
		return uri;
	}

	@Override
	public String getStructureGroupId() {
		return structureGroupId;
	}

	@Override
	public long getId() {
		return uri.getItemId();
	}

	@Override
	public int getPublicationId() {
		return uri.getPublicationId();

	}

	@Override
	public String getVariantId() {
		return uri.getVariantId();
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getURLPath() {
		// Falls back to the storage path when no URL path was given.
		return (urlPath == null) ? path : this.urlPath;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isComponent() {
		return isComponent;
	}

	@Override
	public String toString() {
		return "[BinaryMeta " + uri.toString() + ", " + type + ", " + path + ", " + urlPath + "]";
	}

	@Override
	public CustomMeta getCustomMeta() {
		if (loadCustomMetas) {
			// Returns null without clearing the flag, so a later call made after setDataLoader can
			// still load.
			if (dataLoader == null) {
				LOG.error("Could not load custom meta as Data loader is not set.");
				return null;
			}

			Map<String, String> params = new HashMap<>();
			params.put("PublicationId", "" + getPublicationId());
			params.put("ItemId", "" + getId());

			this.customMeta = (CustomMeta) dataLoader.loadField("CustomMeta", Collections.unmodifiableMap(params));
			loadCustomMetas = false;
		}

		return customMeta;
	}

	/**
	 * Set the data loader for any possible deferred lazy field population.
	 *
	 * @param dataLoader Data loader to be used
	 */
	@SuppressWarnings("WeakerAccess")
	public void setDataLoader(ContentClientDataLoader dataLoader) {
		this.dataLoader = dataLoader;
	}
}
