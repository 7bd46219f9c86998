package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The Oracle server is newer than the supported versions.
 */
public class AboveSupportedServerVersionException extends Exception {

}
