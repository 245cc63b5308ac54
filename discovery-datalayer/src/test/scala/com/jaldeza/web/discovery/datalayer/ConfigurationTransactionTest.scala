/*
 * Checks that two creates through one transaction stay invisible to queries until commit and are
 * discarded on rollback. The transaction reports inactive until its first write, active after it,
 * and inactive again after commit, which returns true on success.
 */
package com.jaldeza.web.discovery.datalayer

import com.jaldeza.odata.api.processor.query.SelectOperation
import com.jaldeza.web.discovery.datalayer.DiscoveryTestApplication._
import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test
import org.springframework.boot.test.context.SpringBootTest

@SpringBootTest(classes = Array(classOf[DiscoveryTestApplication]),
  properties = Array("spring.datasource.url=jdbc:h2:mem:transaction"))
class ConfigurationTransactionTest extends DataLayerTest {

  private def stored = ids(query(provider, registry, SelectOperation("TokenServiceCapabilities"))).toSet

  @Test
  def writesCommitOrRollBackTogether(): Unit = {
    val model = registry.getEntityDataModel
    val committed = dataSource.startTransaction()
    assertFalse(committed.isActive)
    committed.create(null, capability("t1", "http://t1"), model)
    committed.create(null, capability("t2", "http://t2"), model)
    assertTrue(committed.isActive)
    // Queries through the provider run outside the transaction, so they do not see its writes yet.
    assertEquals(Set(), stored)
    assertTrue(committed.commit())
    assertFalse(committed.isActive)
    assertEquals(Set("t1", "t2"), stored)

    val rolledBack = dataSource.startTransaction()
    rolledBack.create(null, capability("t3", "http://t3"), model)
    rolledBack.create(null, capability("t4", "http://t4"), model)
    rolledBack.rollback()
    assertFalse(rolledBack.isActive)
    assertEquals(Set("t1", "t2"), stored)
  }
}
