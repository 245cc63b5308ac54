package com.jaldeza.web.discovery.jpa.query.processors

import com.jaldeza.odata.api.processor.query.QueryOperation
import com.jaldeza.web.discovery.jpa.query.QueryRewriteContext

import scala.collection.JavaConverters._

/**
  * Context class used along post processing chain.
  *
  * @param originalAST initial OData AST
  * @param rewrittenAST query operation rewritten AST
  * @param rewriteContext initial query rewrite context
  * @param results current results of a query
  */
case class PostProcessingContext(originalAST: QueryOperation,
                                 rewrittenAST: QueryOperation,
                                 rewriteContext: QueryRewriteContext,
                                 results: PostProcessingContext.Results) {
  def getResultList = results.asJava
}

object PostProcessingContext {
  type Results = List[Any]

  /**
   * Leaves both ASTs and the rewrite context null, so this context must not reach a stage such as
   * OrderByPostProcessor that reads originalAST.
   */
  def apply(rs: Results): PostProcessingContext = PostProcessingContext(null, null, null, rs)

  def apply(context: PostProcessingContext, rs: Results): PostProcessingContext = {
    // Copies everything except results, so a stage can replace results without losing the ASTs.
    PostProcessingContext(context.originalAST, context.rewrittenAST, context.rewriteContext, rs)
  }
}
