/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.util;

import com.jaldeza.odata.api.ODataSystemException;

import java.lang.annotation.Annotation;

/**
 * Annotation look-ups that insist on the annotation being present.
 */
public final class AnnotationsUtil {

    private AnnotationsUtil() {
    }

    /**
     * @throws ODataSystemException when the class does not carry the annotation
     */
    public static <A extends Annotation> A getAnnotation(Class<?> cls, Class<A> annotationClass) {
        A annotation = cls.getAnnotation(annotationClass);
        if (annotation == null) {
            throw new ODataSystemException("Class " + cls.getName() + " has no @" + annotationClass.getSimpleName());
        }
        return annotation;
    }
}
