/*
 * Stand-in for the OData framework annotation of this name: only the members this project uses.
 */
package com.jaldeza.odata.api.edm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as an EDM entity type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EdmEntity {

    String name() default "";

    String namespace() default "";

    /**
     * Key property names; one entry may also list several separated by commas.
     */
    String[] key() default {};
}
