/*
 * Stand-in for the OData framework classes of these names: only the members this project calls.
 */
package com.jaldeza.odata.api.parser

/**
  * The type of the result of a request: an EDM type name, and whether it is a collection of it.
  */
case class TargetType(typeName: String, isCollection: Boolean)
