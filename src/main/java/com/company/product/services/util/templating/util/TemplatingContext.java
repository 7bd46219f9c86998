package com.company.product.services.util.templating.util;

import org.thymeleaf.context.AbstractContext;

/**
 * The variables a report template is rendered with.
 */
public class TemplatingContext extends AbstractContext {

    public TemplatingContext putVariable(String name, Object value) {
        setVariable(name, value);
        return this;
    }
}
