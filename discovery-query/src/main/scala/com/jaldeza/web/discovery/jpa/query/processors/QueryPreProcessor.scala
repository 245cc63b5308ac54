package com.jaldeza.web.discovery.jpa.query.processors

import com.jaldeza.odata.api.edm.model.EntityDataModel
import com.jaldeza.odata.api.parser.TargetType
import com.jaldeza.odata.api.processor.query.QueryOperation
import org.slf4j.LoggerFactory

/**
  * Pre-processors are used to modify the incoming AST of the query so that they can be further translated into JPA queries
  */
trait QueryPreProcessor {

  /**
   * Named after the trait, so every implementation logs under QueryPreProcessor rather than its
   * own class.
   */
  final protected val LOG = LoggerFactory.getLogger(classOf[QueryPreProcessor])

  /**
    * Processes and potentially modifies the AST.
    *
    * @param context Contains the parsed query AST and related data necessary to execute a query operation.
    * @return An updated processing context which contains the modified AST
    */
  def process(context: PreProcessingContext): PreProcessingContext
}

object PreProcessingContext {
  /**
   * Copies the original AST, model and target type from the given context and replaces only the
   * modified AST, so later processors still see the untouched query.
   */
  def apply(context: PreProcessingContext, modifiedAST: QueryOperation): PreProcessingContext =
    PreProcessingContext(context.originalAST, context.entityDataModel, context.targetType, modifiedAST)
}

/**
  * Contains the parsed query AST and related data necessary to pre-process a query operation.
  *
  * @param originalAST The original parsed query AST.
  * @param entityDataModel The entity data model associated with the processed context.
  * @param targetType The type of entity addressed by the query.
  * @param modifiedAST The (potentially modified) parsed Query AST available for further processors and JPA translation.
  */
case class PreProcessingContext(originalAST: QueryOperation,
                                entityDataModel: EntityDataModel,
                                targetType: TargetType,
                                modifiedAST: QueryOperation)
