/*
 * Translation walks the operation tree source first, filling shared buffers with FROM entries,
 * path joins, WHERE conditions, numbered parameters and fetch joins per alias, and build joins
 * them into one SELECT DISTINCT string. Aliases and parameter names come from running counts, so
 * each query needs its own Translation. EDM property names become Java field names through
 * QueryRewriteContext, found by the entity set each alias was created for.
 */
package com.jaldeza.web.discovery.jpa.query

import javax.persistence.Entity

import com.jaldeza.odata.api.edm.model.EntityDataModel
import com.jaldeza.odata.api.processor.query._

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
  * Turns a rewritten query tree into one JPQL query: each select becomes an alias of its entity, a join reaches
  * its right source through the left side property, filters and keys become conditions with parameters, and
  * the expands of the selected entity become fetch joins. Skip, limit and order by are left to the
  * post-processors.
  */
class JPAQueryStrategyBuilder(entityDataModel: EntityDataModel) {

  private val context = QueryRewriteContext(entityDataModel)

  def build(operation: QueryOperation): JPAQuery = {
    val translation = new Translation
    // The root is not reached through any join, hence None.
    val selected = translation.translate(operation, None)
    // Only the fetch joins of the selected alias are kept, and they come after the path joins
    // whose aliases they may use.
    val clauses = translation.joins ++ translation.fetches.getOrElse(selected, Nil)
    // Conditions are ANDed in the order they were added, e.g. two give " WHERE e0.uri = :p0 AND
    // e0.id = :p1"; no conditions give no WHERE at all.
    val where = if (translation.conditions.isEmpty) "" else translation.conditions.mkString(" WHERE ", " AND ", "")
    // A plain select of one entity set gives "SELECT DISTINCT e0 FROM <entity name> e0"; DISTINCT
    // keeps one row per entity when joins would repeat it.
    JPAQuery(s"SELECT DISTINCT $selected FROM ${translation.from.mkString(", ")}" + clauses.map(" " + _).mkString + where,
      translation.parameters.asJava)
  }

  private class Translation {
    val from = mutable.ListBuffer[String]()
    val joins = mutable.ListBuffer[String]()
    val conditions = mutable.ListBuffer[String]()
    val parameters = mutable.LinkedHashMap[String, AnyRef]()
    val fetches = mutable.Map[String, List[String]]()
    private val entitySets = mutable.Map[String, String]()

    /**
      * @param joinedFrom the alias and the Java property the operation is reached through, for a join's right side
      * @return the alias of the entity the operation selects
      */
    def translate(operation: QueryOperation, joinedFrom: Option[(String, String)]): String = operation match {
      case SelectOperation(entitySetName) =>
        // Aliases count the selects met so far, so in a join the left side, translated first, gets
        // e0 and the right e1.
        val alias = "e" + entitySets.size
        entitySets(alias) = entitySetName
        joinedFrom match {
          // The right side of a join is a path from the left alias rather than a FROM entry, e.g.
          // "LEFT JOIN e0.tokenServiceCapability e1".
          case Some((left, property)) => joins += s"LEFT JOIN $left.$property $alias"
          case None => from += s"${entityName(entitySetName)} $alias"
        }
        alias
      case CriteriaFilterOperation(source, criteria) =>
        val alias = translate(source, joinedFrom)
        conditions += condition(criteria, alias)
        alias
      case SelectByKeyOperation(source, key) =>
        val alias = translate(source, joinedFrom)
        key.foreach { case (name, value) => conditions += s"$alias.${field(alias, name)} = ${parameter(value)}" }
        alias
      case ExpandOperation(source, properties) =>
        val alias = translate(source, joinedFrom)
        // A second expand on the same alias replaces the first one's fetch list.
        fetches(alias) = properties.map(property => s"LEFT JOIN FETCH $alias.${field(alias, property)}")
        alias
      case JoinOperation(leftSource, rightSource, joinPropertyName, joinSelect, _) =>
        val left = translate(leftSource, joinedFrom)
        // The left side keeps the caller's joinedFrom, while the right side is reached through the
        // left alias's Java field for the join property.
        val right = translate(rightSource, Some((left, field(left, joinPropertyName))))
        if (joinSelect == JoinSelectLeft) left else right
      // Order by, skip, limit and any other unary operation add nothing here and pass their
      // source's alias through.
      case unary: UnaryOperation => translate(unary.source, joinedFrom)
    }

    private def condition(criteria: Criteria, alias: String): String = criteria match {
      // Parentheses keep the grouping of nested AND and OR criteria.
      case AndCriteria(left, right) => s"(${condition(left, alias)} AND ${condition(right, alias)})"
      case OrCriteria(left, right) => s"(${condition(left, alias)} OR ${condition(right, alias)})"
      case ComparisonCriteria(operator, left, right) => s"${value(left, alias)} ${sql(operator)} ${value(right, alias)}"
    }

    private def value(criteriaValue: CriteriaValue, alias: String): String = criteriaValue match {
      case PropertyCriteriaValue(propertyName) => s"$alias.${field(alias, propertyName)}"
      case LiteralCriteriaValue(literal) => parameter(literal)
    }

    private def sql(operator: ComparisonOperator): String = operator match {
      case EqOperator => "="
      case NeOperator => "<>"
      case GtOperator => ">"
      case GeOperator => ">="
      case LtOperator => "<"
      case LeOperator => "<="
    }

    private def parameter(value: Any): String = {
      // Names run p0, p1, … in insertion order, and every literal gets a new parameter even if its
      // value repeats.
      val name = "p" + parameters.size
      parameters(name) = ScalaConversionUtil.toJava(value).asInstanceOf[AnyRef]
      ":" + name
    }

    private def field(alias: String, propertyName: String): String =
      // Only aliases created by translate are in entitySets, so field is called only after the
      // source has been translated.
      context.javaFieldOf(entitySets(alias), propertyName).getName

    private def entityName(entitySetName: String): String = {
      val javaType = context.getTypeOfODataEntity(entitySetName).getJavaType
      // An @Entity with an empty name falls back to the simple class name, which is also JPA's
      // default entity name.
      Option(javaType.getAnnotation(classOf[Entity])).map(_.name).filter(_.nonEmpty).getOrElse(javaType.getSimpleName)
    }
  }
}
