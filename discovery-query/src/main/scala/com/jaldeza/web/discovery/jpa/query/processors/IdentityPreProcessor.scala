package com.jaldeza.web.discovery.jpa.query.processors

import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

/**
  * Placeholder to guarantee that the pre-processors list is not going to be empty.
  */
@Order(0)
@Component
class IdentityPreProcessor extends QueryPreProcessor {
  /**
   * Returns the context unchanged, so it has no effect in the fold.
   */
  override def process(context: PreProcessingContext): PreProcessingContext = context
}
