package com.company.product.direct.server.util.web;

/**
 * Anything an HTTP header can be added to (a servlet response, a wrapped one, a filter's).
 */
@FunctionalInterface
public interface AddHeaderAware {

    void addHeader(String name, String value);
}
