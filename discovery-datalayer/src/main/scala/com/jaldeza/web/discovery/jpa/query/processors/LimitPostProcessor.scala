/*
 * Trims post-processing results to the count of a LimitOperation taken from the original AST.
 * process leaves the context untouched when no limit is found, and otherwise builds a new context
 * from executeLimit's truncated results.
 */
package com.jaldeza.web.discovery.jpa.query.processors

import com.jaldeza.odata.api.ODataSystemException
import com.jaldeza.odata.api.processor.query.{LimitOperation, QueryOperation}
import com.jaldeza.web.discovery.jpa.query.processors.PostProcessingContext.Results
import org.kiama.rewriting.Rewriter.{alltd, query}
import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

/**
  * A limit post processor which will limit the result to a number of elements defined by
  * [[com.jaldeza.odata.api.processor.query.LimitOperation#count()]].
  */
@Component
@Order(3)
class LimitPostProcessor extends QueryPostProcessor {
  def findLimitOperation(queryOperation: QueryOperation): Option[QueryOperation] = {
    // Set only by the query's side effect; stays None when no LimitOperation is visited, and a
    // later visited one replaces an earlier one.
    var result: Option[QueryOperation] = None

    alltd {
      query[QueryOperation] {
        case e: LimitOperation =>
          result = Some(e)
      }
    }(queryOperation)

    result
  }

  def executeLimit(rs: Results, count: Int): Results = {
    LOG.debug("Executing LimitPostProcessor")

    // For example, 10 results with count 3 keep only the first 3.
    rs.take(count)
  }

  override def process(context: PostProcessingContext): PostProcessingContext = {
    val limitOp = findLimitOperation(context.originalAST)
    limitOp match {
      case None =>
        context
      case Some(LimitOperation(_, count)) =>
        PostProcessingContext(context, executeLimit(context.results, count))
      // findLimitOperation only stores LimitOperation values, so this branch just covers the wider
      // Option[QueryOperation] type.
      case Some(_) =>
        throw new ODataSystemException("Illegal state at LimitPostProcessor with " + context.originalAST)
    }
  }
}
