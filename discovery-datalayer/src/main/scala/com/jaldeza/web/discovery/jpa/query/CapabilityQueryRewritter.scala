package com.jaldeza.web.discovery.jpa.query

import com.jaldeza.odata.api.processor.query._
import com.jaldeza.web.discovery.jpa.query.QueryTreeRewriter._
import org.kiama.rewriting.Rewriter._
import org.kiama.rewriting.Strategy
import org.kiama.util.OutputEmitter

case class CapabilityQueryRewritter(rewriteContext: QueryRewriteContext) extends QueryTreeRewriter {

  val emitter = new OutputEmitter

  override def rewriteTree(queryTree: QueryOperation): QueryOperation =
    rewrite(traverseTreeAndRewrite)(queryTree)

  /**
   * alltd stops at the first node where rewriteTree succeeds and never revisits below it. Since
   * logNotRewriting always succeeds, rewriteTree never fails, so only the root is matched here;
   * nested operations are reached only through rewriteSubTree.
   */
  lazy val traverseTreeAndRewrite = alltd(rewriteTree)

  /**
   * Kiama's debug prints the term and returns it unchanged, so this is the always-succeeding
   * fallback: a node no earlier rule matches is left as it is.
   */
  lazy val logNotRewriting = debug("Error>> NOT Rewriting: ", emitter)

  /**
   * This is the top-level rewriting rule, the entry point of the rewriter. It rewrites the different elements
   * of the AST in the following order:
   *
   * 1. Rewrites join operations.
   * 1. Rewrites selections of single properties.
   * 1. Rewrites a select operation. Select operation returns all instances of an entity or complex type.
   * 1. Rewrites select by key operations on entities or complex types.
   * 1. Rewrites the sub trees of any unary operation that has sub trees.
   * 1. Rewrites criteria filters on entities or complex types.
   * 1. Finally logs that rewriting fails for those queries that are not rewritten in terms of discovery types.
   */
  def rewriteTree: Strategy =
    // <+ takes the first rule that succeeds, so a rule that matches but then throws is not skipped
    // in favour of the next one.
    rewriteJoin <+
    rewriteSelectProperties <+
    rewriteSelect <+
    rewriteSelectByKey <+
    rewriteSubTree <+
    rewriteFilter <+
    logNotRewriting

  /**
   * This rule matches a filter operation whose sub-tree is either a select operation or a join
   * operation. We rewrite this kind of query by joining the AST representing the selects with the
   * primitive values filtered on the rewritten criteria.
   *
   * This rewriter rule is applicable in the following cases.
   *
   * 1_ Query the entity that has a property which matches the criteria
   * 1_ Query the named complex property of an entity that has a property which matches the criteria
   * 1_ Query the property of a named complex property of an entity that has a property which matches the criteria
   *
   * Some OData query examples.
   *
   * 1_ /Categories?$filter=Localization/Title eq 'maximum_age'
   * 1_ /Categories?$filter=Localization eq 'maximum_age'
   * 1_ /Categories?$filter=Localization/Title eq 'maximum_age'&$expand=Localization
   * 1_ /Schemas?$filter=MetaData/NamespaceUri eq 'namespace_uri'&$expand=MetaData
   * 1_ /Schemas?$filter=MetaData eq 'namespace_uri'
   * 1_ /Schemas?$filter=MetaData/NamespaceUri eq 'namespace_uri'
   * 1_ /Categories?$filter=Localization/Title eq 'maximum_age' and Localization/Description eq 'maximum age'
   */
  lazy val rewriteFilter: Strategy = rule[QueryOperation] {
    case CriteriaFilterOperation(join: JoinOperation, criteria: Criteria) =>
      val JoinOperation(l, r, _, joinSelectType, _) = join
      val context = getSelectedEntity(l)
      val selectedProperty = getSelectedEntity(r)
      val selectedValue = filterOn(from(PrimitiveTypeName))(rewriteCriteria(criteria))
      val odataPropertyName = rewriteContext.propertyNameOf(context, selectedProperty)
      // The direction of the link (used-by or using) decides which property the outer left join is
      // made on.
      val contextIsUsedBy = rewriteContext.isUsedBy(context, selectedProperty)

      leftJoin(rewriteJoinSelects(l),
        leftJoin(
          filterOn(from(ComplexTypeName))(typeOf(javaType(selectedProperty)) and
              ( fieldEq(odataPropertyName) or isRootEntity(odataPropertyName) )),
          selectedValue, ValuePropertyName)
        , if(contextIsUsedBy) UsedByPropertyName else UsingPropertyName, joinSelectType)

    case CriteriaFilterOperation(sel: SelectOperation, criteria: Criteria) =>
      val selectedItem = rewriteJoinSelects(sel)
      val selectedValue = filterOn(from(PrimitiveTypeName))(rewriteCriteria(criteria))
      leftJoin(leftJoin(selectedItem, selectedValue, ValuePropertyName),
        from(ComplexTypeName), UsingPropertyName)
  }

  /**
   * It rewrites a join operation of the following form.
   *
   * Join[JoinSelectRight](SomeOperation, Select(ReviewContainer))
   *
   * For example, this rule can rewrite the following OData query.
   *
   * /Schemas?$expand=MetaData&$filter=MetaData/NamespaceUri eq 'namespace_uri'
   *
   * The Join operator expands the 'MetaData' which is a complex structure field of 'Schemas' in OData query.
   */
  lazy val rewriteJoin: Strategy = rule[QueryOperation] {
    // Any join matches, so both sides must reduce to a select or select-by-key.
    case JoinOperation(l, r, _, joinSelectType, _) =>
      val context = getSelectedEntity(l)
      val selectedProperty = getSelectedEntity(r)
      val odataPropertyName = rewriteContext.propertyNameOf(context, selectedProperty)
      val contextIsUsedBy = rewriteContext.isUsedBy(context, selectedProperty)

      leftJoin(
        leftJoin(rewriteJoinSelects(l), from(PrimitiveTypeName), ValuePropertyName),
        filterOn(ExpandOperation(from(ComplexTypeName), List(ValuePropertyName, UsingPropertyName)))(
          typeOf(javaType(selectedProperty)) and (fieldEq(odataPropertyName) or isRootEntity(odataPropertyName))),
        if(contextIsUsedBy) UsedByPropertyName else UsingPropertyName, joinSelectType)
  }

  /**
   * This rewrites 'Select Properties' operations that select exactly one property, either of a select by key
   * operation or of a select operation. If the selected property of a select by key operation is of a complex type,
   * the query is rewritten as a selection on the complex type where the field is equal to the property name and
   * type is the property's type. Otherwise the property is looked up as a primitive value by its key.
   *
   * For example, this rule rewrites the query '/Categories?$filter=Localization/Title eq 'maximum_age'' as
   * data from complex type where name is 'Localization' and type is
   * 'com.jaldeza.webapp.tridion.semantic.mapping.loader.discovery.entity.Localization'
   */
  lazy val rewriteSelectProperties: Strategy = rule[QueryOperation] {
    case SelectPropertiesOperation(
      src @ SelectByKeyOperation(SelectOperation(entitySetName), _), List(propertyName)
    ) if rewriteContext.isComplexType(entitySetName, propertyName) =>
        leftJoin(leftJoin(rewriteJoinSelects(src), from(PrimitiveTypeName), ValuePropertyName),
          filterOn(from(ComplexTypeName))(
            typeOf(rewriteContext.propertyType(entitySetName, propertyName))
              and fieldEq(propertyName)),
          UsingPropertyName, JoinSelectRight)
    // The guard is the complement of the case above, so any single property of a select-by-key
    // matches exactly one of the two cases.
    case SelectPropertiesOperation(
      selectByKeyTree @ SelectByKeyOperation(SelectOperation(entitySetName), _),
      List(propertyName)
    ) if !rewriteContext.isComplexType(entitySetName, propertyName) =>
      leftJoin(leftJoin(rewriteJoinSelects(selectByKeyTree), from(ComplexTypeName), UsingPropertyName),
        filterOn(from(PrimitiveTypeName))(keyEq(propertyName)), ValuePropertyName, JoinSelectRight)
    // A complex property of a plain select, or a list of more than one property, matches no case
    // and ends at logNotRewriting unchanged.
    case SelectPropertiesOperation(sel @ SelectOperation(entitySetName), List(propertyName))
      if ! rewriteContext.isComplexType(entitySetName, propertyName) =>
      leftJoin(leftJoin(rewriteJoinSelects(sel), from(PrimitiveTypeName), ValuePropertyName),
        filterOn(from(PrimitiveTypeName))(keyEq(propertyName)),
        ValuePropertyName, JoinSelectRight)
  }

  /**
   * This rewrites a select operation. The pseudo query returns all instances of entity or complex type.
   * The value and using properties are expanded as well.
   *
   * For example, this rule can rewrite the following OData query.
   *
   * /Categories?$filter=Localization/Title eq 'maximum_age'&$expand=Localization
   */
  lazy val rewriteSelect: Strategy = rule[QueryOperation] {
    case SelectOperation(entityName) =>
      CriteriaFilterOperation(
        ExpandOperation(from(ComplexTypeName),
          List(ValuePropertyName, UsingPropertyName)), typeOf(javaType(entityName))
      )
  }

  /**
   * This rewrites a select by key operation on an entity or complex type.
   */
  lazy val rewriteSelectByKey: Strategy = rule[QueryOperation] {
    case SelectByKeyOperation(src @ SelectOperation(entityName), key) =>
      // This calls the QueryOperation overload, a full rewrite of src. Because src is a
      // SelectOperation, rewriteSelect applies and yields a CriteriaFilterOperation, so this match
      // cannot fail.
      rewriteTree(src) match {
        case CriteriaFilterOperation(source, criteria) =>
          CriteriaFilterOperation(source, buildKeyCriteria(key, criteria))
      }
  }

  /**
   * If the top level query operation is not rewritten, then rewrite the nested query operations.
   *
   * This rule rewrites those query which are wrapped in a unary operations. Some examples are as follows.
   *
   * 1_ /Schemas?$filter=MetaData eq 'namespace_uri`
   * 1_ /Schemas?$filter=MetaData/NamespaceUri eq 'namespace_uri'&$expand=MetaData&$skip=0&$top=1
   * 1_ /Schemas?$expand=MetaData&$filter=MetaData/NamespaceUri eq 'namespace_uri'&$skip=0&$top=1
   */
  lazy val rewriteSubTree: Strategy = rule[QueryOperation] {
    // Each case returns only the rewritten source; the wrapping operation and its argument are not
    // kept in the result.
    case LimitOperation(src, _) => rewriteTree(src)
    case SkipOperation(src, _) => rewriteTree(src)
    case OrderByOperation(src, _) => rewriteTree(src)
    case ExpandOperation(src, _) => rewriteTree(src)
  }

  def rewriteJoinSelects(selectOp: QueryOperation): QueryOperation = {
    // innermost rewrites children before parents and repeats until no case applies. This lets a
    // select-by-key meet its select already turned into a filter.
    rewrite(innermost(rewriteJoinSelect))(selectOp)
  }

  lazy val rewriteJoinSelect = rule[QueryOperation] {
    // The guard leaves selects of ComplexTypeName alone; without it, innermost would keep
    // rewriting any such select that a rewrite produces.
    case SelectOperation(entityName) if entityName != ComplexTypeName =>
      filterOn(from(ComplexTypeName))(typeOf(javaType(entityName)))
    case SelectByKeyOperation(CriteriaFilterOperation(src, criteria), key) =>
      filterOn(src)(buildKeyCriteria(key, criteria))
  }

  def rewriteCriteria(c: Criteria) = {
    // Both are lazy because this one refers to rewriteCriterion, declared after it; a plain local
    // val would be an illegal forward reference.
    lazy val rewriteCriteria = alltd(rewriteCriterion)
    lazy val rewriteCriterion = rule[Criteria] {
      // Only property-against-literal comparisons are rewritten; alltd descends through other
      // criteria and leaves other comparison shapes unchanged.
      case ComparisonCriteria(operator, PropertyCriteriaValue(propertyName), LiteralCriteriaValue(value)) =>
        keyEq(propertyName) and valueIs(operator, value)
    }
    rewrite(rewriteCriteria)(c)
  }

  /**
   * The exception is not caught by the rewriter, so a join whose side is not a select or
   * select-by-key aborts the whole rewrite instead of reaching logNotRewriting.
   */
  def getSelectedEntity(selectOperation: QueryOperation): String = selectOperation match {
    case SelectByKeyOperation(src, _) => getSelectedEntity(src)
    case SelectOperation(entityName) => entityName
    case _ =>
      throw new IllegalArgumentException(s"Illegal Argument: ${selectOperation}")
  }
}
