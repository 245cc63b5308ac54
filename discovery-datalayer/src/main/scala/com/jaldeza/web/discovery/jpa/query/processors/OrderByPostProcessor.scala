/*
 * Sorts a query's in-memory results to match the order-by clause of the original OData AST.
 * process finds the last OrderByOperation, takes the entity set name of the last SelectOperation
 * beneath it, and maps the OData property names to Java field names through the rewrite context.
 * It then sorts by the first of those fields and returns a new context that keeps the ASTs. If the
 * AST has no order-by, the context is returned unchanged.
 */
package com.jaldeza.web.discovery.jpa.query.processors

import com.jaldeza.odata.api.ODataSystemException
import com.jaldeza.odata.api.processor.query._
import com.jaldeza.web.discovery.jpa.query.QueryRewriteContext
import org.kiama.rewriting.Rewriter._
import com.jaldeza.web.discovery.jpa.util.ReflectionUtil._
import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

import scala.util.{Try, Success, Failure}

@Component
@Order(1)
class OrderByPostProcessor extends QueryPostProcessor {
  /**
   * Reads the field named prop from the object's runtime class by reflection.
   */
  def valueOf(obj: Any, prop: String): AnyVal = readField(getField(obj.getClass, prop), obj)

  /**
    * Order by the results of a query by a different fields.
    *
    * @param rs    list of entity objects
    * @param props list of ordering properties
    */
  def orderBy(rs: PostProcessingContext.Results, props: List[String], direction: OrderByDirection = Ascending) = {
    val ord = constructOrdering(props, direction)
    // Only the first property is a sort key, so the remaining properties never affect the order.
    rs.sortBy(e => valueOf(e, props.head))(ord)
  }

  def constructOrdering(props: List[String], direction: OrderByDirection) = {
    direction match {
      // Values are compared by their string form, so 10 sorts before 9.
      case Ascending => Ordering.by((e: AnyVal) => e.toString)
      case Descending => Ordering.by((e: AnyVal) => e.toString).reverse
    }
  }

  /**
   * The direction of the first property applies to the whole sort; an empty list falls back to
   * Ascending.
   */
  def orderByDirection(prop: List[OrderByProperty]) = if (prop.length > 0) prop.head.getDirection else Ascending

  def orderByProperties(entity: String, props: List[OrderByProperty])(implicit context: QueryRewriteContext) = {
    context.javaFieldNames(entity, props.map(orderByProp => orderByProp.propertyName))
  }

  // Traverses the AST and remembers the last order-by operation visited
  def findOrderByOperation(queryOperation: QueryOperation): Option[QueryOperation] = {
    // alltd visits top-down and each match overwrites result, so the last visited operation wins.
    var result: Option[QueryOperation] = None
    alltd(query[QueryOperation] {
      case m: OrderByOperation =>
        result = Some(m)
    })(queryOperation)
    result
  }

  // Collects the entity set names of all select operations; the last one is taken
  def getSelectedEntity(queryOperation: QueryOperation): Try[String] = {
    val result = Seq.newBuilder[String]
    alltd(query[QueryOperation] {
      case m: SelectOperation =>
        result += m.entitySetName
    })(queryOperation)
    // With no SelectOperation in the subtree, a Failure is returned rather than an empty name.
    if (result.result().length > 0) {
      Success(result.result().last)
    } else Failure(new ODataSystemException("Selected entity is not found in " + queryOperation))
  }

  def getOrderByOperation(op: Option[QueryOperation]) = {
    // Throws on None or on a different operation type; process calls it only after isDefined.
    op.get.asInstanceOf[OrderByOperation]
  }

  override def process(context: PostProcessingContext): PostProcessingContext = {
    implicit val rewriteContext = context.rewriteContext

    def executeOrderBy(entityName: String,
                       properties: List[OrderByProperty]): PostProcessingContext = {
      LOG.debug("Executing OrderByPostProcessor")

      val direction = orderByDirection(properties)
      val javaProperties = orderByProperties(entityName, properties)
      PostProcessingContext(context, orderBy(context.results, javaProperties, direction))
    }

    val orderByOperationOption = findOrderByOperation(context.originalAST)
    if (orderByOperationOption.isDefined) {
      val orderByOp = getOrderByOperation(orderByOperationOption)
      // The search is confined to the order-by subtree, and a missing entity is rethrown.
      val entityName = getSelectedEntity(orderByOp) match {
        case Success(name) => name
        case Failure(ex) => throw ex
      }
      executeOrderBy(entityName, orderByOp.getOrderByProperties)
    } else {
      context
    }
  }

}
