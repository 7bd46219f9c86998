package com.company.product.hypervisors.vme.discovery.core.exception;

/**
 * Conflict exception for when VME manager already exists but have different connection parameters
 */
public class VmeDifferentManagerException extends Exception {
}
