/*
 * Converts Java maps and lists into immutable Scala collections, and unwraps Scala BigDecimal
 * values for Java callers.
 */
package com.jaldeza.web.discovery.jpa.query

object ScalaConversionUtil {

  import scala.collection.JavaConverters._

  def javaMapToScala[K, V](javaMap: java.util.Map[K, V]) = javaMap.asScala.toMap

  def javaListToScala[K](javaList: java.util.List[K]) = javaList.asScala.toList

  def toJava(x: Any): Any = {
    x match {
      // Returns the wrapped java.math.BigDecimal; every other value passes through unchanged.
      case o: BigDecimal => o.bigDecimal
      case _ => x
    }
  }
}
