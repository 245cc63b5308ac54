/*
 * Stand-in for the OData framework classes of these names: only the members this project calls.
 */
package com.jaldeza.odata.api.service

import com.jaldeza.odata.api.edm.model.EntityDataModel

import scala.beans.BeanProperty

/**
  * What a data source provider needs to know of the request it serves.
  */
case class ODataRequestContext(@BeanProperty entityDataModel: EntityDataModel)
