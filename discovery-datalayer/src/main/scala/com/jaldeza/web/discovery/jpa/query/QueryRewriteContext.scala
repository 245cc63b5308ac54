/*
 * Resolves OData entity-set and singleton names against an EntityDataModel to OData types, then to
 * Java types, reflected Java fields and field annotations. getTypeOfODataEntity resolves a name
 * through the two partial functions, and almost every other method starts from it. The only state
 * is the immutable model passed in.
 */
package com.jaldeza.web.discovery.jpa.query

import java.lang.reflect.Field

import com.jaldeza.odata.api.edm.model.{StructuralProperty, StructuredType, ComplexType, EntityDataModel, EntityType, Type}
import com.jaldeza.odata.util.edm.EntityDataModelUtil
import com.jaldeza.web.discovery.datalayer.annotations.{UsedByConfig, UsingConfig}

/**
 * Maps OData entity sets and entity property names to java types and java field names
 */
case class QueryRewriteContext(entityDataModel: EntityDataModel) {

  import scala.collection.JavaConversions._

  /**
   * Defined only for names that the container holds as a singleton, and yields that singleton's
   * qualified type name.
   */
  def getQualifiedODataSingletonType: PartialFunction[String, String] = {
    case t: String if entityDataModel.getEntityContainer.getSingleton(t) != null =>
      entityDataModel.getEntityContainer.getSingleton(t).getTypeName
  }

  /**
   * Defined for every name that is not a singleton, so when chained with the singleton case
   * through orElse exactly one branch applies to any name.
   */
  def getQualifiedODataEntityType: PartialFunction[String, String] = {
    case t: String if entityDataModel.getEntityContainer.getSingleton(t) == null =>
      entityDataModel.getEntityContainer.getEntitySet(t).getTypeName
  }

  def getTypeOfODataEntity(entityName: String): Type = {
    val odataTypeName: String = (getQualifiedODataEntityType orElse getQualifiedODataSingletonType)(entityName)
    entityDataModel.getType(odataTypeName)
  }

  /**
   * Returns the underlying java type of the oData entity name passed
   */
  def getQualifiedTypeName(entityName: String): String = {
    getTypeOfODataEntity(entityName).getJavaType.getCanonicalName
  }

  /**
   * Returns the java field object for a field on an oDataEntity
   */
  def javaFieldOf(entityName: String, propertyName: String): Field = {
    // The cast assumes the resolved type is structured, such as an entity or complex type; any
    // other type throws ClassCastException.
    val entityType: StructuredType = getTypeOfODataEntity(entityName).asInstanceOf[StructuredType]
    entityType.getStructuralProperty(propertyName).getJavaField
  }

  def javaFieldNames(entityName: String, odataPropertyNames: List[String]): List[String] = {
    odataPropertyNames.map(javaFieldOf(entityName, _)).map(_.getName)
  }

  def propertyType(entityName: String, propertyName: String): String = {
    propertyOdataType(entityName, propertyName).getJavaType.getCanonicalName
  }

  def propertyOdataType(entityName: String, propertyName: String): Type = {
    val entityType: StructuredType = getTypeOfODataEntity(entityName).asInstanceOf[StructuredType]
    // The property's type name is resolved back through the model, so callers get the model's Type
    // rather than just a name.
    val propertyEntityTypeName: String = EntityDataModelUtil.getPropertyTypeName(entityType.getStructuralProperty(propertyName))
    entityDataModel.getType(propertyEntityTypeName)
  }

  /**
   * The Boolean in the pair is always false here.
   */
  def javaPropertyName(entityName: String, propertyName: String): (String, Boolean) = {
    (javaFieldOf(entityName, propertyName).getName, false)
  }

  /**
   * Retrieving the property name based on the entity set name
   */
  def propertyNameOf(contextType: String, entitySetName: String): String = {
    // The target set's type is matched against the context entity's properties. For example, if
    // the set's type is ns.Item, this keeps properties typed ns.Item, or typed as collections of
    // ns.Item.
    val odataTypeName: String = (getQualifiedODataEntityType orElse getQualifiedODataSingletonType)(entitySetName)
    val entityType: EntityType = getTypeOfODataEntity(contextType).asInstanceOf[EntityType]
    val structuralProperties = entityType.getStructuralProperties.filter({ p =>
      val s = if (p.isCollection) p.getElementTypeName else p.getTypeName
      s == odataTypeName
    })
    // The error is raised when no property of contextType refers to the set's type.
    if (structuralProperties.length == 0) {
      throw new IllegalArgumentException("Not found the property related to entityset: " + entitySetName + " in entity " + contextType)
    }
    // Only the first match is used. A collection property maps to the entity-set name itself,
    // while a single-valued property maps to its own property name.
    if (structuralProperties.head.isCollection) {
      entitySetName
    } else {
      structuralProperties.head.getName
    }
  }

  /**
   * Determining the field is a used by field or not
   */
  def isUsedBy(contextType: String, entitySetName: String): Boolean = {
    // This may throw IllegalArgumentException through propertyNameOf when no property links the
    // two names.
    val javaField: Field = javaFieldOf(contextType, propertyNameOf(contextType, entitySetName))
    javaField.getAnnotation(classOf[UsedByConfig]) != null
  }

  /**
   * Determining the field is a using field or not
   */
  def isUsing(contextType: String, entitySetName: String): Boolean = {
    val javaField: Field = javaFieldOf(contextType, propertyNameOf(contextType, entitySetName))
    javaField.getAnnotation(classOf[UsingConfig]) != null
  }

  def isComplexType(entitySetName: String, propertyName: String): Boolean = {
    val entityType: StructuredType = getTypeOfODataEntity(entitySetName).asInstanceOf[StructuredType]
    val property: StructuralProperty = entityType.getStructuralProperty(propertyName)
    // A collection property is judged by its element type, so a collection of complex values also
    // counts as complex.
    val propertyTypeName: String = if (property.isCollection) property.getElementTypeName else property.getTypeName
    entityDataModel.getType(propertyTypeName).isInstanceOf[ComplexType]
  }

}
