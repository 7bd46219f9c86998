package com.company.product.services.util.templating.util;

import org.thymeleaf.context.Context;

/**
 * The variables a report template is rendered with.
 */
public class TemplatingContext extends Context {

    public TemplatingContext putVariable(String name, Object value) {
        setVariable(name, value);
        return this;
    }
}
