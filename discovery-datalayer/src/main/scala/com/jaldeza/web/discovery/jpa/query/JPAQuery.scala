package com.jaldeza.web.discovery.jpa.query

/**
  * A JPQL query and the values of its named parameters.
  */
case class JPAQuery(queryString: String, parameters: java.util.Map[String, AnyRef])
