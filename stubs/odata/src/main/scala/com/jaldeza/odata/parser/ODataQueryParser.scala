/*
 * Stand-in for the OData framework's query option parser.
 */
package com.jaldeza.odata.parser

import com.jaldeza.odata.api.ODataBadRequestException
import com.jaldeza.odata.api.parser.ODataUriUtil
import com.jaldeza.odata.api.processor.query._

/**
  * Wraps a query tree in the operations of the OData query options: $filter innermost, then $orderby, $skip and
  * $top, and $expand outermost, so the expanded properties are those of the root operation.
  */
object ODataQueryParser {

  private val Token = """\s*('(?:[^']|'')*'|\(|\)|[^\s()]+)""".r

  private val Comparisons = Map[String, ComparisonOperator]("eq" -> EqOperator, "ne" -> NeOperator,
    "gt" -> GtOperator, "ge" -> GeOperator, "lt" -> LtOperator, "le" -> LeOperator)

  def applyQueryOptions(operation: QueryOperation, options: Map[String, String]): QueryOperation = {
    var result = operation
    options.get("$filter").foreach(filter => result = CriteriaFilterOperation(result, parseFilter(filter)))
    options.get("$orderby").foreach(orderBy => result = OrderByOperation(result, parseOrderBy(orderBy)))
    options.get("$skip").foreach(skip => result = SkipOperation(result, number(skip)))
    options.get("$top").foreach(top => result = LimitOperation(result, number(top)))
    if (expandedProperties(options).nonEmpty) result = ExpandOperation(result, expandedProperties(options))
    result
  }

  def expandedProperties(options: Map[String, String]): List[String] =
    options.get("$expand").toList.flatMap(_.split(",")).map(_.trim).filter(_.nonEmpty)

  private def number(text: String): Int = try text.trim.toInt catch {
    case _: NumberFormatException => throw new ODataBadRequestException("Not a number: " + text)
  }

  def parseOrderBy(text: String): List[OrderByProperty] = text.split(",").toList.map(_.trim.split("\\s+").toList match {
    case property :: Nil => OrderByProperty(property, Ascending)
    case property :: "asc" :: Nil => OrderByProperty(property, Ascending)
    case property :: "desc" :: Nil => OrderByProperty(property, Descending)
    case other => throw new ODataBadRequestException("Invalid $orderby: " + other.mkString(" "))
  })

  /**
    * Parses comparisons (eq ne gt ge lt le) of property paths and literals, joined by and / or (and binds
    * tighter) and grouped by parentheses.
    */
  def parseFilter(text: String): Criteria = {
    val tokens = Token.findAllMatchIn(text).map(_.group(1)).toList
    val (criteria, rest) = or(tokens)
    if (rest.nonEmpty) throw new ODataBadRequestException("Unexpected " + rest.head + " in $filter")
    criteria
  }

  private type Parsed = (Criteria, List[String])

  private def or(tokens: List[String]): Parsed = joined(and(tokens), "or", and, _ or _)

  private def and(tokens: List[String]): Parsed = joined(comparison(tokens), "and", comparison, _ and _)

  private def joined(first: Parsed, keyword: String, next: List[String] => Parsed,
                     join: (Criteria, Criteria) => Criteria): Parsed = first match {
    case (left, `keyword` :: rest) =>
      val (right, remaining) = next(rest)
      joined((join(left, right), remaining), keyword, next, join)
    case done => done
  }

  private def comparison(tokens: List[String]): Parsed = tokens match {
    case "(" :: rest => or(rest) match {
      case (criteria, ")" :: remaining) => (criteria, remaining)
      case _ => throw new ODataBadRequestException("Missing ) in $filter")
    }
    case left :: operator :: right :: rest if Comparisons.contains(operator) =>
      (ComparisonCriteria(Comparisons(operator), operand(left), operand(right)), rest)
    case _ => throw new ODataBadRequestException("Invalid $filter near " + tokens.mkString(" "))
  }

  private def operand(token: String): CriteriaValue =
    if (token.matches("""[A-Za-z_][\w/]*""") && !Set("true", "false", "null").contains(token)) PropertyCriteriaValue(token)
    else LiteralCriteriaValue(ODataUriUtil.parseLiteral(token))
}
