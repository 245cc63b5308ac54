package com.jaldeza.web.discovery.jpa.query.processors

import com.jaldeza.web.discovery.jpa.query.ScalaConversionUtil
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class QueryPreProcessors {
  /**
    * Importation of all registered QueryPreProcessor
    *
    * This value is automatically provided by spring.
    * It contains each bean that implements the [[QueryPreProcessor]] trait
    */
  @Autowired
  private val preProcessors: java.util.List[QueryPreProcessor] = new java.util.ArrayList[QueryPreProcessor]()

  /**
    * Retrieve a list of every pre-processors registered in the application.
    *
    * The output list is ordered in the same order the pre-processor should be applied
    *
    * @return The list of pre-processors
    */
  def preProcessorList: List[QueryPreProcessor] = {
    // Copied into an immutable Scala list on each call.
    ScalaConversionUtil.javaListToScala(preProcessors)
  }

  /**
    * Will run the processing context through every pre-processors registered in the application
    *
    * @param context The context to process
    * @return The resulting context after all the processing
    */
  def process(context: PreProcessingContext): PreProcessingContext = {
    // Each processor gets the context returned by the one before it, and the first gets the
    // caller's context. With an empty list the input comes back unchanged.
    preProcessorList.foldLeft(context)((retVal, preProcessor) => preProcessor.process(retVal))
  }
}
