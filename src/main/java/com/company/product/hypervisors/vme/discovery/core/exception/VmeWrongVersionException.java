package com.company.product.hypervisors.vme.discovery.core.exception;

/**
 * Indicates that VME version is incorrect or not supported
 */
public class VmeWrongVersionException extends Exception {
}
