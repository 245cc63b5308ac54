/*
 * Runs query trees against three stored capabilities and checks the ids each returns: a is linked
 * to the default environment, while b and c are not. Each test class names its own in-memory H2
 * database.
 */
package com.jaldeza.web.discovery.datalayer

import com.jaldeza.odata.api.processor.query._
import com.jaldeza.web.discovery.datalayer.DiscoveryTestApplication._
import com.jaldeza.web.discovery.datalayer.model.TokenServiceCapability
import com.jaldeza.web.discovery.jpa.util.ReflectionUtil
import org.junit.Assert.assertEquals
import org.junit.{Before, Test}
import org.springframework.boot.test.context.SpringBootTest

@SpringBootTest(classes = Array(classOf[DiscoveryTestApplication]),
  properties = Array("spring.datasource.url=jdbc:h2:mem:query"))
class ConfigurationQueryTest extends DataLayerTest {

  private val capabilities = SelectOperation("TokenServiceCapabilities")

  private val environment = SelectOperation("Environment", false)

  @Before
  def store(): Unit = if (query(provider, registry, capabilities).isEmpty) {
    val model = registry.getEntityDataModel
    dataSource.create(null, capability("a", "http://a", linked = true), model)
    dataSource.create(null, capability("b", "http://b"), model)
    dataSource.create(null, capability("c", "http://c"), model)
  }

  private def run(operation: QueryOperation) = ids(query(provider, registry, operation))

  @Test
  def selectsAllAndByKey(): Unit = {
    assertEquals(Set("a", "b", "c"), run(capabilities).toSet)
    val byKey = query(provider, registry, SelectByKeyOperation(capabilities, Map("Id" -> "b")))
    assertEquals(List("b"), ids(byKey))
    assertEquals("http://b", byKey.head.asInstanceOf[TokenServiceCapability].getUri)
  }

  @Test
  def followsTheEnvironmentNavigationAndExpandsIt(): Unit = {
    // Joining from the Environment singleton and selecting the right side gives only a, the one
    // linked capability.
    assertEquals(List("a"), run(JoinOperation(environment, capabilities, "TokenServiceCapability", JoinSelectRight, false)))
    // EnvironmentType is the target type because the expand returns the environment itself, whose
    // linked capability is then read reflectively.
    val expanded = query(provider, registry, ExpandOperation(environment, List("TokenServiceCapability")), EnvironmentType)
    val linked = ReflectionUtil.readField[TokenServiceCapability](
      ReflectionUtil.getField(expanded.head.getClass, "tokenServiceCapability"), expanded.head)
    assertEquals("a", linked.getId)
  }

  @Test
  def filtersOnAValue(): Unit = {
    assertEquals(List("b"), run(CriteriaFilterOperation(capabilities,
      ComparisonCriteria(EqOperator, PropertyCriteriaValue("Uri"), LiteralCriteriaValue("http://b")))))
  }

  @Test
  def ordersThenSkipsThenLimits(): Unit = {
    val ordered = OrderByOperation(capabilities, List(OrderByProperty("Uri", Descending)))
    assertEquals(List("c", "b", "a"), run(ordered))
    // With the order c, b, a, skipping 1 and then taking 1 gives b, so ordering has to be applied
    // before skip and limit.
    assertEquals(List("b"), run(LimitOperation(SkipOperation(ordered, 1), 1)))
  }
}
