/*
 * Stand-in for the OData framework classes of these names: only the members this project calls.
 */
package com.jaldeza.odata.api.processor.link

import com.jaldeza.odata.api.edm.model.{EntityType, NavigationProperty}

/**
  * A link from an entity, through one of its navigation properties, to another entity. The key maps are keyed
  * by the key fields' Java names.
  */
case class ODataLink(fromEntityType: EntityType, fromEntityKey: Map[String, Any],
                     fromNavigationProperty: NavigationProperty, toEntityKey: Map[String, Any])
