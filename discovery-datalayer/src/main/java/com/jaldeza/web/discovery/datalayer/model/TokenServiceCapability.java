package com.jaldeza.web.discovery.datalayer.model;

import com.jaldeza.odata.api.edm.annotations.EdmEntity;
import com.jaldeza.odata.api.edm.annotations.EdmEntitySet;
import com.jaldeza.web.discovery.datalayer.annotations.ConfigItem;

/**
 * The token service that hands out OAuth tokens for the environment.
 */
@EdmEntity(namespace = EntitiesRegistry.NAMESPACE, key = "Id")
@EdmEntitySet(name = "TokenServiceCapabilities")
@ConfigItem(area = EntitiesRegistry.AREA)
public class TokenServiceCapability extends Capability {
}
