/*
 * Rewrites a query tree so that literals in filter comparisons carry the Java type of the property
 * they are compared with. process passes the tree to transformToTypedCriteria, which finds filter
 * operations top-down and takes an entity set name from each filter's source. typedCriteria then
 * looks up each compared property's OData type through typeOf and converts the literal to that
 * type's Java class.
 */
package com.jaldeza.web.discovery.jpa.query.processors

import com.jaldeza.odata.api.edm.model.{EntityDataModel, Type}
import com.jaldeza.odata.api.processor.query._
import com.jaldeza.web.discovery.datalayer.utils.ObjectConversionUtil
import com.jaldeza.web.discovery.jpa.query.{QueryRewriteContext, ScalaConversionUtil}
import org.kiama.rewriting.Rewriter._
import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

/**
  * Converts literal values in query comparison criteria to proper type (Java instances),
  * for instance value may be recognized as a String, but actual property may be of type Integer,
  * as type information isn't part of the query.
  */
@Component
@Order(10)
class QueryParametersPreProcessor extends QueryPreProcessor {

  import QueryParametersPreProcessor._

  /**
   * Only comparisons with the property on the left and the literal on the right match; other
   * criteria stay as they are, though their children are still searched.
   */
  private def typedCriteria(criteria: Criteria, selectedEntitySetName: String,
                            edm: EntityDataModel): Criteria = {
    // Lazy so the strategy can name the rule declared after it; alltd stops descending below a
    // node once the rule has matched there.
    lazy val visitAllCriteria = alltd("visitAllCriteria", convertCriteria)

    lazy val convertCriteria = ruleWithName[Criteria]("convertCriteria", {
      case ComparisonCriteria(op, value@PropertyCriteriaValue(propName), LiteralCriteriaValue(literalValue)) =>
        val odataTypeInfo = typeOf(selectedEntitySetName, propName, edm)
        // E.g. a literal read as a String and compared with an Integer-typed property goes to the
        // converter with Integer as its target class.
        val typedValue = ObjectConversionUtil.convert(ScalaConversionUtil.toJava(literalValue), odataTypeInfo.getJavaType())
        ComparisonCriteria(op, value, LiteralCriteriaValue(typedValue))
    })

    rewrite(visitAllCriteria)(criteria)
  }

  private def selectedEntitySet(op: QueryOperation): String = {
    lazy val traverseStrategy = alltd("traverseStrategy", getSelectedEntitySet)

    lazy val getSelectedEntitySet = ruleWithName[QueryOperation]("getSelectedEntitySet", {
      case s: SelectOperation => s
    })

    rewrite(traverseStrategy)(op).entitySetName
  }

  private def transformToTypedCriteria(op: QueryOperation, edm: EntityDataModel): QueryOperation = {
    // alltd rewrites the highest filter on each path and does not visit nodes beneath a filter it
    // has rebuilt.
    lazy val dfsCriteriaFilterOperation = alltd("dfsCriteriaFilterOperation", rewriteLiteralValue)

    lazy val rewriteLiteralValue = ruleWithName[QueryOperation]("rewriteLiteralValue", {
      case CriteriaFilterOperation(source: QueryOperation, criteria: Criteria) =>
        val selectedEntitySetName = selectedEntitySet(source)
        val modifiedCriteria = typedCriteria(criteria, selectedEntitySetName, edm)
        CriteriaFilterOperation(source, modifiedCriteria)
    })

    rewrite(dfsCriteriaFilterOperation)(op)
  }

  override def process(context: PreProcessingContext): PreProcessingContext = {
    PreProcessingContext(context, transformToTypedCriteria(context.modifiedAST, context.entityDataModel))
  }
}

object QueryParametersPreProcessor {

  /**
   * A new QueryRewriteContext is built from the model on each lookup.
   */
  def typeOf(entitySetName: String, propertyName: String, edm: EntityDataModel): Type = {
    QueryRewriteContext(edm).propertyOdataType(entitySetName, propertyName)
  }

}
