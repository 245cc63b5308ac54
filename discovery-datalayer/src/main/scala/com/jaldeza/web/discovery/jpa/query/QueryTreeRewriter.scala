package com.jaldeza.web.discovery.jpa.query

import com.jaldeza.odata.api.processor.query.ComparisonCriteria
import com.jaldeza.odata.api.processor.query.ComparisonOperator
import com.jaldeza.odata.api.processor.query.Criteria
import com.jaldeza.odata.api.processor.query.CriteriaFilterOperation
import com.jaldeza.odata.api.processor.query.JoinOperation
import com.jaldeza.odata.api.processor.query.JoinSelect
import com.jaldeza.odata.api.processor.query.JoinSelectLeft
import com.jaldeza.odata.api.processor.query.LiteralCriteriaValue
import com.jaldeza.odata.api.processor.query.PropertyCriteriaValue
import com.jaldeza.odata.api.processor.query.QueryOperation
import com.jaldeza.odata.api.processor.query.SelectOperation
import org.kiama.rewriting.Rewriter._

import scala.collection.immutable.Seq

trait QueryTreeRewriter {

  val rewriteContext: QueryRewriteContext

  def rewriteTree(query: QueryOperation): QueryOperation

  def buildIDCriteria: PartialFunction[(String, Any), Criteria] = {
    // Only a key spelled "id", in any letter case, yields criteria; the property name keeps the
    // caller's casing.
    case (key, value) if key.equalsIgnoreCase("id") => PropertyCriteriaValue(key) eq LiteralCriteriaValue(value)
  }

  def buildPropertySelectCriteria(name: String, existingCritera: Criteria): Criteria = {
    existingCritera and QueryTreeRewriter.fieldEq(name)
  }

  /**
   * Builds a JavaType literal criteria
   */
  def javaTypeLiteralCriteria(odataEntityName: String): LiteralCriteriaValue = {
    LiteralCriteriaValue(javaType(odataEntityName))
  }

  /**
   * Returns the underlying java type of the oData entity name passed
   */
  def javaType(odataEntityName: String): String = {
    rewriteContext.getQualifiedTypeName(odataEntityName)
  }

  /**
   * Finds entity sets for a request
   *
   */
  def selectedEntities(op: QueryOperation): Seq[String] = {
    val selectList = Seq.newBuilder[String]

    alltd(query[QueryOperation] {
      case select: SelectOperation =>
        selectList += select.entitySetName
    })(op)

    selectList.result()
  }

  /**
   * Find the entity being selected, this wil be the root of the operation
   */
  def selectEntity(op: QueryOperation): String = {
    // Throws NoSuchElementException when no SelectOperation was collected from the tree.
    selectedEntities(op).head
  }

  /**
   * Looks up the java name of the property on a select by key operation
   */
  def props(selectByKeyTree: QueryOperation, propertyName: String): (String, Boolean) = {
    // The boolean in the result is always false, as javaPropertyName never sets it.
    rewriteContext.javaPropertyName(selectEntity(selectByKeyTree), propertyName)
  }

  def buildKeyCriteria(idMap: Map[String, Any], existingCritera: Criteria): Criteria = {
    (idMap.toList collect buildIDCriteria).foldLeft(existingCritera) {
      case (criteria, newCriteria) => criteria and newCriteria
    }
  }
}

object QueryTreeRewriter {
  val ComplexTypeName = "ConfigurationItems"
  val PrimitiveTypeName = "ConfigurationValues"
  val ValuePropertyName = "Values"
  val UsingPropertyName = "Using"
  val UsedByPropertyName = "UsedBy"
  /**
   * Every join built through leftJoin passes this flag, so all joins created by this object are
   * left joins.
   */
  val isLeftJoin = true

  /**
   * Turns a join operation into a left join selecting the given part of the join
   */
  def joinOperation(joinOp: JoinOperation, joinSelect: JoinSelect ): QueryOperation = {
    // Keeps the sources and join property of joinOp; only the selected side changes, and the
    // result is always a left join.
    leftJoin(joinOp.getLeftSource, joinOp.getRightSource, joinOp.getJoinPropertyName, joinSelect)
  }

  /**
   * Create a left join operation
   */
  def leftJoin(selectedType: QueryOperation, otherType: QueryOperation, joinOn: String): QueryOperation = {
    // Defaults to selecting the left side of the join.
    leftJoin(selectedType, otherType, joinOn, JoinSelectLeft)
  }

  /**
   * Create a left join operation selecting a part of the join (Left or Right)
   */
  def leftJoin(selectedType: QueryOperation, otherType: QueryOperation, joinOn: String, joinSelect: JoinSelect): QueryOperation = {
    JoinOperation(selectedType, otherType, joinOn, joinSelect, isLeftJoin)
  }

  /**
   * Criteria entity is of type specified
   */
  def typeOf(typeName: String): Criteria = {
    PropertyCriteriaValue("Type") eq LiteralCriteriaValue(typeName)
  }

  /**
   * Criteria where the field name must match the parameter
   */
  def fieldEq(fieldName: String): Criteria = {
    PropertyCriteriaValue("Name") eq LiteralCriteriaValue(fieldName)
  }

  /**
   * Criteria where the field name is empty. i.e. The root entity
   */
  def isRootEntity(fieldName: String): Criteria = {
    // The parameter is ignored; the root entity is the one whose Name is the empty string.
    PropertyCriteriaValue("Name") eq LiteralCriteriaValue("")
  }

  /**
   * Criteria where the name must match the key passed
   */
  def keyEq(key: String): Criteria = {
    PropertyCriteriaValue("Name") eq LiteralCriteriaValue(key)
  }

  /**
   * Builds a filter operation using the criteria given
   */
  def filterOn(s: QueryOperation)(c: Criteria): QueryOperation = CriteriaFilterOperation(s, c)

  /**
   * Selects entities of the supplied entity set
   */
  def from(e: String): QueryOperation =
    SelectOperation(e, true)

  /**
   * Create criteria for the value property
   */
  def valueIs[T](op: ComparisonOperator, value: T): ComparisonCriteria = {
    ComparisonCriteria(op, PropertyCriteriaValue("Value"), LiteralCriteriaValue(value))
  }
}
