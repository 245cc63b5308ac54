/*
 * Immutable claim name and value pair with value-based equality, so equal requirements compare and
 * hash alike in collections.
 */
package com.jaldeza.web.readwrite.rules;

import com.jaldeza.web.readwrite.api.Requirement;

public class ClaimRequirement implements Requirement {
    private final String claimName;
    private final String claimValue;

    public ClaimRequirement(String claimName, String claimValue) {
        this.claimName = claimName;
        this.claimValue = claimValue;
    }

    @Override
    public String getClaimName() {
        return this.claimName;
    }

    @Override
    public String getClaimValue() {
        return this.claimValue;
    }

    /**
     * claimName is dereferenced without a null check, so it must be non-null; claimValue may be
     * null, and two null values count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClaimRequirement that = (ClaimRequirement)o;

        if (!claimName.equals(that.claimName)) return false;
        return claimValue != null ? claimValue.equals(that.claimValue) : that.claimValue == null;
    }

    @Override
    public int hashCode() {
        // Combines both fields as 31 * hash(claimName) + hash(claimValue), using 0 for a null
        // value, which keeps it consistent with equals.
        int result = claimName.hashCode();
        result = 31 * result + (claimValue != null ? claimValue.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ClaimRequirement{" +
                "claimName='" + claimName + '\'' +
                ", claimValue='" + claimValue + '\'' +
                '}';
    }
}
