/*
 * Drives create, update, delete and link calls on the data source and checks the stored state
 * through queries. expect requires a write to fail with the given exception type and leave no open
 * transaction behind. Link keys use the Java field name id, while key queries use the EDM name Id.
 * The last test deletes the stored environment and restores it with initialize in finally, so
 * later tests still find it.
 */
package com.jaldeza.web.discovery.datalayer

import com.jaldeza.odata.api.ODataBadRequestException
import com.jaldeza.odata.api.edm.model.{EntityType, NavigationProperty}
import com.jaldeza.odata.api.parser.ODataUri
import com.jaldeza.odata.api.processor.datasource.{ODataDataSourceException, ODataDuplicateKeyException, ODataEntityAlreadyLinkedException, ODataEntityNotFoundException}
import com.jaldeza.odata.api.processor.link.ODataLink
import com.jaldeza.odata.api.processor.query._
import com.jaldeza.web.discovery.datalayer.DiscoveryTestApplication._
import com.jaldeza.web.discovery.datalayer.model.TokenServiceCapability
import com.jaldeza.web.discovery.datalayer.model.jpa.JPAConfigurationItem
import com.jaldeza.web.discovery.jpa.{JPAODataDAO, ODataStorageTypeMapping}
import com.tridion.storage.management.{StorageManager, TransactionManager}
import org.junit.Assert.{assertEquals, assertTrue, fail}
import org.junit.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest

@SpringBootTest(classes = Array(classOf[DiscoveryTestApplication]),
  properties = Array("spring.datasource.url=jdbc:h2:mem:write"))
class ConfigurationWriteTest extends DataLayerTest {

  @Autowired
  var transactionManager: TransactionManager = _

  @Autowired
  var storageManager: StorageManager = _

  private def model = registry.getEntityDataModel

  private def find(id: String) = query(provider, registry,
    SelectByKeyOperation(SelectOperation("TokenServiceCapabilities"), Map("Id" -> id))).map(_.asInstanceOf[TokenServiceCapability])

  private def linkedToEnvironment = ids(query(provider, registry, JoinOperation(SelectOperation("Environment", false),
    SelectOperation("TokenServiceCapabilities"), "TokenServiceCapability", JoinSelectRight, false)))

  private def environmentLink(to: String) = {
    val environment = model.getType(EnvironmentType).asInstanceOf[EntityType]
    ODataLink(environment, Map("id" -> "DefaultEnvironment"),
      environment.getStructuralProperty("TokenServiceCapability").asInstanceOf[NavigationProperty], Map("id" -> to))
  }

  private def expect[E](cls: Class[E])(write: => Unit): Unit = {
    try {
      write
      fail("expected " + cls.getSimpleName)
    } catch {
      // Only exceptions of the expected type are caught; the AssertionError from fail is not an
      // Exception and so still fails the test.
      case e: Exception if cls.isInstance(e) =>
    }
    assertEquals("open transactions", 0, transactionManager.getActiveTransactions.size)
  }

  @Test
  def createsUpdatesAndDeletesWithTheirLinks(): Unit = {
    dataSource.create(null, capability("w1", "http://one", linked = true), model)
    val created = find("w1").head
    assertEquals(List("w1"), linkedToEnvironment)
    expect(classOf[ODataDuplicateKeyException])(dataSource.create(null, capability("w1", "http://one"), model))
    // w1 already holds the environment's one capability link, so linking w2 on create is rejected.
    expect(classOf[ODataEntityAlreadyLinkedException])(dataSource.create(null, capability("w2", "http://two", linked = true), model))

    // The pause lets the clock move, so the update time can be strictly later than the create
    // time.
    Thread.sleep(5)
    dataSource.update(null, capability("w1", "http://changed", linked = true), model)
    val updated = find("w1").head
    assertEquals("http://changed", updated.getUri)
    assertTrue(updated.getLastUpdateTime > created.getLastUpdateTime)
    assertEquals(List("w1"), linkedToEnvironment)
    // Updating an id that is not stored, w3, creates it.
    dataSource.update(null, capability("w3", "http://three"), model)
    assertEquals("http://three", find("w3").head.getUri)
    assertEquals(0, transactionManager.getActiveTransactions.size)

    dataSource.delete(ODataUri("TokenServiceCapabilities('w1')"), model)
    assertEquals(Nil, find("w1"))
    assertEquals(Nil, linkedToEnvironment)
    expect(classOf[ODataEntityNotFoundException])(dataSource.delete(ODataUri("TokenServiceCapabilities('w1')"), model))
  }

  @Test
  def linksAndUnlinksOnBothEnds(): Unit = {
    dataSource.create(null, capability("l1", "http://l1"), model)
    dataSource.create(null, capability("l2", "http://l2"), model)
    // Neither link is made: the key DefaultEnvironment is rejected as a bad request, and an
    // unknown id gives not found.
    expect(classOf[ODataBadRequestException])(dataSource.createLink(null, environmentLink("DefaultEnvironment"), model))
    expect(classOf[ODataEntityNotFoundException])(dataSource.createLink(null, environmentLink("missing"), model))
    assertEquals(Nil, linkedToEnvironment)
    dataSource.createLink(null, environmentLink("l1"), model)
    assertEquals(List("l1"), linkedToEnvironment)
    assertEquals("DefaultEnvironment", find("l1").head.getEnvironment.getId)

    // Linking l2 replaces l1, whose environment is then cleared.
    dataSource.createLink(null, environmentLink("l2"), model)
    assertEquals(List("l2"), linkedToEnvironment)
    assertEquals(null, find("l1").head.getEnvironment)

    dataSource.deleteLink(null, environmentLink("l2"), model)
    assertEquals(Nil, linkedToEnvironment)
    assertEquals(null, find("l2").head.getEnvironment)
  }

  @Test
  def linkingToAnEnvironmentThatIsNotStoredIsAnError(): Unit = {
    val dao = storageManager.getDefaultDAO(ODataStorageTypeMapping.ODATA_ENTITY_TYPE_MAPPING.getItemType).asInstanceOf[JPAODataDAO]
    // The environment row is removed through the DAO directly, bypassing the data source.
    dao.remove(dao.findById(classOf[JPAConfigurationItem], "DefaultEnvironment"))
    try expect(classOf[ODataDataSourceException])(dataSource.create(null, capability("s1", "http://s1", linked = true), model))
    finally dataSource.initialize()
    // The failed create stored nothing.
    assertEquals(Nil, find("s1"))
  }
}
