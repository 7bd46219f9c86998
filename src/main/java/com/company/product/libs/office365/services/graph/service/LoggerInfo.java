package com.company.product.libs.office365.services.graph.service;

import lombok.Getter;

import org.slf4j.Logger;

/**
 * The loggers the Graph client writes to: the main log, the dump log for raw responses, the
 * exception log, and whether debug output is wanted.
 */
@Getter
public class LoggerInfo {

    private final Logger logger;

    private final Logger dumpLogger;

    private final Logger exceptionLogger;

    private final boolean debugMode;

    public LoggerInfo(Logger logger, Logger dumpLogger, Logger exceptionLogger, boolean debugMode) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
        this.exceptionLogger = exceptionLogger;
        this.debugMode = debugMode;
    }
}
