package com.company.product.hypervisors.nas.discovery.core.exception;

/**
 * The transporter assigned to the share is out of date.
 */
public class AssignedTransporterOutOfDateException extends Exception {

}
