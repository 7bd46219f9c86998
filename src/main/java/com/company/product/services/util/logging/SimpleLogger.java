package com.company.product.services.util.logging;

/**
 * A sink for plain log lines, for code that runs without an alerter (for example before Spring
 * starts).
 */
@FunctionalInterface
public interface SimpleLogger {

    void log(String message);
}
