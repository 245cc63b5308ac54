/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.util.edm;

import com.jaldeza.odata.api.edm.model.StructuralProperty;

/**
 * Visits the properties of a structured type.
 *
 * @param <E> the exception a visit may throw
 */
public interface PropertyVisitor<E extends Exception> {

    void visit(StructuralProperty property) throws E;
}
