package com.jaldeza.web.discovery.jpa.query.processors

import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

/**
 * This identity post-processor will do no post-processing at all.
 * It will just return the processing context.
 * It can be used as a pass through option.
 */
@Component
@Order(0)
class IdentityQueryPostProcessor extends QueryPostProcessor {
  /**
   * Returns the given context itself, so its position in the processor chain changes nothing.
   */
  override def process(context: PostProcessingContext): PostProcessingContext = {
    context
  }
}
