package com.company.product.services.util.logging.core;

import com.company.product.services.util.logging.Options;

import java.lang.reflect.Method;

/**
 * Log options for objects that are not entities (plugin-side repositories, backup objects and the
 * like): each is named by its getName() when it has one, otherwise by its text.
 */
public class CustomOptions extends Options {

    protected CustomOptions(String prefix) {
        super(prefix);
    }

    public static CustomOptions prefixedBy(Object... items) {
        Object[] named = new Object[items == null ? 0 : items.length];
        for (int i = 0; i < named.length; i++) {
            named[i] = nameOf(items[i]);
        }
        return new CustomOptions(buildPrefix(named));
    }

    private static Object nameOf(Object item) {
        if (item == null || item instanceof String) {
            return item;
        }
        try {
            Method getName = item.getClass().getMethod("getName");
            Object name = getName.invoke(item);
            if (name != null) {
                return name;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // no name: the object's text is used
        }
        return describe(item);
    }
}
