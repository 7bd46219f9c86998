package com.company.product.services.util.logging;

import com.company.product.services.core.model.Identifiable;

/**
 * Options of one log line; for now the prefix naming the objects the line is about, such as
 * "[Repository 1][Backup A] ".
 */
public class Options {

    private final String prefix;

    protected Options(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Prefixes the line with each item in brackets: an entity by its name, anything else by its
     * text. Null items are skipped.
     */
    public static Options prefixedBy(Object... items) {
        return new Options(buildPrefix(items));
    }

    protected static String buildPrefix(Object... items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                if (item != null) {
                    sb.append('[').append(describe(item)).append(']');
                }
            }
        }
        return sb.length() == 0 ? "" : sb.append(' ').toString();
    }

    protected static String describe(Object item) {
        if (item instanceof Identifiable) {
            Identifiable identifiable = (Identifiable) item;
            return identifiable.getName() != null ? identifiable.getName() : String.valueOf(identifiable.getId());
        }
        return String.valueOf(item);
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public String toString() {
        return prefix;
    }
}
