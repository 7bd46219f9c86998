package com.company.product.hypervisors.quobject.discovery.core.exception;

/**
 * Exception, in case the collector runs into authenticated object store that has no objects (empty).
 * This object storage won't be discovered.
 */
public class QuObjectEmptyAccountException extends Exception {

}
