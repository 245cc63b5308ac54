/*
 * Rewrites the pre-processing query AST so that criteria filtering a join are pushed into the join
 * side named by joinSelect. process rewrites context.modifiedAST with rewriteCriteria, which
 * applies rearrangeCriteria top-down, and that rule calls findSelectAndAppendCriteria on the
 * chosen side.
 */
package com.jaldeza.web.discovery.jpa.query.processors

import com.jaldeza.odata.api.processor.query._
import org.kiama.rewriting.Rewriter._
import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

@Component
@Order(1)
class JoinQueryPreProcessor extends QueryPreProcessor {
  /**
   * alltd stops descending wherever the rule succeeds, so joins nested below a rewritten join are
   * not visited in the same pass.
   */
  lazy val rewriteCriteria = alltd(rearrangeCriteria)

  // Moves criteria applied on a join down to the select operation of the selected join side
  lazy val rearrangeCriteria = rule[QueryOperation] {
    case CriteriaFilterOperation(JoinOperation(leftSource, rightSource, on, joinSelect, outerJoin), c: Criteria) =>
      joinSelect match {
        case JoinSelectLeft =>
          JoinOperation(findSelectAndAppendCriteria(leftSource, c), rightSource, on, joinSelect, outerJoin)
        case JoinSelectRight =>
          JoinOperation(leftSource, findSelectAndAppendCriteria(rightSource, c), on, joinSelect, outerJoin)
      }
  }

  private def findSelectAndAppendCriteria(op: QueryOperation, c: Criteria): QueryOperation = {
    lazy val matchSelect = rule[QueryOperation] {
      // Each outermost select on that side is wrapped, so two sibling selects both get the same
      // criteria.
      case so: SelectOperation => CriteriaFilterOperation(so, c)
    }
    lazy val traverseStrategy = alltd(matchSelect)
    rewrite(traverseStrategy)(op)
  }

  override def process(context: PreProcessingContext): PreProcessingContext = {
    PreProcessingContext(context, rewrite(rewriteCriteria)(context.modifiedAST))
  }
}
