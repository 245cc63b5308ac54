package com.jaldeza.web.discovery.jpa.query.processors

import org.slf4j.LoggerFactory

/**
  * Defines a post processor of a rewritten query's processing context.
  */
trait QueryPostProcessor {

  /**
   * The logger is named after this trait, so all implementations log under one category.
   */
  final protected val LOG = LoggerFactory.getLogger(classOf[QueryPostProcessor])

  def process(context: PostProcessingContext): PostProcessingContext
}
