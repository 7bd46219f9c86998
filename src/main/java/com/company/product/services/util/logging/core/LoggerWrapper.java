package com.company.product.services.util.logging.core;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;

/**
 * Gives code outside the server (the Direct Connect listener) a logger that takes message keys:
 * each key is looked up in the given bundle (English) and formatted with its arguments before it
 * is written to the wrapped logger.
 */
public class LoggerWrapper {

    private final Logger logger;
    private final String name;
    private final ResourceBundle bundle;

    public LoggerWrapper(Logger logger, String name, String bundleBaseName) {
        this.logger = logger;
        this.name = name;
        this.bundle = ResourceBundle.getBundle(bundleBaseName, Locale.ENGLISH);
    }

    public String getName() {
        return name;
    }

    public Logger getLogger() {
        return logger;
    }

    public String localize(String key, Object... arguments) {
        String pattern;
        try {
            pattern = bundle.getString(key);
        } catch (MissingResourceException e) {
            pattern = key;
        }
        return arguments == null || arguments.length == 0 ? pattern : MessageFormat.format(pattern, arguments);
    }

    public void info(String key, Object... arguments) {
        if (logger.isInfoEnabled()) {
            logger.info(localize(key, arguments));
        }
    }

    public void warn(String key, Object... arguments) {
        logger.warn(localize(key, arguments));
    }

    public void error(String key, Object... arguments) {
        logger.error(localize(key, arguments));
    }

    public void debug(String key, Object... arguments) {
        if (logger.isDebugEnabled()) {
            logger.debug(localize(key, arguments));
        }
    }

    public void error(Throwable t) {
        logger.error(String.valueOf(t), t);
    }
}
