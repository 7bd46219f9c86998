package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The Oracle server is older than the supported versions.
 */
public class BelowSupportedServerVersionException extends Exception {

}
