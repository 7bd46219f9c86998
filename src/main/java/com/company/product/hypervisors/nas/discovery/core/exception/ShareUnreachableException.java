package com.company.product.hypervisors.nas.discovery.core.exception;

/**
 * The share cannot be reached from the transporter.
 */
public class ShareUnreachableException extends Exception {

}
