/*
 * Starts the application three times on one H2 database, kept alive between contexts by
 * DB_CLOSE_DELAY=-1, with the schema updated rather than recreated, so rows survive restarts. The
 * first start runs without auto-register and the next two with it. After each start there must be
 * exactly one environment, and the DefaultTokenService capability exactly once after each
 * auto-registering start, so a repeated registration must not duplicate it.
 */
package com.jaldeza.web.discovery.datalayer

import com.jaldeza.odata.api.edm.registry.ODataEdmRegistry
import com.jaldeza.odata.api.processor.query.SelectOperation
import com.jaldeza.web.discovery.datalayer.DiscoveryTestApplication._
import com.jaldeza.web.discovery.datalayer.model.TokenServiceCapability
import org.junit.Assert.assertEquals
import org.junit.Test
import org.springframework.boot.builder.SpringApplicationBuilder

class DiscoveryStartTest {

  private def start(autoRegister: Boolean) = {
    val properties = Seq("spring.datasource.url=jdbc:h2:mem:start;DB_CLOSE_DELAY=-1",
      "spring.jpa.hibernate.ddl-auto=update") ++ (if (autoRegister) Seq("auto-register") else Nil)
    // web(false) starts the context without a web server.
    new SpringApplicationBuilder(classOf[DiscoveryTestApplication]).web(false).properties(properties: _*).run()
  }

  @Test
  def startCreatesTheEnvironmentOnceAndAutoRegistersTheTokenService(): Unit = {
    for (autoRegister <- Seq(false, true, true)) {
      val context = start(autoRegister)
      try {
        val provider = context.getBean(classOf[TridionConfigDataSourceProvider])
        val registry = context.getBean(classOf[ODataEdmRegistry])
        assertEquals(1, query(provider, registry, SelectOperation("Environment", false), EnvironmentType).size)
        val capabilities = query(provider, registry, SelectOperation("TokenServiceCapabilities"))
        assertEquals(if (autoRegister) List("DefaultTokenService") else Nil, ids(capabilities))
        if (autoRegister) {
          assertEquals("http://localhost:8082/token.svc", capabilities.head.asInstanceOf[TokenServiceCapability].getUri)
        }
      } finally {
        context.close()
      }
    }
  }
}
