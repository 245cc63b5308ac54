package com.jaldeza.web.discovery.datalayer.utils;

import com.google.common.primitives.Primitives;
import com.jaldeza.odata.api.ODataSystemException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple utility for converting objects to their expected data types with hard coded logic to determine how to convert each supported
 * type.
 */
public final class ObjectConversionUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ObjectConversionUtil.class);

    private ObjectConversionUtil() {
    }

    /**
     * Converts the input to the expected class based on supported mapping types.
     *
     * @param input        The input to convert.
     * @param desiredClass The desired class to convert the input to.
     * @param <R>          The class to convert the input to.
     * @return Returns the converted object.
     * @throws ODataSystemException If no suitable conversion is found for the input, a system exception is thrown.
     */
    public static <R> R convert(Object input, Class<R> desiredClass) {
        // Primitive targets map to their wrappers, e.g. int.class to Integer.class, so both share
        // one branch; other classes pass through unchanged.
        Class<R> wrappedOutputObject = Primitives.wrap(desiredClass);
        // No conversion for String: the input is returned unchecked, so a mismatch only fails
        // where the caller uses the result.
        if (String.class.isAssignableFrom(wrappedOutputObject)) {
            return (R) input;
        } else if (Byte.class.isAssignableFrom(wrappedOutputObject)) {
            return (R) Byte.class.cast(getUnderlyingValueIfBigDecimal(input, "byteValueExact"));
        } else if (Short.class.isAssignableFrom(wrappedOutputObject)) {
            return (R) Short.class.cast(getUnderlyingValueIfBigDecimal(input, "shortValueExact"));
        } else if (Integer.class.isAssignableFrom(wrappedOutputObject)) {
            return (R) Integer.class.cast(getUnderlyingValueIfBigDecimal(input, "intValueExact"));
        } else if (Float.class.isAssignableFrom(wrappedOutputObject)) {
            // Float and Double use non-exact extractors, so BigDecimal values are rounded rather
            // than rejected.
            return (R) Float.class.cast(getUnderlyingValueIfBigDecimal(input, "floatValue"));
        } else if (Double.class.isAssignableFrom(wrappedOutputObject)) {
            return (R) Double.class.cast(getUnderlyingValueIfBigDecimal(input, "doubleValue"));
        } else if (Long.class.isAssignableFrom(wrappedOutputObject)) {
            return (R) Long.class.cast(getUnderlyingValueIfBigDecimal(input, "longValueExact"));
        } else if (Boolean.class.isAssignableFrom(wrappedOutputObject)) {
            // Boolean, UUID and BigDecimal inputs must already be that type; Class.cast lets null
            // through for every supported type.
            return (R) Boolean.class.cast(input);
        } else if (UUID.class.isAssignableFrom(wrappedOutputObject)) {
            return (R) UUID.class.cast(input);
        } else if (BigDecimal.class.isAssignableFrom(wrappedOutputObject)) {
            return (R) BigDecimal.class.cast(input);
        } else {
            throw new ODataSystemException("Unsupported type: " + desiredClass.getName());
        }
    }

    /**
     * Get the underlying value from the @aBigDecimal object or the @aBigDecimal object itself if is any other type.
     *
     * @param aBigDecimal    The object whose underlying big decimal value is to be obtained if it is a BigDecimal, or
     *                       returned as is otherwise.
     * @param valueExtractor The name of the method which will extract and return the underlying value.
     * @return The BigDecimal's value if the input value is BigDecimal otherwise the object itself
     */
    private static Object getUnderlyingValueIfBigDecimal(Object aBigDecimal, String valueExtractor) {
        // Only BigDecimal is narrowed; any other input, e.g. a Long for an Integer target, is
        // returned as is and then fails the caller's cast.
        if (aBigDecimal instanceof BigDecimal) {
            try {
                Method valueExtractorMethod = BigDecimal.class.getMethod(valueExtractor);
                aBigDecimal = valueExtractorMethod.invoke(aBigDecimal);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                LOG.error("Exception occurred during invocation of " + valueExtractor, e);
                throw new ODataSystemException("Cannot convert " + aBigDecimal + " with " + valueExtractor, e);
            }
        }
        return aBigDecimal;
    }
}
