/*
 * Runs each QueryPostProcessor bean Spring injects, in list order, with each one taking the
 * context the previous one returned.
 */
package com.jaldeza.web.discovery.jpa.query.processors

import java.util

import com.jaldeza.web.discovery.jpa.query.ScalaConversionUtil
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class QueryPostProcessors {

  @Autowired
  private val postProcessors: util.List[QueryPostProcessor] = new util.ArrayList[QueryPostProcessor]()

  def postProcessorList: List[QueryPostProcessor] = ScalaConversionUtil.javaListToScala(postProcessors)

  /**
   * With no post-processors, the fold returns the input context unchanged.
   */
  def process(context: PostProcessingContext) = postProcessorList.foldLeft(context)((ctx, processor) => processor.process(ctx))
}
