/*
 * Abstract base for Tridion Item metadata objects, built from a storage ItemMeta and an optional
 * data loader. The constructor copies the item's ids, title, author (taken from the trustee),
 * versions and dates; categories and custom meta are not filled there. getCustomMeta loads custom
 * metadata once through the loader and caches it, while setCustomMeta stores a value and
 * suppresses that load. getObjectSize estimates memory from a fixed base plus the title, author,
 * categories and any loaded custom meta.
 */
package com.jaldeza.web.model;

import com.jaldeza.web.util.ContentClientDataLoader;
import com.tridion.meta.Category;
import com.tridion.meta.CustomMeta;
import com.tridion.meta.Item;
import com.tridion.storage.ItemMeta;
import com.tridion.util.ObjectSize;
import com.tridion.util.ObjectSizeProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ItemImpl implements Item, ObjectSizeProvider {
	private static final Logger LOG = LoggerFactory.getLogger(ItemImpl.class);

    private int id;

	private int type;

	private int publicationId;

	/**
	 * Left at 0 when ItemMeta has no owning publication.
	 */
	private int owningPublicationId;

	/**
	 * Major version of the item
	 */
	private int majorVersion;

	/**
	 * Minor version of the item
	 */
	private int minorVersion;

	/**
	 * Title of the item
	 */
	private String title;

	/**
	 * Date at which the item was last modified
	 */
	private Date modificationDate;

    /**
     * Copied as given from ItemMeta; no default is substituted here, unlike for the version
     * numbers and the owning publication.
     */
    private Date initialPublicationDate;

	/**
	 * Date at which the item has last been published
	 */
	private Date lastPublicationDate;

	/**
	 * Date at which the item has been created
	 */
	private Date creationDate;

	/**
	 * Category associated with the item
	 */
    private Category[] categories;

    private String author;

    private CustomMeta customMeta;

	/**
	 * Stays true until getCustomMeta has asked the loader once or setCustomMeta has been called;
	 * afterwards the cached customMeta is returned, even if it is null.
	 */
	private boolean loadCustomMetas = true;

    /**
	 * Data loader for any possible deferred lazy field population
	 */
	private transient ContentClientDataLoader dataLoader;

    /**
     * Base size for the fixed fields in getObjectSize, before strings, categories and custom meta
     * are added.
     */
    private static final int OBJ_SIZE_INITIAL_VALUE = 164;

	private static final int OBJ_SIZE_CATEGORY_ADDON = 16;

	/**
	 * Per-element cost of the categories array: three categories add 16 + 3 * 4 = 28, plus each
	 * category's own size.
	 */
	private static final int OBJ_SIZE_CATEGORY_LENGTH_MULTIPLIER = 4;

	protected ItemImpl(ItemMeta itemMeta, ContentClientDataLoader dataLoader) {
		this.id = itemMeta.getItemId();
		this.type = itemMeta.getItemType();
		this.publicationId = itemMeta.getPublicationId();
		this.title = itemMeta.getTitle();
		this.author = itemMeta.getTrustee();
		// The boxed values from ItemMeta are unboxed here, so null is replaced by 0 to avoid a
		// NullPointerException.
		this.owningPublicationId = itemMeta.getOwningPublication() == null ? 0 : itemMeta.getOwningPublication();
		this.majorVersion = itemMeta.getMajorVersion() == null ? 0 : itemMeta.getMajorVersion();
		this.minorVersion = itemMeta.getMinorVersion() == null ? 0 : itemMeta.getMinorVersion();
		this.modificationDate = itemMeta.getModificationDate();
		this.initialPublicationDate = itemMeta.getInitialPublishDate();
		this.lastPublicationDate = itemMeta.getLastPublishDate();
		this.creationDate = itemMeta.getCreationDate();

		this.dataLoader = dataLoader;
	}

	/**
	 * Leaves every field at its default and dataLoader null, so getCustomMeta logs an error and
	 * returns null until setDataLoader or setCustomMeta is called.
	 */
	protected ItemImpl() {
	}

	@Override
    public int getObjectSize() {
		int size = OBJ_SIZE_INITIAL_VALUE + ObjectSize.sizeofString(title) + ObjectSize.sizeofString(author);
		// Categories are only set through setCategories; until then they add nothing to the size.
		if (categories != null) {
			size = size + OBJ_SIZE_CATEGORY_ADDON + (categories.length * OBJ_SIZE_CATEGORY_LENGTH_MULTIPLIER);
			for (Category category: categories) {
				size += category.getObjectSize();
			}
		}

		// Custom meta counts toward the size only once it has been loaded or set.
		if (customMeta != null) {
			size += customMeta.getObjectSize();
		}
		return size;
    }

	@Override
	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	@Override
	public int getType() {
		return type;
	}

	public void setType(final int type) {
		this.type = type;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	@Override
	public int getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(final int minorVersion) {
		this.minorVersion = minorVersion;
	}

	@Override
	public int getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(final int majorVersion) {
		this.majorVersion = majorVersion;
	}

	@Override
	public Date getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(final Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	@Override
	public Date getInitialPublicationDate() {
		return initialPublicationDate;
	}

	public void setInitialPublicationDate(final Date initialPublicationDate) {
		this.initialPublicationDate = initialPublicationDate;
	}

	@Override
	public Date getLastPublicationDate() {
		return lastPublicationDate;
	}

	public void setLastPublicationDate(final Date lastPublicationDate) {
		this.lastPublicationDate = lastPublicationDate;
	}

	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	@Override
	public int getPublicationId() {
		return publicationId;
	}

	public void setPublicationId(final int publicationId) {
		this.publicationId = publicationId;
	}

	@Override
	public int getOwningPublicationId() {
		return owningPublicationId;
	}

	public void setOwningPublicationId(final int owningPublicationId) {
		this.owningPublicationId = owningPublicationId;
	}

	@Override
	public Category[] getCategories() {
		return categories;
	}

	public void setCategories(final Category[] categories) {
		this.categories = categories;
	}

	@Override
    public void setAuthor(String author) {
        this.author = author;
    }

	@Override
	public String getAuthor() {
		return this.author;
    }

	@Override
	public CustomMeta getCustomMeta() {
		if (loadCustomMetas) {
			// Returns null but leaves the flag set, so a later call made after setDataLoader can
			// still load.
			if (dataLoader == null) {
				LOG.error("Could not load custom meta as Data loader is not set.");
				return null;
			}

			Map<String, String> properties = new HashMap<>();
			properties.put("PublicationId", "" + getPublicationId());
			properties.put("ItemId", "" + getId());

			// The loader is asked for the CustomMeta field keyed by publication id and item id,
			// both passed as decimal strings.
			this.customMeta = (CustomMeta) dataLoader.loadField("CustomMeta", properties);
			loadCustomMetas = false;
		}

		return customMeta;
	}

	/**
	 * Marks the value as loaded, so getCustomMeta will not overwrite it from the loader; passing
	 * null makes getCustomMeta return null.
	 */
	public void setCustomMeta(CustomMeta customMeta) {
		this.customMeta = customMeta;
		this.loadCustomMetas = false;
	}

	/**
	 * Retrieve the data loader for any possible deferred lazy field population
	 * @return Data loader to be used
	 */
	@SuppressWarnings("WeakerAccess")
	public ContentClientDataLoader getDataLoader() {
		return this.dataLoader;
	}

	/**
	 * Set the data loader for any possible deferred lazy field population
	 * @param dataLoader Data loader to be used
	 */
	@SuppressWarnings("WeakerAccess")
	public void setDataLoader(ContentClientDataLoader dataLoader) {
		this.dataLoader = dataLoader;
	}
}
