package com.company.product.api.plugin.factory.services;

import org.slf4j.Logger;

/**
 * Gives a plugin the logger it writes to.
 */
public interface LogService {

	Logger getDefaultLogger();
}
