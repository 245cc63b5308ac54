/*
 * Stand-in for the OData framework's HTTP controller base.
 */
package com.jaldeza.odata.controller

import java.nio.charset.StandardCharsets
import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.jaldeza.odata.api.edm.model._
import com.jaldeza.odata.api.edm.registry.ODataEdmRegistry
import com.jaldeza.odata.api.parser.{ODataUri, ODataUriUtil, TargetType}
import com.jaldeza.odata.api.processor.datasource._
import com.jaldeza.odata.api.processor.link.ODataLink
import com.jaldeza.odata.api.processor.query._
import com.jaldeza.odata.api.service.ODataRequestContext
import com.jaldeza.odata.api.{ODataBadRequestException, ODataException}
import com.jaldeza.odata.parser.ODataQueryParser
import com.jaldeza.odata.util.edm.EntityDataModelUtil
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.util.{AntPathMatcher, StreamUtils}
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.servlet.HandlerMapping

import scala.collection.JavaConverters._

/**
  * Serves the OData requests under the subclass's mapping as JSON. The path after the mapping addresses an entity
  * set, an entity by key ('x') or (Id='x'), a singleton, a navigation property of one of these, or a link ($ref).
  * GETs run as query trees through the first DataSourceProvider suitable for the target type; POST creates,
  * PUT and PATCH replace, DELETE deletes, and on $ref POST or PUT link (body {"@odata.id":"Set('x')"}) and DELETE
  * unlinks, through that provider's DataSource. POST $batch runs the requests of its body
  * {"requests":[{"id":..,"method":..,"url":..,"body":{..}}]} in one transaction and answers {"responses":[..]}.
  */
abstract class AbstractODataController {

  private val LOG = LoggerFactory.getLogger(classOf[AbstractODataController])

  private val Segment = """(\w+)(?:\((.*)\))?""".r

  private val mapper = new ObjectMapper

  @Autowired
  var edmRegistry: ODataEdmRegistry = _

  @Autowired
  var dataSourceProviders: java.util.List[DataSourceProvider] = _

  /**
    * What a request path addresses.
    */
  private case class Target(name: String, entityType: EntityType, isSingleton: Boolean, key: Option[Map[String, Any]],
                            navigation: Option[NavigationProperty], isRef: Boolean)

  @RequestMapping
  def handleRequest(request: HttpServletRequest, response: HttpServletResponse): Unit = {
    val (status, body) = try {
      val pattern = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE).asInstanceOf[String]
      val path = request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE).asInstanceOf[String]
      val options = request.getParameterMap.asScala.map { case (name, values) => name -> values.head }.toMap
      val resourcePath = new AntPathMatcher().extractPathWithinPattern(pattern, path)
      val body = StreamUtils.copyToString(request.getInputStream, StandardCharsets.UTF_8)
      if (resourcePath == "$batch" && request.getMethod == "POST") batch(body)
      else serve(request.getMethod, ODataUri(resourcePath, options), body, dataSourceOf)
    } catch {
      case e: ODataEntityNotFoundException => (HttpServletResponse.SC_NOT_FOUND, error(e))
      case e@(_: ODataDuplicateKeyException | _: ODataEntityAlreadyLinkedException) => (HttpServletResponse.SC_CONFLICT, error(e))
      case e@(_: ODataBadRequestException | _: com.fasterxml.jackson.core.JsonProcessingException) =>
        (HttpServletResponse.SC_BAD_REQUEST, error(e))
      case e: Exception =>
        LOG.error("Could not serve " + request.getRequestURI, e)
        (HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error(e))
    }
    response.setStatus(status)
    if (body != null) {
      response.setContentType("application/json;charset=UTF-8")
      mapper.writeValue(response.getOutputStream, body)
    }
  }

  private def error(e: Throwable): AnyRef = Map("error" -> Map("message" -> e.getMessage).asJava).asJava

  private def dataSourceOf(typeName: String): DataSource = {
    val model = edmRegistry.getEntityDataModel
    provider(typeName, model).getDataSource(ODataRequestContext(model))
  }

  /**
    * Serves the requests of a $batch body through one transaction, started on the data source of the first
    * request's target: commits when all succeeded, rolls back and answers the error of the first that failed.
    */
  private def batch(body: String): (Int, AnyRef) = {
    var transaction: Option[TransactionalDataSource] = None
    def transactional(typeName: String): DataSource = transaction.getOrElse {
      transaction = Some(dataSourceOf(typeName).startTransaction())
      transaction.get
    }
    val responses = try {
      mapper.readTree(body).path("requests").elements.asScala.toList.map { request =>
        val (status, result) = serve(request.path("method").asText, ODataUri(request.path("url").asText),
          mapper.writeValueAsString(request.get("body")), transactional)
        Map("id" -> request.path("id").asText, "status" -> status, "body" -> result).asJava
      }
    } catch {
      case e: Exception =>
        transaction.filter(_.isActive).foreach(_.rollback())
        throw e
    }
    if (transaction.exists(!_.commit())) throw new ODataDataSourceException("Could not commit the batch")
    (HttpServletResponse.SC_OK, Map("responses" -> responses.asJava).asJava)
  }

  private def serve(method: String, uri: ODataUri, body: String, dataSourceOf: String => DataSource): (Int, AnyRef) = {
    val model = edmRegistry.getEntityDataModel
    val target = parse(uri.resourcePath, model)
    lazy val dataSource = dataSourceOf(target.entityType.getFullyQualifiedName)
    lazy val entity = toEntity(mapper.readTree(body), target.entityType, model)
    val plain = target.navigation.isEmpty
    (method, target) match {
      case ("GET", t) if !t.isRef => get(t, uri.queryOptions, model)
      case ("POST" | "PUT", t) if t.isRef =>
        val reference = Option(mapper.readTree(body).get("@odata.id")).getOrElse(throw new ODataBadRequestException("No @odata.id"))
        dataSource.createLink(uri, link(t, referencedKey(reference.asText, model), model), model)
        (HttpServletResponse.SC_NO_CONTENT, null)
      case ("DELETE", t) if t.isRef =>
        val to = uri.queryOptions.get("$id").map(referencedKey(_, model)).getOrElse(keyOf(single(t, Map.empty, model)))
        dataSource.deleteLink(uri, link(t, to, model), model)
        (HttpServletResponse.SC_NO_CONTENT, null)
      case ("POST", t) if plain && t.key.isEmpty && !t.isSingleton =>
        (HttpServletResponse.SC_CREATED, toJson(dataSource.create(uri, entity, model), Set.empty, model))
      case ("PUT" | "PATCH", t) if plain && (t.key.nonEmpty || t.isSingleton) =>
        val key = t.key.map(javaKey(t.entityType, _)).getOrElse(keyOf(single(t, Map.empty, model)))
        key.foreach { case (field, value) => EntityDataModelUtil.setPropertyValue(propertyOfField(t.entityType, field), entity, value) }
        (HttpServletResponse.SC_OK, toJson(dataSource.update(uri, entity, model), Set.empty, model))
      case ("DELETE", t) if plain && t.key.nonEmpty =>
        dataSource.delete(uri, model)
        (HttpServletResponse.SC_NO_CONTENT, null)
      case _ => throw new ODataBadRequestException(method + " is not supported on " + uri.resourcePath)
    }
  }

  private def parse(path: String, model: EntityDataModel): Target = {
    val segments = ODataUriUtil.splitOutsideQuotes(path, '/').filter(_.nonEmpty)
    val (name, keyText) = segments.headOption match {
      case Some(Segment(segmentName, key)) => (segmentName, Option(key))
      case _ => throw new ODataEntityNotFoundException("No resource at " + path)
    }
    val container = model.getEntityContainer
    val typeName = Option(container.getEntitySet(name)).map(_.getTypeName)
      .orElse(Option(container.getSingleton(name)).map(_.getTypeName))
      .getOrElse(throw new ODataEntityNotFoundException("No entity set or singleton " + name))
    val entityType = model.getType(typeName).asInstanceOf[EntityType]
    val navigation = segments.drop(1).filterNot(_ == "$ref") match {
      case Nil => None
      case List(property) => entityType.getStructuralProperty(property) match {
        case nav: NavigationProperty => Some(nav)
        case _ => throw new ODataEntityNotFoundException("No navigation property " + property)
      }
      case _ => throw new ODataBadRequestException("Unsupported path " + path)
    }
    Target(name, entityType, container.getSingleton(name) != null, keyText.map(ODataUriUtil.parseKey(_, entityType)),
      navigation, segments.last == "$ref")
  }

  private def provider(typeName: String, model: EntityDataModel): DataSourceProvider =
    dataSourceProviders.asScala.find(_.isSuitableFor(ODataRequestContext(model), typeName))
      .getOrElse(throw new ODataBadRequestException("No data source for " + typeName))

  /**
    * The query tree of a target, with the query options applied.
    */
  private def query(target: Target, options: Map[String, String], model: EntityDataModel): (List[AnyRef], Boolean) = {
    val source = SelectOperation(target.name, !target.isSingleton)
    val selected = target.key.map(SelectByKeyOperation(source, _)).getOrElse(source)
    val (operation, resultTypeName, isCollection) = target.navigation match {
      case Some(nav) =>
        val typeName = EntityDataModelUtil.getPropertyTypeName(nav)
        val container = model.getEntityContainer
        val right = container.getEntitySets.asScala.find(_.getTypeName == typeName).map(set => SelectOperation(set.getName))
          .orElse(container.getSingletons.asScala.find(_.getTypeName == typeName).map(one => SelectOperation(one.getName, false)))
          .getOrElse(throw new ODataBadRequestException("No entity set or singleton of " + typeName))
        (JoinOperation(selected, right, nav.getName, JoinSelectRight, false), typeName, nav.isCollection)
      case None => (selected, target.entityType.getFullyQualifiedName, target.key.isEmpty && !target.isSingleton)
    }
    val results = provider(resultTypeName, model)
      .getStrategy(ODataRequestContext(model), ODataQueryParser.applyQueryOptions(operation, options),
        TargetType(resultTypeName, isCollection))
      .execute().data.asScala.toList.asInstanceOf[List[AnyRef]]
    (results, isCollection)
  }

  private def single(target: Target, options: Map[String, String], model: EntityDataModel): AnyRef =
    query(target, options, model)._1.headOption.getOrElse(throw new ODataEntityNotFoundException("Not found"))

  private def get(target: Target, options: Map[String, String], model: EntityDataModel): (Int, AnyRef) = {
    val expand = ODataQueryParser.expandedProperties(options).toSet
    query(target, options, model) match {
      case (results, true) => (HttpServletResponse.SC_OK, Map("value" -> results.map(toJson(_, expand, model)).asJava).asJava)
      case _ => (HttpServletResponse.SC_OK, toJson(single(target, options, model), expand, model))
    }
  }

  private def link(target: Target, toKey: Map[String, Any], model: EntityDataModel): ODataLink = ODataLink(target.entityType,
    target.key.map(javaKey(target.entityType, _)).getOrElse(keyOf(single(target.copy(navigation = None), Map.empty, model))),
    target.navigation.getOrElse(throw new ODataBadRequestException("A link needs a navigation property")), toKey)

  /**
    * The key, by Java field name, of a reference such as Set('x') or a URL ending in it.
    */
  private def referencedKey(reference: String, model: EntityDataModel): Map[String, Any] = {
    val target = parse(reference.substring(reference.lastIndexOf('/') + 1), model)
    javaKey(target.entityType, target.key.getOrElse(throw new ODataBadRequestException("No key in " + reference)))
  }

  private def javaKey(entityType: EntityType, key: Map[String, Any]): Map[String, Any] = key.map {
    case (name, value: BigDecimal) => entityType.getStructuralProperty(name).getJavaField.getName -> value.bigDecimal
    case (name, value) => entityType.getStructuralProperty(name).getJavaField.getName -> value
  }

  private def keyOf(entity: AnyRef): Map[String, Any] = {
    val model = edmRegistry.getEntityDataModel
    val entityType = model.getType(entity.getClass).asInstanceOf[EntityType]
    entityType.getKey.asScala.map(entityType.getStructuralProperty).map(property =>
      property.getJavaField.getName -> EntityDataModelUtil.getPropertyValue(property, entity)).toMap
  }

  private def propertyOfField(entityType: StructuredType, field: String): StructuralProperty =
    entityType.getStructuralProperties.asScala.find(_.getJavaField.getName == field).get

  /**
    * An entity from its JSON object, by EDM property name; navigation properties hold nested objects.
    */
  private def toEntity(json: JsonNode, entityType: StructuredType, model: EntityDataModel): AnyRef = {
    if (json == null || !json.isObject) throw new ODataBadRequestException("The body must be a JSON object")
    val entity = entityType.getJavaType.newInstance().asInstanceOf[AnyRef]
    for (property <- entityType.getStructuralProperties.asScala if json.hasNonNull(property.getName)) {
      val node = json.get(property.getName)
      def value(element: JsonNode): AnyRef = property match {
        case nav: NavigationProperty =>
          toEntity(element, EntityDataModelUtil.getPropertyType(model, nav).asInstanceOf[StructuredType], model)
        case _ => mapper.treeToValue(element, EntityDataModelUtil.getPropertyType(model, property).getJavaType).asInstanceOf[AnyRef]
      }
      EntityDataModelUtil.setPropertyValue(property, entity, if (property.isCollection) {
        val collection = EntityDataModelUtil.createPropertyCollection(property)
        node.elements.asScala.foreach(element => collection.add(value(element)))
        collection
      } else value(node))
    }
    entity
  }

  /**
    * The JSON object of an entity, by EDM property name, with the expanded navigation properties nested.
    */
  private def toJson(entity: AnyRef, expand: Set[String], model: EntityDataModel): java.util.Map[String, AnyRef] = {
    val json = new java.util.LinkedHashMap[String, AnyRef]
    val entityType = model.getType(entity.getClass).asInstanceOf[StructuredType]
    for (property <- entityType.getStructuralProperties.asScala) {
      val value = EntityDataModelUtil.getPropertyValue(property, entity)
      property match {
        case nav: NavigationProperty if expand(nav.getName) && value != null => json.put(nav.getName,
          if (nav.isCollection) value.asInstanceOf[java.util.Collection[AnyRef]].asScala.map(toJson(_, Set.empty, model)).asJava
          else toJson(value, Set.empty, model))
        case _: NavigationProperty =>
        case _ => json.put(property.getName, value)
      }
    }
    json
  }
}
