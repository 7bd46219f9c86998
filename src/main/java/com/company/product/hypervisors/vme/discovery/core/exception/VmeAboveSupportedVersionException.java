package com.company.product.hypervisors.vme.discovery.core.exception;

/**
 * Indicates that VME version is above supported version
 */
public class VmeAboveSupportedVersionException extends Exception {
}
