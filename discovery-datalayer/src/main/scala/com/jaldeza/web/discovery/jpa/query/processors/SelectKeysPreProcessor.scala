/*
 * Rewrites a query tree so the key values of select-by-key operations take the Java type of the
 * matching entity property. process passes the modified tree and entity data model to
 * transformSelectKeys, which walks the tree top-down, reads each operation's entity set name and
 * converts every key value using that property's type from the model.
 */
package com.jaldeza.web.discovery.jpa.query.processors

import com.jaldeza.odata.api.edm.model.EntityDataModel
import com.jaldeza.odata.api.processor.query.{QueryOperation, SelectByKeyOperation, SelectOperation}
import com.jaldeza.web.discovery.datalayer.utils.ObjectConversionUtil
import com.jaldeza.web.discovery.jpa.query.ScalaConversionUtil._
import com.jaldeza.web.discovery.jpa.query.QueryRewriteContext
import org.kiama.rewriting.Rewriter._
import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

/**
 * Converts the key values of select by key operations to the Java types of the selected entity's properties.
 */
@Component
@Order(10)
class SelectKeysPreProcessor extends QueryPreProcessor {

  private def transformSelectKeys(ast: QueryOperation, edm: EntityDataModel): QueryOperation = {
    // Lazy, so the context is built only when a key is converted.
    lazy val queryRewriteContext = new QueryRewriteContext(edm)
    lazy val transformSelectByKeyOperation = rule[QueryOperation] {
      case SelectByKeyOperation(source, key) =>
        val entitySet: String = selectedEntitySet(source)
        val transformedKeys: Map[String, Any] = for ((k, v) <- key) yield
          k -> typedValue(entitySet, k, v)
        SelectByKeyOperation(source, transformedKeys)
    }

    // alltd applies the rule top-down and does not descend below a node it has rewritten.
    lazy val transformSelectByKeyOperations = alltd(transformSelectByKeyOperation)

    def typedValue(selectedEntity: String, propertyName: String, value: Any) = {
      val odataType = queryRewriteContext.propertyOdataType(selectedEntity, propertyName)
      // The value goes through toJava first, then is converted to the property's Java type.
      ObjectConversionUtil.convert(toJava(value), odataType.getJavaType)
    }

    rewrite(transformSelectByKeyOperations)(ast)
  }

  private def selectedEntitySet(op: QueryOperation): String = {
    // The rule returns each match unchanged, so the rewrite yields a tree like op, whose
    // entitySetName is read.
    lazy val getSelectedEntitySet = rule[QueryOperation] { case op: SelectOperation => op }
    lazy val traverseStrategy = alltd(getSelectedEntitySet)
    (rewrite(traverseStrategy)(op)).entitySetName
  }

  override def process(context: PreProcessingContext): PreProcessingContext = {
    PreProcessingContext(context, transformSelectKeys(context.modifiedAST, context.entityDataModel))
  }
}
