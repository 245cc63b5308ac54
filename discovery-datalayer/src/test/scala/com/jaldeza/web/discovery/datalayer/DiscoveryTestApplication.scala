/*
 * Gives the tests their Spring configuration, helpers that build capabilities and run queries, and
 * a base class with the autowired data source, provider and registry. query runs an operation
 * through the provider's strategy with a collection target of the given type, the token service
 * type by default. ids expects every result to be a TokenServiceCapability.
 */
package com.jaldeza.web.discovery.datalayer

import com.jaldeza.odata.api.edm.registry.ODataEdmRegistry
import com.jaldeza.odata.api.parser.TargetType
import com.jaldeza.odata.api.processor.query.QueryOperation
import com.jaldeza.odata.api.service.ODataRequestContext
import com.jaldeza.odata.service.ODataServiceConfiguration
import com.jaldeza.web.discovery.datalayer.configuration.TridionDataSourceConfiguration
import com.jaldeza.web.discovery.datalayer.model.jpa.JPAConfigurationItem
import com.jaldeza.web.discovery.datalayer.model.{Environment, TokenServiceCapability}
import org.junit.runner.RunWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.EnableAutoConfiguration
import org.springframework.boot.autoconfigure.domain.EntityScan
import org.springframework.context.annotation.{Configuration, Import}
import org.springframework.test.context.junit4.SpringRunner

import scala.collection.JavaConverters._

/**
  * The discovery data layer as the service joins it, on an H2 database.
  */
@Configuration
@EnableAutoConfiguration
@EntityScan(basePackageClasses = Array(classOf[JPAConfigurationItem]))
@Import(Array(classOf[ODataServiceConfiguration], classOf[TridionDataSourceConfiguration]))
class DiscoveryTestApplication

object DiscoveryTestApplication {
  val TokenServiceType = "Tridion.ContentDelivery.TokenServiceCapability"
  val EnvironmentType = "Tridion.ContentDelivery.Environment"

  /**
   * A linked capability gets a new Environment carrying only the id DefaultEnvironment, not the
   * stored entity.
   */
  def capability(id: String, uri: String, linked: Boolean = false): TokenServiceCapability = {
    val capability = new TokenServiceCapability
    capability.setId(id)
    capability.setUri(uri)
    if (linked) {
      val environment = new Environment
      environment.setId("DefaultEnvironment")
      capability.setEnvironment(environment)
    }
    capability
  }

  def query(provider: TridionConfigDataSourceProvider, registry: ODataEdmRegistry, operation: QueryOperation,
            typeName: String = TokenServiceType): List[AnyRef] =
    // Each call builds a new request context from the registry's current model.
    provider.getStrategy(ODataRequestContext(registry.getEntityDataModel), operation, TargetType(typeName, true))
      .execute().data.asScala.toList.asInstanceOf[List[AnyRef]]

  def ids(capabilities: List[AnyRef]): List[String] =
    capabilities.map(_.asInstanceOf[TokenServiceCapability].getId)
}

/**
  * A test of the data layer in a context of its own; the subclass names the context's database.
  */
@RunWith(classOf[SpringRunner])
abstract class DataLayerTest {

  @Autowired
  var dataSource: TridionConfigDataSource = _

  @Autowired
  var provider: TridionConfigDataSourceProvider = _

  @Autowired
  var registry: ODataEdmRegistry = _
}
