package com.company.product.services.home.pql.core.expression;

/**
 * An expression of a product qualified lead campaign, evaluated to a value.
 */
public abstract class AbstractPqlExpression {

    /**
     * Whether an evaluated expression reads as true: "true", "yes" or "1", in any case and with surrounding blanks.
     * Null is false.
     */
    public static boolean isTrue(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        return "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "1".equals(v);
    }
}
