/*
 * Stand-in for the OData framework annotation of this name: only the members this project uses.
 */
package com.jaldeza.odata.api.edm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Exposes an entity type as an entity set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EdmEntitySet {

    String name() default "";

    /**
     * The name, when name is not given.
     */
    String value() default "";
}
