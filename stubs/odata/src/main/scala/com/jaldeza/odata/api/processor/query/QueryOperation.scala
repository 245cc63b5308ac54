/*
 * Stand-in for the OData framework classes of these names: only the members this project calls.
 */
package com.jaldeza.odata.api.processor.query

import scala.beans.BeanProperty
import scala.collection.JavaConverters._

/**
  * A node of a query tree, as parsed from an OData request.
  */
sealed trait QueryOperation {
  /**
    * The entity set the operation selects from: a select names its own, a join the one of its selected side,
    * any other operation the one of its source.
    */
  def entitySetName: String
}

/**
  * Selects the entities of an entity set, or the entity of a singleton when isEntitySet is false.
  */
class SelectOperation(val entitySetName: String, val isEntitySet: Boolean) extends QueryOperation {
  override def equals(other: Any): Boolean = other match {
    case that: SelectOperation => entitySetName == that.entitySetName && isEntitySet == that.isEntitySet
    case _ => false
  }

  override def hashCode: Int = entitySetName.hashCode

  override def toString: String = s"SelectOperation($entitySetName)"
}

object SelectOperation {
  def apply(entitySetName: String, isEntitySet: Boolean = true): SelectOperation =
    new SelectOperation(entitySetName, isEntitySet)

  def unapply(select: SelectOperation): Option[String] = Some(select.entitySetName)
}

/**
  * An operation on the result of another operation.
  */
sealed trait UnaryOperation extends QueryOperation {
  def source: QueryOperation

  override def entitySetName: String = source.entitySetName
}

/**
  * Selects the entity whose key properties (by EDM property name) have the given values.
  */
case class SelectByKeyOperation(source: QueryOperation, key: Map[String, Any]) extends UnaryOperation

case class SelectPropertiesOperation(source: QueryOperation, propertyNames: List[String]) extends UnaryOperation

case class CriteriaFilterOperation(source: QueryOperation, criteria: Criteria) extends UnaryOperation

/**
  * Loads the named navigation properties with the entities.
  */
case class ExpandOperation(source: QueryOperation, expandProperties: List[String]) extends UnaryOperation {
  def getExpandPropertiesAsJava: java.util.List[String] = expandProperties.asJava
}

case class LimitOperation(source: QueryOperation, count: Int) extends UnaryOperation

case class SkipOperation(source: QueryOperation, count: Int) extends UnaryOperation

case class OrderByOperation(source: QueryOperation, @BeanProperty orderByProperties: List[OrderByProperty])
  extends UnaryOperation

case class OrderByProperty(propertyName: String, @BeanProperty direction: OrderByDirection)

sealed trait OrderByDirection

case object Ascending extends OrderByDirection

case object Descending extends OrderByDirection

/**
  * Which side of a join is selected.
  */
sealed trait JoinSelect

case object JoinSelectLeft extends JoinSelect

case object JoinSelectRight extends JoinSelect

/**
  * Joins the right source to the left one through the left side property joinPropertyName.
  */
case class JoinOperation(@BeanProperty leftSource: QueryOperation, @BeanProperty rightSource: QueryOperation,
                         @BeanProperty joinPropertyName: String, joinSelect: JoinSelect, outerJoin: Boolean)
  extends QueryOperation {
  override def entitySetName: String =
    if (joinSelect == JoinSelectLeft) leftSource.entitySetName else rightSource.entitySetName
}

sealed trait Criteria {
  def and(other: Criteria): Criteria = AndCriteria(this, other)

  def or(other: Criteria): Criteria = OrCriteria(this, other)
}

case class AndCriteria(left: Criteria, right: Criteria) extends Criteria

case class OrCriteria(left: Criteria, right: Criteria) extends Criteria

case class ComparisonCriteria(operator: ComparisonOperator, left: CriteriaValue, right: CriteriaValue) extends Criteria

sealed trait ComparisonOperator

case object EqOperator extends ComparisonOperator

case object NeOperator extends ComparisonOperator

case object GtOperator extends ComparisonOperator

case object GeOperator extends ComparisonOperator

case object LtOperator extends ComparisonOperator

case object LeOperator extends ComparisonOperator

sealed trait CriteriaValue {
  def eq(other: CriteriaValue): Criteria = ComparisonCriteria(EqOperator, this, other)
}

/**
  * A property of the filtered entity, by EDM property name.
  */
case class PropertyCriteriaValue(propertyName: String) extends CriteriaValue

case class LiteralCriteriaValue(value: Any) extends CriteriaValue

/**
  * The entities a query strategy found.
  */
case class QueryResult(data: java.util.List[_])

object QueryResult {
  def from(data: java.util.List[_]): QueryResult = QueryResult(data)
}
