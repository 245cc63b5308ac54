/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.edm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Exposes an entity type as a singleton.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EdmSingleton {

    String name() default "";

    /**
     * The name, when name is not given.
     */
    String value() default "";
}
