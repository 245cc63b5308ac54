/*
 * Stand-in for the OData framework classes of these names: only the members this project calls.
 */
package com.jaldeza.odata.api.parser

import com.jaldeza.odata.api.ODataBadRequestException
import com.jaldeza.odata.api.edm.model.{EntityDataModel, EntityType}
import com.jaldeza.odata.util.edm.EntityDataModelUtil

/**
  * A request URI relative to the service root: its resource path, such as TokenServiceCapabilities('x'),
  * and its query options.
  */
case class ODataUri(resourcePath: String, queryOptions: Map[String, String] = Map.empty)

object ODataUriUtil {

  private val KeyedSegment = """([^(]+)\((.*)\)""".r

  private val NamedKeyPart = """\s*(\w+)\s*=\s*(.+?)\s*""".r

  /**
    * The entity a one-segment resource path with a key addresses, with only its key properties set.
    */
  def extractEntityWithKeys(uri: ODataUri, edm: EntityDataModel): Option[AnyRef] = uri.resourcePath match {
    case KeyedSegment(setName, keyText) if edm.getEntityContainer.getEntitySet(setName) != null =>
      val entityType = edm.getType(edm.getEntityContainer.getEntitySet(setName).getTypeName).asInstanceOf[EntityType]
      val entity = entityType.getJavaType.newInstance().asInstanceOf[AnyRef]
      for ((name, value) <- parseKey(keyText, entityType)) {
        val property = entityType.getStructuralProperty(name)
        EntityDataModelUtil.setPropertyValue(property, entity, toFieldType(value, property.getJavaField.getType))
      }
      Some(entity)
    case _ => None
  }

  /**
    * Parses a key predicate, 1 or 'x' for a single key or Name='x',Other=1, into values by EDM property name.
    */
  def parseKey(text: String, entityType: EntityType): Map[String, Any] = {
    val parts = splitOutsideQuotes(text, ',')
    if (parts.size == 1 && !parts.head.matches("""\s*\w+\s*=.*""")) {
      Map(entityType.getKey.get(0) -> parseLiteral(parts.head))
    } else {
      parts.map {
        case NamedKeyPart(name, value) => name -> parseLiteral(value)
        case part => throw new ODataBadRequestException("Invalid key: " + part)
      }.toMap
    }
  }

  /**
    * Parses a literal: 'text' (with '' for a quote), true, false, null or a number, as a BigDecimal.
    */
  def parseLiteral(text: String): Any = text.trim match {
    case t if t.length >= 2 && t.startsWith("'") && t.endsWith("'") => t.substring(1, t.length - 1).replace("''", "'")
    case "true" => true
    case "false" => false
    case "null" => null
    case t if t.matches("""-?\d+(\.\d+)?""") => BigDecimal(t)
    case t => throw new ODataBadRequestException("Invalid literal: " + t)
  }

  /**
    * Splits at the separator where it is not inside a quoted string.
    */
  def splitOutsideQuotes(text: String, separator: Char): List[String] = {
    val parts = List.newBuilder[String]
    val current = new StringBuilder
    var quoted = false
    for (c <- text) {
      if (c == '\'') quoted = !quoted
      if (c == separator && !quoted) {
        parts += current.toString
        current.clear()
      } else {
        current += c
      }
    }
    parts += current.toString
    parts.result()
  }

  private def toFieldType(value: Any, fieldType: Class[_]): Any = value match {
    case number: BigDecimal if fieldType == classOf[java.lang.Long] || fieldType == java.lang.Long.TYPE => number.toLongExact
    case number: BigDecimal if fieldType == classOf[Integer] || fieldType == Integer.TYPE => number.toIntExact
    case number: BigDecimal => number.bigDecimal
    case other => other
  }
}
