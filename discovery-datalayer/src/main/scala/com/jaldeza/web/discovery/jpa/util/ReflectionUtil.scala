package com.jaldeza.web.discovery.jpa.util

import java.lang.reflect.Field

/**
  * Reflective access to the fields of entity classes.
  */
object ReflectionUtil {

  /**
    * Creates an instance through the no-argument constructor, which may be private.
    */
  def newInstance[T](cls: Class[T]): T = {
    val constructor = cls.getDeclaredConstructor()
    constructor.setAccessible(true)
    constructor.newInstance()
  }

  /**
    * Finds the field of that name in the class or its superclasses.
    */
  def getField(cls: Class[_], name: String): Field =
    Iterator.iterate[Class[_]](cls)(_.getSuperclass).takeWhile(_ != null)
      .flatMap(_.getDeclaredFields.find(_.getName == name)).toStream.headOption match {
      case Some(field) =>
        field.setAccessible(true)
        field
      case None => throw new NoSuchFieldException(name + " in " + cls.getName)
    }

  def readField[T](field: Field, obj: Any): T = field.get(obj).asInstanceOf[T]
}
