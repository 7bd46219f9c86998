package com.company.product.hypervisors.nas.discovery.core.exception;

/**
 * The transporter assigned to the share cannot be reached.
 */
public class AssignedTransporterInaccessibleException extends Exception {

}
