package com.company.product.hypervisors.nas.discovery.core.exception;

/**
 * The share is already mounted on the transporter with other credentials.
 */
public class ShareCredentialsConflictException extends Exception {

}
