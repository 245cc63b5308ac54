package com.jaldeza.web.discovery.jpa.query.processors

import com.jaldeza.odata.api.ODataSystemException
import com.jaldeza.odata.api.processor.query.{QueryOperation, SkipOperation}
import org.kiama.rewriting.Rewriter._
import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

/**
 * Post processor for $skip
 */
@Component
@Order(2)
class SkipPostProcessor extends QueryPostProcessor {

  def findSkipOperation(queryOperation: QueryOperation): Option[QueryOperation] = {
    var result: Option[QueryOperation] = None
    alltd(query[QueryOperation] {
      case op: SkipOperation =>
        result = Some(op)
    })(queryOperation)
    result
  }

  def executeSkip(rs: PostProcessingContext.Results, skipCount: Int): PostProcessingContext.Results = {
    LOG.debug("Executing SkipPostprocessor")
    rs.drop(skipCount)
  }

  /**
   * Drops the number of results given by the skip operation of the original query, if there is one
   * @param context the processing context
   */
  override def process(context: PostProcessingContext): PostProcessingContext = {
    // The skip is taken from the original AST, not the modified one.
    findSkipOperation(context.originalAST) match {
      case None => context
      case Some(x) => x match {
        // Dropping more than there are results gives an empty result.
        case op: SkipOperation => PostProcessingContext(context, executeSkip(context.results, op.count))
        // Not reached in practice, since only a SkipOperation is ever stored. This case covers the
        // Option's wider element type.
        case _ => throw new ODataSystemException("Illegal state at SkipPostProcessor with:" + context.originalAST)
      }
    }
  }
}
